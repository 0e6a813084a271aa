/*
 * Walks RegistracijaActivity from a too short number, through unchecked terms and the service's
 * refusal, to a saved registration, and then back to the main screen. The main screen must first
 * be idled and pass resiCaptcho so that it starts the registration. The last part checks that
 * cancelling the code wait offers registration again, filled in with the earlier entries.
 */
package si.obdanix.miniklapasms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.obdanix.miniklapasms.Gostitelj.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.KlapaServer;

@RunWith(RobolectricTestRunner.class)
public class RegistracijaActivityTest {

    @Test
    public void registracijaPreveriStevilkoPogojeInOdgovorStoritve() throws Exception {
        pripravi();
        Activity main = zazeni(null);
        pocakaj(3);
        resiCaptcho(main);
        RegistracijaActivity registracija = odpri(main, RegistracijaActivity.class);

        // Five digits are turned down with incorrect_gsm; a valid number without the terms checked
        // gives check_tos.
        vpisi(registracija, R.id.svojGSMVnos, "04012");
        klikni(registracija, R.string.button_confirm);
        assertEquals(registracija.getString(R.string.incorrect_gsm), dialog(false));
        vpisi(registracija, R.id.svojGSMVnos, "040777888");
        klikni(registracija, R.string.button_confirm);
        assertEquals(registracija.getString(R.string.check_tos), dialog(false));
        registriraj(registracija, "012345678");
        // 012345678 is sent as 38612345678: the leading 0 becomes 386, just as 040777888 becomes
        // 38640777888 below. The alert shows the service's refusal text.
        assertEquals("Številka 38612345678 ni slovenska mobilna številka.", dialog(false));

        registriraj(registracija, "040777888");
        // The result carries the full number, KlapaServer has a code SMS for it, and the number
        // and the accepted terms are saved for later starts.
        assertEquals("38640777888", shadowOf(registracija).getResultIntent().getStringExtra(Tag.GSM.name()));
        assertTrue(KlapaServer.sms("38640777888") != null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(registracija);
        assertEquals("38640777888", prefs.getString("gsm", ""));
        assertTrue(prefs.getBoolean("splosniPogoji", false));

        // the main screen waits for the code; giving up the wait offers registration again
        vrni(main, registracija);
        // Cancelling the progress dialog ends the wait and shows a question; its positive button
        // reopens registration with the saved 38640777888 shown as 040777888 and the terms
        // checked.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ponovno = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ponovno).getMessage().toString().startsWith("Ste morda pri registraciji"));
        ponovno.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RegistracijaActivity znova = odpri(main, RegistracijaActivity.class);
        assertEquals("040777888", tekst(znova, R.id.svojGSMVnos));
        assertTrue(((CheckBox) znova.findViewById(R.id.pogojiUporabe)).isChecked());
    }
}
