package via.rider.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

import via.rider.frontend.entity.clientinfo.ClientInfo;

/**
 * Describes this client (app and device) to the server.
 */
public class ClientUtil {
    private final Context context;

    public ClientUtil(Context context) {
        this.context = context;
    }

    /**
     * The app's package and version, Android's version, the device model and the current locale.
     */
    public ClientInfo getClientInfo() {
        return new ClientInfo(context.getPackageName(), getAppVersion(), "android", Build.VERSION.RELEASE,
                Build.MANUFACTURER + " " + Build.MODEL, Locale.getDefault().toLanguageTag());
    }

    public ClientInfo getClientDetails() {
        return getClientInfo();
    }

    public ClientInfo clientDetails() {
        return getClientInfo();
    }

    public ClientInfo getDetails() {
        return getClientInfo();
    }

    private String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
