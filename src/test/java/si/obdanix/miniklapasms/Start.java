/*
 * Once start-up has run for three seconds, prints the activity's title, then the visible text
 * views of its window and of each dialog still showing, then the latest toast. Section lines start
 * with "==". KlapaServer is stopped only after everything is printed.
 */
package si.obdanix.miniklapasms;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.KlapaServer;

/**
 * Starts the app in its host, Robolectric: the Klapa stand-in on this machine, the contacts
 * provider stand-in, and the launcher activity of the manifest, whose start-up then runs; prints
 * what the screen shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Gostitelj.pripravi();
        Activity activity = Gostitelj.zazeni(null);
        Gostitelj.pocakaj(3);
        System.out.println("== " + activity.getTitle());
        izpisi(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog");
                izpisi(dialog.getWindow().getDecorView());
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        KlapaServer.stop();
    }

    /**
     * Walks the views depth first and skips a hidden view together with all its children. A
     * TextView with an id prints its class, resource entry name and text, plus its hint in
     * brackets when the text is empty; one without an id prints only class and text.
     */
    private static void izpisi(View view) {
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
                izpisi(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
