/*
 * Drives CaptchaActivity through an empty, a wrong and a right answer in one test. pripravi must
 * run first so that KlapaServer is up and task requests are made at once. The expected answer
 * comes from captcha(), which reads the newest captcha line in KlapaServer's log, so each new
 * image the activity fetches changes what it returns.
 */
package si.obdanix.miniklapasms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.obdanix.miniklapasms.Gostitelj.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Its own class, so that it runs in a process where no captcha was loaded yet. */
@RunWith(RobolectricTestRunner.class)
public class CaptchaActivityTest {

    @Test
    public void captchaPrazniNepravilniInPravilniOdgovor() throws Exception {
        pripravi();
        CaptchaActivity captcha = Robolectric.buildActivity(CaptchaActivity.class).setup().get();
        String prva = captcha();
        assertTrue(prva != null);
        assertNull(dialog(false));

        klikni(captcha, R.string.button_confirm);
        assertEquals(captcha.getString(R.string.copy_signs_from_image), dialog(false));

        vpisi(captcha, R.id.captchaVnos, "napak");
        klikni(captcha, R.string.button_confirm);
        assertEquals(captcha.getString(R.string.wrong_captcha), dialog(false));
        // A wrong answer fetches a fresh captcha, so the newest logged answer no longer equals
        // prva, and the input field is emptied.
        assertNotEquals(prva, captcha());
        assertEquals("", tekst(captcha, R.id.captchaVnos));

        // captcha() now yields the answer to the second image, not prva.
        vpisi(captcha, R.id.captchaVnos, captcha());
        klikni(captcha, R.string.button_confirm);
        assertTrue(captcha.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(captcha).getResultCode());
        assertTrue(shadowOf(captcha).getResultIntent().getBooleanExtra(Tag.CAPTCHA_RESENA.name(), false));
    }
}
