/*
 * Runs the main screen end to end against KlapaServer and a contacts provider that setUp fills
 * with three rows. The tests cover start-up loading, fast login with a saved code, sending,
 * captcha, registration, the code SMS, errors and rotation. Each test starts from pripravi, which
 * makes task requests at once and resets the HTTP client, so the service sees a new session.
 * pocakaj then advances the main looper so that queued answers are handled. The Gostitelj helpers
 * are chained in the order the screens open, and results are read from KlapaServer's log, shared
 * preferences and the dialog showing.
 */
package si.obdanix.miniklapasms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.obdanix.miniklapasms.Gostitelj.*;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SimpleAdapter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.KlapaServer;

@RunWith(RobolectricTestRunner.class)
public class MiniKlapaSMSActivityTest {
    private Context app;
    private SharedPreferences prefs;

    /**
     * Ana gets two numbers of different types and Bor one, so the adapter's three rows test both
     * one row per number and each type label.
     */
    @Before
    public void setUp() throws Exception {
        pripravi();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        kontakt("Ana", "041111222", Phone.TYPE_MOBILE);
        kontakt("Ana", "015555555", Phone.TYPE_HOME);
        kontakt("Bor", "031222333", Phone.TYPE_OTHER);
    }

    /**
     * Puts name, number and type into one row inserted at Contacts.CONTENT_URI, which pripravi
     * routes to ContactsProvider.
     */
    private void kontakt(String ime, String stevilka, int tip) {
        ContentValues values = new ContentValues();
        values.put(Contacts.DISPLAY_NAME, ime);
        values.put(Phone.NUMBER, stevilka);
        values.put(Phone.TYPE, tip);
        app.getContentResolver().insert(Contacts.CONTENT_URI, values);
    }

    /**
     * Takes the limit from the first input filter of the message field, assumed to be the
     * LengthFilter; the cast fails if another filter comes first.
     */
    private int maxZnakov(Activity main) {
        InputFilter[] filtri = ((EditText) main.findViewById(R.id.sporociloVnos)).getFilters();
        return ((InputFilter.LengthFilter) filtri[0]).getMax();
    }

    /** Registration of 040123456 returned; the main screen waits for the code SMS. */
    private Activity doKodeSms(Activity main) throws Exception {
        // Idles the main looper three seconds so the start-up tasks have answered before send is
        // pressed.
        pocakaj(3);
        resiCaptcho(main);
        RegistracijaActivity registracija = odpri(main, RegistracijaActivity.class);
        registriraj(registracija, "040123456");
        vrni(main, registracija);
        // The progress message shows the screen now waits for the code SMS; callers then deliver
        // it with prejmiSms.
        assertEquals(main.getString(R.string.waiting_for_code_sms), dialog(true));
        return main;
    }

    /**
     * Start-up without a saved code: contacts load within the first second, and by three seconds a
     * captcha has been fetched with no dialog shown, the length limit is 160 and the message count
     * is still empty.
     */
    @Test
    public void zagonNaloziKontakteInTihoCaptcho() throws Exception {
        Activity main = zazeni(null);
        pocakaj(1);
        SimpleAdapter kontakti = (SimpleAdapter) ((MultiAutoCompleteTextView) main.findViewById(R.id.gsmVnos)).getAdapter();
        assertEquals(3, kontakti.getCount());
        // Each row prints as name and number, and the rows keep the order in which setUp inserted
        // them.
        assertEquals("Ana <041111222>", kontakti.getItem(0).toString());
        assertEquals("(mobilni)", ((ContactMap) kontakti.getItem(0)).get(Tag.TIP.name()));
        assertEquals("(doma)", ((ContactMap) kontakti.getItem(1)).get(Tag.TIP.name()));
        assertEquals("(drugo)", ((ContactMap) kontakti.getItem(2)).get(Tag.TIP.name()));

        pocakaj(2);
        // 160 comes from the page the service returned; before that the field allows 280, as
        // pisanjeSledijoZnakiInDolzinaStoritve shows.
        assertEquals(160, maxZnakov(main));
        assertTrue(captcha() != null);
        assertFalse(MiniKlapa.dobiPraznaCaptcha());
        assertNull(dialog(false));
        assertNull(dialog(true));
        assertEquals("", tekst(main, R.id.stSporocil));
    }

