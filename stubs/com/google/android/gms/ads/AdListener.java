// Stand-in for the ad SDK's listener: ads are not rebuilt here; see README.md.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
