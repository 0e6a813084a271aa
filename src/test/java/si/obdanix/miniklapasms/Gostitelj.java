package si.obdanix.miniklapasms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.ContactsProvider;
import standin.KlapaServer;

/** The app's host for the tests and the start: Robolectric with the stand-ins in place. */
class Gostitelj {

    /** A task's request is made at once; its answer is handled when the main looper next runs. */
    static void pripravi() throws Exception {
        KlapaServer.start();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MiniKlapa.resetDefaultHttpClient();
    }

    /** A code of today for the number is saved, as after an earlier login that day. */
    static void kodaDanes(String gsm, String koda) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("gsm", gsm)
                .putBoolean("splosniPogoji", true).putString("koda", koda).putString("danes", MiniKlapa.dobiDanes())
                .putInt("stSporocilInt", 7).apply();
    }

    /** Launches the manifest's launcher activity, with the given intent if there is one. */
    static Activity zazeni(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> razred = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(razred, intent == null ? launch : intent).setup().get();
    }

    static void pocakaj(int sekund) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sekund));
    }

    static View najdi(View view, CharSequence tekst) {
        if (view instanceof TextView && tekst.toString().equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View najden = najdi(((ViewGroup) view).getChildAt(i), tekst);
                if (najden != null) {
                    return najden;
                }
            }
        }
        return null;
    }

    /** Presses the button with that text, as a person would. */
    static void klikni(Activity activity, int tekst) {
        najdi(activity.getWindow().getDecorView(), activity.getString(tekst)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void vpisi(Activity activity, int id, String tekst) {
        ((TextView) activity.findViewById(id)).setText(tekst);
    }

    static String tekst(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Builds the activity that the given one started for a result. */
    static <T extends Activity> T odpri(Activity activity, Class<T> razred) {
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(razred.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(razred, intent).setup().get();
    }

    /** Hands the finished activity's result back to the one that started it. */
    static void vrni(Activity activity, Activity odprta) {
        shadowOf(activity).receiveResult(odprta.getIntent(), shadowOf(odprta).getResultCode(), shadowOf(odprta).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the newest alert that shows, or of the progress if showing is true. */
    static String dialog(boolean progress) {
        List<Dialog> dialogi = ShadowDialog.getShownDialogs();
        for (int i = dialogi.size() - 1; i >= 0; i--) {
            Dialog d = dialogi.get(i);
            if (d.isShowing() && progress && d instanceof ProgressDialog) {
                return shadowOf((ProgressDialog) d).getMessage().toString();
            } else if (d.isShowing() && !progress && d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
                return shadowOf((AlertDialog) d).getMessage().toString();
            }
        }
        return null;
    }

    /** The answer to the session's last captcha, read from the stand-in's log. */
    static String captcha() {
        List<String> log = KlapaServer.log();
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).startsWith("captcha: ")) {
                return log.get(i).substring("captcha: ".length());
            }
        }
        return null;
    }

    /** The recipients and the message "Živjo" typed, send pressed. */
    static void poslji(Activity main, String prejemniki) {
        vpisi(main, R.id.gsmVnos, prejemniki);
        vpisi(main, R.id.sporociloVnos, "Živjo");
        klikni(main, R.string.button_send);
    }

    /** Recipients and a message, send pressed; the captcha that opens is answered right. */
    static void resiCaptcho(Activity main) {
        poslji(main, "031 222 333, 041 111 222");
        CaptchaActivity captcha = odpri(main, CaptchaActivity.class);
        vpisi(captcha, R.id.captchaVnos, captcha());
        klikni(captcha, R.string.button_confirm);
        vrni(main, captcha);
    }

    /** The own number typed, the terms accepted, confirm pressed. */
    static void registriraj(RegistracijaActivity registracija, String gsm) {
        vpisi(registracija, R.id.svojGSMVnos, gsm);
        ((CheckBox) registracija.findViewById(R.id.pogojiUporabe)).setChecked(true);
        klikni(registracija, R.string.button_confirm);
    }

    /** Delivers an SMS as the phone does: an SMS_RECEIVED broadcast with a GSM PDU (UCS-2 text). */
    static void prejmiSms(String tekst) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String posiljatelj = "38640000000";
        pdu.write(0); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(posiljatelj.length());
        pdu.write(0x91);
        for (int i = 0; i < posiljatelj.length(); i += 2) {
            int drugi = i + 1 < posiljatelj.length() ? posiljatelj.charAt(i + 1) - '0' : 0xF;
            pdu.write((drugi << 4) | (posiljatelj.charAt(i) - '0'));
        }
        pdu.write(0); // protocol
        pdu.write(0x08); // UCS-2
        pdu.writeBytes(new byte[] { 0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00 });
        byte[] besedilo = tekst.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(besedilo.length);
        pdu.writeBytes(besedilo);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
        intent.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
