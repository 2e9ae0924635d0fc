/*
 * Declares the Retrofit calls for the server list and a named setting, with the Gson models they
 * return; ServerList maps last_update to lastUpdate, and flagResId turns a country code into a
 * flag drawable id.
 */
package api

import android.content.Context
import app.home.createDirectApi
import com.google.gson.annotations.SerializedName
import com.starvpn.freevpnunblockproxy.R
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface Api {
    @GET("servers")
    suspend fun getServers(@Query("limit") limit: Int): Response<ServerList>

    @GET("settings")
    suspend fun getLastUpdate(@Query("name") name: String): Response<Setting>
}

object ApiFactory {
    fun create() = createDirectApi()
}

class ServerList(@SerializedName("last_update") val lastUpdate: String, val servers: List<Server>)

class Setting(val value: String)

data class Server(val locationName: String, val ip: String, val code: String, val isLocked: Boolean) {
    fun getFlagResId(ctx: Context) = flagResId(ctx, code)
}

/**
 * getIdentifier gives 0 when no drawable ic_flag_<code> exists, so the lookup falls back to
 * ic_auto; a null code looks up ic_flag_null.
 */
fun flagResId(ctx: Context, code: String?) =
    ctx.resources.getIdentifier("ic_flag_$code", "drawable", ctx.packageName).takeIf { it != 0 } ?: R.drawable.ic_auto