    /**
     * A code saved today lets start-up log in without a captcha; the saved count 7 is shown at
     * once, then replaced by the service's 30, which is also stored.
     */
    @Test
    public void zagonSKodoDanesHitroPrijavi() throws Exception {
        kodaDanes("38640555666", KlapaServer.novaKoda("38640555666"));
        Activity main = zazeni(null);
        assertEquals("Na voljo sporočil: 7", tekst(main, R.id.stSporocil));
        pocakaj(3);
        assertTrue(KlapaServer.log().contains("logged in: 38640555666"));
        assertEquals("Na voljo sporočil: 30", tekst(main, R.id.stSporocil));
        assertEquals(30, prefs.getInt("stSporocilInt", 0));
        assertEquals(160, maxZnakov(main));

        // a page without the count and the length keeps both
        ((MiniKlapaTask) main.onRetainNonConfigurationInstance()).setRez("<html><body><p>Prijava</p></body></html>");
        ((TaskObserver) main).update();
        assertEquals("Na voljo sporočil: 30", tekst(main, R.id.stSporocil));
        assertEquals(160, maxZnakov(main));

        // send pressed before the start-up's login: the login ends in the send
        MiniKlapa.resetDefaultHttpClient();
        // The new window is not idled before poslji, so its start-up login has not been handled
        // yet when send is pressed.
        poslji(zazeni(null), "031222333");
        assertTrue(KlapaServer.log().contains("SMS from 38640555666 to 031222333: Živjo"));
        assertNull(dialog(true));

        // a refused fast login fetches a captcha
        kodaDanes("38640555666", "000000");
        MiniKlapa.resetDefaultHttpClient();
        // vrstic marks where this part's log starts, so the checks below ignore the lines of the
        // earlier logins.
        int vrstic = KlapaServer.log().size();
        zazeni(null);
        pocakaj(3);
        List<String> log = KlapaServer.log().subList(vrstic, KlapaServer.log().size());
        assertTrue(log.contains("login refused: 38640555666"));
        assertTrue(log.contains("GET /klapa/captcha.php []"));
    }

