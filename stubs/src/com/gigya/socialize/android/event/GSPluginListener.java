// Stand-in for the Gigya sign-in SDK's plugin callbacks (Gigya is not served by any registry).
package com.gigya.socialize.android.event;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.android.GSPluginFragment;

public interface GSPluginListener {
    void onLoad(GSPluginFragment fragment, GSObject event);

    void onError(GSPluginFragment fragment, GSObject event);

    void onEvent(GSPluginFragment fragment, GSObject event);
}
