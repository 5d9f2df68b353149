// Stand-in for the AdsWizz SDK configuration (not served by any registry).
package com.adswizz.sdk;

public class AdswizzSDKConfig {
    public enum GDPRConsent { GRANTED }

    private GDPRConsent gdprConsentValue;

    public GDPRConsent getGdprConsentValue() { return gdprConsentValue; }

    public void setGdprConsentValue(GDPRConsent value) { gdprConsentValue = value; }
}
