/*
 * Reports whether a package is installed by asking PackageManager for its info;
 * NameNotFoundException means it is not.
 */
package via.rider.util

import android.content.Context
import android.content.pm.PackageManager

object AppInstallChecker {
    @JvmStatic
    fun isAppInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
