// Stand-in for the Gigya sign-in SDK's response (Gigya is not served by any registry).
package com.gigya.socialize;

public class GSResponse {
    private final int errorCode;
    private final GSObject data;

    public GSResponse(int errorCode, GSObject data) {
        this.errorCode = errorCode;
        this.data = data;
    }

    public int getErrorCode() { return errorCode; }

    public GSObject getData() { return data; }
}
