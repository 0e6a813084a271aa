package si.obdanix.miniklapasms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.ContactsProvider;
import standin.KlapaServer;

/**
 * Starts the app in its host, Robolectric: the Klapa stand-in on this machine, the contacts
 * provider stand-in, and the launcher activity of the manifest, whose start-up then runs; prints
 * what the screen shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The host as the tests and the start use it; a task's answer is handled on the next idle. */
    static void pripraviGostitelja() throws Exception {
        KlapaServer.start();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static Activity zazeni(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> razred = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(razred, intent == null ? launch : intent).setup().get();
    }

    static void pocakaj(int sekund) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sekund));
    }

    @Test
    public void start() throws Exception {
        pripraviGostitelja();
        Activity activity = zazeni(null);
        pocakaj(3);
        System.out.println("== " + activity.getTitle());
        izpisi(activity.getWindow().getDecorView(), "");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog");
                izpisi(dialog.getWindow().getDecorView(), "");
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        KlapaServer.stop();
    }

    private static void izpisi(View view, String zamik) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && view.getId() != View.NO_ID) {
            TextView tv = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId())
                    + ": " + tv.getText() + (tv.getText().length() == 0 && tv.getHint() != null ? "[" + tv.getHint() + "]" : ""));
        } else if (view instanceof TextView) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                izpisi(((ViewGroup) view).getChildAt(i), zamik);
            }
        }
    }
}
