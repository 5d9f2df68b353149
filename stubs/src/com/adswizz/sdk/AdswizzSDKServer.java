// Stand-in for the AdsWizz ad server address (not served by any registry).
package com.adswizz.sdk;

public class AdswizzSDKServer {
    final String url;

    private AdswizzSDKServer(String url) { this.url = url; }

    public static AdswizzSDKServer createHTTPServer(String url) { return new AdswizzSDKServer(url); }
}
