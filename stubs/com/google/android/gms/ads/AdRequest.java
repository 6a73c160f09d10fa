// Stand-in for Google's ads SDK, which no registry here serves: only the members that
// BaseMainActivity calls. No request goes anywhere.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
