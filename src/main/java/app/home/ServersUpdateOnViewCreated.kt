/*
 * createDirectApi builds a Retrofit Api on a dedicated OkHttp client with short timeouts.
 * ServersUpdateOnViewCreated first shows the cached servers. It then compares the server's
 * last_update timestamp with the stored one, and downloads the list only when it is newer or
 * nothing is stored. After saving the new list, it reloads from the database. Any exception sets
 * the PrefsHelper flag and is logged, and the cached list stays on screen.
 */
package app.home

import adapters.BooleanTypeAdapter
import api.Api
import api.ApiFactory
import com.google.gson.GsonBuilder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import timber.log.Timber
import util.PrefsHelper

// Builds an Api on its own client with 5 second timeouts and no retry on connection failure.
internal fun createDirectApi(): Api {
    val logging = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.NONE
    }
    val client = OkHttpClient.Builder()
        .connectTimeout(5L, TimeUnit.SECONDS)
        .writeTimeout(5L, TimeUnit.SECONDS)
        .readTimeout(5L, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .addInterceptor(logging)
        .build()
    client.connectionPool.evictAll()
    val gsonBuilder = GsonBuilder()
    // Gson uses BooleanTypeAdapter for primitive boolean fields in the parsed responses.
    gsonBuilder.registerTypeAdapter(Boolean::class.javaPrimitiveType, BooleanTypeAdapter())
    // Retrofit tries converters in order. The scalars converter therefore handles String and
    // primitive bodies, and everything else goes to Gson.
    return Retrofit.Builder()
        .baseUrl(PrefsHelper.apiUrl())
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
        .client(client)
        .build()
        .create(Api::class.java)
}

class ServersUpdateOnViewCreated(
    private val fragment: MainFragment,
    completion: Continuation<*>?,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The cached list is loaded with true before any network call, and with false at the end.
        fragment.loadFromDatabase(true)
        try {
            val lastUpdateApi =
                if (!PrefsHelper.isNetworkAvailable()) {
                    ApiFactory.create()
                } else {
                    createDirectApi()
                }
            val response = lastUpdateApi.getLastUpdate("last_update")
            val setting = response.body()
            // When this request fails or has no body, the comparison is skipped and the list is
            // always downloaded.
            if (response.isSuccessful && setting != null) {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)

                // Last update reported by the server
                val serverDate = Calendar.getInstance()
                val storedDate = Calendar.getInstance()
                // Both calendars default to now. SimpleDateFormat.parse throws on text it cannot
                // parse, which sends the whole update to the catch block.
                sdf.parse(setting.value)?.let { serverDate.time = it }

                val preUpdate = PrefsHelper.prefs().getString("last_servers_update", null)
                preUpdate?.let { sdf.parse(it)?.let { d -> storedDate.time = d } }

                // Returns only when a stored time exists and the server time is not later than it.
                // In that case loadFromDatabase(false) is not called, and the list loaded with
                // true stays.
                if (preUpdate != null && serverDate <= storedDate) return // no update needed
            }

            val serversApi =
                if (!PrefsHelper.isNetworkAvailable()) {
                    ApiFactory.create()
                } else {
                    createDirectApi()
                }
            val serversResponse = serversApi.getServers(15)
            val dataSet = serversResponse.body()
            // Unlike ServersUpdateCoroutine, a bad response is only logged here. Control still
            // reaches the reload below with the old data.
            if (!serversResponse.isSuccessful || dataSet == null) {
                Exception("Error while loading servers list").printStackTrace()
            } else {
                PrefsHelper.editor().putString(
                    "last_servers_update",
                    dataSet.lastUpdate
                ).apply()

                // Follows the same save order as ServersUpdateCoroutine: save() first, then the
                // new servers.
                fragment.serverDao.save()
                fragment.serverDao.saveServers(dataSet.servers)
            }

            fragment.loadFromDatabase(false)

        } catch (e: Exception) {
            // Timeouts and parse errors end here, and the final reload from the database is
            // skipped.
            PrefsHelper.setFlag(true)
            Timber.e(e)
        }
    }
}
