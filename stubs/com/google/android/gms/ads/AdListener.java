// Stand-in for the ad network's listener: only the event AppController handles.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
