package unnamed

import android.content.Context

/** Whether a wallet app is installed. */
object WalletChecker {
    private fun installed(context: Context, pkg: String) = context.packageManager.getLaunchIntentForPackage(pkg) != null

    fun isVippsInstalled(context: Context) = installed(context, "no.dnb.vipps")

    fun isPayTmInstalled(context: Context) = installed(context, "net.one97.paytm")
}
