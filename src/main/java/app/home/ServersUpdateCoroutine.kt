/*
 * Downloads the server list, stores it and applies it to MainFragment, and falls back to the local
 * database on any failure. The direct API is used when the network is reported available, and
 * ApiFactory otherwise. The new timestamp is saved before the servers.
 */
package app.home

import api.ApiFactory
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import util.PrefsHelper

class ServersUpdateCoroutine(
    private val fragment: MainFragment,
    completion: Continuation<*>?,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val response =
                if (PrefsHelper.isNetworkAvailable()) {
                    createDirectApi().getServers(15)
                } else {
                    ApiFactory.create().getServers(15)
                }

            val dataSet = response.body()
            // A failed status or an empty body becomes an exception, so it takes the same database
            // fallback as a network error.
            if (!response.isSuccessful || dataSet == null) {
                throw Exception("Error while loading servers list")
            }

            PrefsHelper.editor().putString(
                "last_servers_update",
                dataSet.lastUpdate
            ).apply()

            fragment.serverDao.save()
            fragment.serverDao.saveServers(dataSet.servers)

            fragment.applyServers(dataSet.servers, false)

        } catch (e: Exception) {
            // Sets the flag and shows the cached servers instead.
            PrefsHelper.setFlag(true)
            fragment.loadFromDatabase(false)
        }
    }
}
