// Stand-in for the Nielsen audience SDK's event callback (not served by any registry).
package com.nielsen.app.sdk;

public interface IAppNotifier {
    void onAppSdkEvent(long timestamp, int code, String description);
}
