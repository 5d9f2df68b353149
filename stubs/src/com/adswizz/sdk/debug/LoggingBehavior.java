// Stand-in for the AdsWizz logging levels (not served by any registry).
package com.adswizz.sdk.debug;

public enum LoggingBehavior { INFORMATIONAL, ERRORS }
