package unnamed

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Permission checks, and whether a wallet app is installed. */
object WalletChecker {
    /** True when [permission] is granted; callers ask for the ones that are not. */
    fun hasPermission(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** True when every one of [asked] is among [permissions] and granted. */
    fun permissionsGranted(permissions: Array<out String?>, grantResults: IntArray, asked: Array<out String?>) =
        asked.all { p -> permissions.indexOf(p).let { it >= 0 && grantResults.getOrNull(it) == PackageManager.PERMISSION_GRANTED } }

    private fun installed(context: Context, pkg: String) = context.packageManager.getLaunchIntentForPackage(pkg) != null

    fun isVippsInstalled(context: Context) = installed(context, "no.dnb.vipps")

    fun isPayTmInstalled(context: Context) = installed(context, "net.one97.paytm")
}
