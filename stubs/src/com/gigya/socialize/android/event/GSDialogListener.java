// Stand-in for the Gigya sign-in SDK's dialog callback (Gigya is not served by any registry).
package com.gigya.socialize.android.event;

import com.gigya.socialize.GSObject;

public interface GSDialogListener {
    void onDismiss(boolean wasCancelled, GSObject event);
}
