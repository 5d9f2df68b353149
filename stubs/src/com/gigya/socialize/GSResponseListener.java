// Stand-in for the Gigya sign-in SDK's request callback (Gigya is not served by any registry).
package com.gigya.socialize;

public interface GSResponseListener {
    void onGSResponse(String method, GSResponse response, Object context);
}
