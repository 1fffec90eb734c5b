// Stand-in for the ad service's request, so the app builds and runs without the ad service.
// It carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
