/*
 * Stand-in for the ads SDK's AdListener: the callback Adds overrides when an ad is closed.
 */
package com.google.android.gms.ads;

public class AdListener {
    public void onAdClosed() {
    }
}