    /**
     * The ACTION_SEND intent is resolved against the manifest and aimed at whichever activity
     * takes it; if none accepts shared plain text, kdo is null and the test fails.
     */
    @Test
    public void deljenoBesediloNapolniSporocilo() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Deljeno besedilo");
        ResolveInfo kdo = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, kdo.activityInfo.name);
        Activity main = zazeni(intent);
        assertEquals("Deljeno besedilo", tekst(main, R.id.sporociloVnos));
    }

    /**
     * Before the service answers the limit is 280, so "Zdravo" leaves 280 − 6 = 274; after three
     * seconds the page's 160 applies, 200 x's are cut to 160 and 0 remain.
     */
    @Test
    public void pisanjeSledijoZnakiInDolzinaStoritve() throws Exception {
        Activity main = zazeni(null);
        vpisi(main, R.id.sporociloVnos, "Zdravo");
        assertEquals("Na voljo znakov: 274", tekst(main, R.id.stZnakov));
        pocakaj(3);
        vpisi(main, R.id.sporociloVnos, "x".repeat(200));
        assertEquals(160, tekst(main, R.id.sporociloVnos).length());
        assertEquals("Na voljo znakov: 0", tekst(main, R.id.stZnakov));
    }

    /**
     * convertResultToString gives the text a picked contact puts into the field; mixed with typed
     * numbers in several forms, the send must reach four numbers in order.
     */
    @Test
    public void prejemnikiIzStikovInVpisani() throws Exception {
        kodaDanes("38640555777", KlapaServer.novaKoda("38640555777"));
        Activity main = zazeni(null);
        pocakaj(3);
        SimpleAdapter kontakti = (SimpleAdapter) ((MultiAutoCompleteTextView) main.findViewById(R.id.gsmVnos)).getAdapter();
        CharSequence izbran = kontakti.getFilter().convertResultToString(kontakti.getItem(0));
        // The numbers are reduced to digits with +386 turned into 0, so "+386 31 555-666" goes to
        // 031555666 and "(041) 999-888" to 041999888. "12" gets no SMS, and "Bor <031 444 555"
        // still reaches 031444555 without its closing bracket.
        vpisi(main, R.id.gsmVnos, izbran + ", +386 31 555-666, (041) 999-888, 12, Bor <031 444 555");
        vpisi(main, R.id.sporociloVnos, "Hej");
        klikni(main, R.string.button_send);
        // Filtering by sender keeps only the SMS lines and drops the rest of the log, such as the
        // login.
        List<String> prejeli = new ArrayList<String>();
        for (String vrstica : KlapaServer.log()) {
            if (vrstica.startsWith("SMS from 38640555777 to ")) {
                prejeli.add(vrstica);
            }
        }
        assertEquals(List.of("SMS from 38640555777 to 041111222: Hej", "SMS from 38640555777 to 031555666: Hej",
                "SMS from 38640555777 to 041999888: Hej", "SMS from 38640555777 to 031444555: Hej"), prejeli);
    }

    /**
     * A refusal within a live session shows error_unexpected and no progress; the same send after
     * the session is lost opens a captcha instead.
     */
    @Test
    public void zavrnjenoPosiljanjeNapakaAliNovaCaptcha() throws Exception {
        kodaDanes("38640555888", KlapaServer.novaKoda("38640555888"));
        Activity main = zazeni(null);
        pocakaj(3);
        // the day's messages used up in another window: the service's refusal is told
        Activity drugo = zazeni(null);
        pocakaj(3);
        // Thirty copies of one number sent from the second window use up the day's messages for
        // this account, so main's send right after is refused by the service.
        poslji(drugo, "031000000,".repeat(30));
        poslji(main, "031222333");
        assertEquals(main.getString(R.string.error_unexpected), dialog(false));
        assertNull(dialog(true));

        MiniKlapa.resetDefaultHttpClient(); // the service has forgotten the session
        poslji(main, "031222333");
        assertEquals(CaptchaActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * First-day path: captcha, then registration, then the code SMS from KlapaServer.sms completes
     * the login and the send that has waited since resiCaptcho, to both numbers it typed.
     */
    @Test
    public void posljeVsePrviDan() throws Exception {
        Activity main = doKodeSms(zazeni(null));
        prejmiSms(KlapaServer.sms("38640123456"));

        assertTrue(KlapaServer.log().contains("SMS from 38640123456 to 031222333: Živjo"));
        assertTrue(KlapaServer.log().contains("SMS from 38640123456 to 041111222: Živjo"));
        List<String> poslani = new ArrayList<String>();
        for (ShadowContentResolver.InsertStatement insert : shadowOf(main.getContentResolver()).getInsertStatements()) {
            if (insert.getUri().toString().equals("content://sms/sent")) {
                poslani.add(insert.getContentValues().getAsString("address") + ": " + insert.getContentValues().getAsString("body"));
            }
        }
        assertEquals(List.of("031222333: Živjo", "041111222: Živjo"), poslani);
        // Two messages sent leave 28 of the 30 that a login reports in
        // zagonSKodoDanesHitroPrijavi; the fields are then cleared and a toast confirms the send.
        assertEquals(28, prefs.getInt("stSporocilInt", 0));
        assertEquals("Na voljo sporočil: 28", tekst(main, R.id.stSporocil));
        assertEquals("", tekst(main, R.id.gsmVnos));
        assertEquals("", tekst(main, R.id.sporociloVnos));
        assertEquals(main.getString(R.string.sms_sent), ShadowToast.getTextOfLatestToast());
    }

    /**
     * An SMS with no text gives no code and shows error_code_sms, yet the wait goes on.
     * SmsListener delivers to the activity last set with setKlapa, so after recreate the SMS
     * reaches the new screen only if that screen has set itself.
     */
    @Test
    public void kodaIzSmsShranjenaInPrijava() throws Exception {
        ActivityController<MiniKlapaSMSActivity> controller = Robolectric.buildActivity(MiniKlapaSMSActivity.class).setup();
        Activity main = doKodeSms(controller.get());
        prejmiSms("");
        assertEquals(main.getString(R.string.error_code_sms), dialog(false));

        controller.recreate(); // turned while the code is awaited: the new screen gets it
        String sms = KlapaServer.sms("38640123456");
        prejmiSms(sms);
        // The code stored is the SMS's last word, the text after its last space, as SmsListener
        // cuts it; the stored day becomes today.
        assertEquals(sms.substring(sms.lastIndexOf(' ') + 1), prefs.getString("koda", ""));
        assertEquals(MiniKlapa.dobiDanes(), prefs.getString("danes", ""));
        assertTrue(KlapaServer.log().contains("logged in: 38640123456"));
        // An emptied message field shows that the send waiting since resiCaptcho went out after
        // this login.
        assertEquals("", tekst(controller.get(), R.id.sporociloVnos)); // sent
    }

    /**
     * A code from an earlier day is not used: start-up goes through the captcha and the code SMS,
     * and the stored day becomes today. The second half shows the service's own refusal text for a
     * number it does not take.
     */
    @Test
    public void kodaVcerajsnjegaDneZahtevanaZnova() throws Exception {
        // The stored day only has to differ from MiniKlapa.dobiDanes() for the saved code to count
        // as old.
        prefs.edit().putString("gsm", "38641999888").putBoolean("splosniPogoji", true).putString("koda", "123456")
                .putString("danes", "2000-01-01").apply();
        Activity main = zazeni(null);
        pocakaj(3);
        // No registration screen is opened here: with a saved number and accepted terms, the
        // solved captcha leads straight to the code wait.
        resiCaptcho(main);
        assertEquals(main.getString(R.string.waiting_for_code_sms), dialog(true));
        prejmiSms(KlapaServer.sms("38641999888"));
        assertTrue(KlapaServer.log().contains("SMS from 38641999888 to 041111222: Živjo"));
        assertEquals(MiniKlapa.dobiDanes(), prefs.getString("danes", ""));

        // the service's error text for a number it does not take
        prefs.edit().putString("gsm", "38612345678").putString("danes", "2000-01-01").apply();
        MiniKlapa.resetDefaultHttpClient();
        main = zazeni(null);
        pocakaj(3);
        resiCaptcho(main);
        assertEquals("Številka 38612345678 ni slovenska mobilna številka.", dialog(false));
    }

    /**
     * With KlapaServer stopped, start-up ends in error_init_timeout within three seconds; a
     * failure later, when the captcha answer meets a stopped server, shows error_timeout instead.
     * The finally block restarts the server even if an assertion fails.
     */
    @Test
    public void napakePriZagonuInPozneje() throws Exception {
        KlapaServer.stop();
        try {
            Activity main = zazeni(null);
            pocakaj(3);
            assertEquals(main.getString(R.string.error_init_timeout), dialog(false));

            KlapaServer.start();
            poslji(main, "031222333");
            // The server is stopped only once the captcha has opened, so the captcha fetch
            // succeeds and only the request carrying the answer fails.
            CaptchaActivity captcha = odpri(main, CaptchaActivity.class);
            KlapaServer.stop();
            vpisi(captcha, R.id.captchaVnos, captcha());
            klikni(captcha, R.string.button_confirm);
            assertEquals(main.getString(R.string.error_timeout), dialog(false));
        } finally {
            KlapaServer.start();
        }
    }

    /**
     * Requests are queued in zahteve rather than run, so a task is still open when the activity is
     * recreated.
     */
    @Test
    public void rotacijaOhraniDialogInRezultat() throws Exception {
        List<Runnable> zahteve = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(zahteve::add);
        ActivityController<MiniKlapaSMSActivity> controller = Robolectric.buildActivity(MiniKlapaSMSActivity.class).setup();
        // Send with no recipients raises an alert, which must still show after recreate.
        klikni(controller.get(), R.string.button_send);
        controller.recreate();
        assertEquals(app.getString(R.string.no_recipients), dialog(false));

        poslji(controller.get(), "031222333");
        // Exactly one request is queued, the first access that the send starts.
        assertEquals(1, zahteve.size());
        controller.recreate();
        // After recreate the progress dialog is shown again with its message; running the queued
        // requests then ends with the captcha opened from the new activity.
        assertEquals(app.getString(R.string.initial_access_klapa), dialog(true));
        // The loop runs until the queue is empty, because handling one answer on the looper may
        // queue the next request.
        while (!zahteve.isEmpty()) {
            zahteve.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CaptchaActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * Checks come in this order: recipients, then message, then the remaining count, where one
     * message left and two recipients gives sms_limit. With the network then removed error_no_net
     * shows although the count still falls short, so the network is checked before the count.
     */
    @Test
    public void pravilaPosiljanja() throws Exception {
        prefs.edit().putInt("stSporocilInt", 1).apply();
        Activity main = zazeni(null);
        klikni(main, R.string.button_send);
        assertEquals(main.getString(R.string.no_recipients), dialog(false));
        vpisi(main, R.id.gsmVnos, "031222333, 041111222");
        klikni(main, R.string.button_send);
        assertEquals(main.getString(R.string.no_message), dialog(false));
        vpisi(main, R.id.sporociloVnos, "Živjo");
        klikni(main, R.string.button_send);
        assertEquals(main.getString(R.string.sms_limit), dialog(false));
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        klikni(main, R.string.button_send);
        assertEquals(main.getString(R.string.error_no_net), dialog(false));

        // Reflection reaches the two private parsers. dobiMaxStZnakov takes the textarea's
        // maxlength and falls back to 280 when it is empty or missing. dobiOstanekSporocil returns
        // the number after "Na voljo sporočil: ", or an empty string when that text is absent.
        Method maxZnakov = MiniKlapaSMSActivity.class.getDeclaredMethod("dobiMaxStZnakov", String.class);
        Method ostanek = MiniKlapaSMSActivity.class.getDeclaredMethod("dobiOstanekSporocil", String.class);
        maxZnakov.setAccessible(true);
        ostanek.setAccessible(true);
        assertEquals(160, maxZnakov.invoke(main, "<textarea maxlength=\"160\" rows=\"4\">"));
        assertEquals(280, maxZnakov.invoke(main, "<textarea maxlength=\"\">"));
        assertEquals(280, maxZnakov.invoke(main, "<textarea>"));
        assertEquals("27", ostanek.invoke(main, "Na voljo sporočil: 27 </b>"));
        assertEquals("", ostanek.invoke(main, "<b>posredovano</b>"));
    }
}
