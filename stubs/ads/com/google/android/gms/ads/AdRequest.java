/*
 * Stand-in for the ads SDK's AdRequest (no ad network is reachable here): an empty request built
 * by its Builder. Only the members that Adds calls.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
