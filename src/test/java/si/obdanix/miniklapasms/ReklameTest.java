/*
 * Checks how MiniKlapa handles the interstitial ad: a failed load is retried, and the ad is
 * replaced after a send. initInterstitialAd(main, false) serves to read the current ad, and a
 * different object means a new load took place.
 */
package si.obdanix.miniklapasms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static si.obdanix.miniklapasms.Gostitelj.*;

import android.app.Activity;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.KlapaServer;

/** Its own class, so that it runs in a process where no ad was loaded yet. */
@RunWith(RobolectricTestRunner.class)
public class ReklameTest {

    @Test
    public void neuspelaReklamaPonovljenaInToastPoPosiljanju() throws Exception {
        pripravi();
        kodaDanes("38640333444", KlapaServer.novaKoda("38640333444"));
        Activity main = zazeni(null);
        pocakaj(3);
        InterstitialAd reklama = MiniKlapa.initInterstitialAd(main, false);
        int ponovitev = 0;
        // Over eight waits of five seconds, 40 seconds in all, the ad object changes exactly five
        // times, and the test pins that count.
        for (int i = 0; i < 8; i++) {
            pocakaj(5);
            InterstitialAd nova = MiniKlapa.initInterstitialAd(main, false);
            if (nova != reklama) {
                ponovitev++;
                reklama = nova;
            }
        }
        assertEquals(5, ponovitev);

        poslji(main, "031222333");
        assertEquals(main.getString(R.string.sms_sent), ShadowToast.getTextOfLatestToast());
        // After the send's toast a different ad object is returned, so a send replaces the ad.
        assertNotSame(reklama, MiniKlapa.initInterstitialAd(main, false));
    }
}
