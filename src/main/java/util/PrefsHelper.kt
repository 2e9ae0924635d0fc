/*
 * Shared-preferences access through a context that must be assigned before any call, plus
 * AppSettings, whose location fields live only in memory while flag persists under the flag key.
 */
package util

import android.content.Context
import android.net.ConnectivityManager

object PrefsHelper {
    lateinit var context: Context

    fun prefs() = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun editor() = prefs().edit()

    fun isNetworkAvailable() = context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true

    fun setFlag(flag: Boolean) = editor().putBoolean("flag", flag).apply()

    fun apiUrl() = prefs().getString("api_url", null) ?: "https://203.0.113.10/new_api/"
}

object AppSettings {
    var locationName = "Auto"
    var locationCode = ""
    var locationIp = ""
    var isLocked = false

    var flag
        get() = PrefsHelper.prefs().getBoolean("flag", false)
        set(value) = PrefsHelper.setFlag(value)

    /**
     * Converts dp to pixels, truncating: 5 dp at density 1.5 gives 7.
     */
    fun dp(ctx: Context, n: Int) = (n * ctx.resources.displayMetrics.density).toInt()
}
