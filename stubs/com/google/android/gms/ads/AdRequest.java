// Stand-in for Google's Mobile Ads SDK, which no registry here serves: a request carries nothing,
// since there is no ad server to send it to.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
