/*
 * Replaces the platform package manager's content-provider query in Robolectric. It returns the
 * providers of every installed package instead of null. Tests enable it through their
 * configuration's shadows.
 */
package gartetra.unitedmusic.host;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's package manager lists the installed apps' content providers, as a device's does;
 * Robolectric's answers null.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowProviderList extends ShadowApplicationPackageManager {
    /**
     * Process name, uid and flags are ignored; all packages are asked for their providers.
     */
    @Implementation
    protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
        List<ProviderInfo> providers = new ArrayList<>();
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        for (PackageInfo info : packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)) {
            // Packages that declare no providers leave this null and are skipped, so the result
            // may be an empty list.
            if (info.providers != null) providers.addAll(Arrays.asList(info.providers));
        }
        return providers;
    }
}
