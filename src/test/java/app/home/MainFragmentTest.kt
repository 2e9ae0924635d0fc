/*
 * Robolectric tests that start MainActivity against a MockWebServer whose URL is stored as
 * api_url, wait for the server list to fill, then click through the list, the location bar, the
 * connect button and the disconnect dialog. launch prepares prefs and the activity, and idleUntil
 * pumps the main looper while background work finishes. AppStart instead uses the api.url property
 * and only prints what the screen shows.
 */
package app.home

import android.app.AlertDialog.BUTTON_POSITIVE
import android.os.Looper.getMainLooper
import android.widget.TextView
import com.starvpn.freevpnunblockproxy.activities.MainActivity
import java.io.File
import java.time.Duration.ofSeconds
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import util.*

fun launch(apiUrl: String?): MainFragment {
    // MainActivity sets this context only inside onCreate, which is too late for storing the URL
    // first; a null URL removes the key, so the built-in default is used.
    PrefsHelper.context = RuntimeEnvironment.getApplication()
    PrefsHelper.editor().putString("api_url", apiUrl).apply()
    return (Robolectric.setupActivity(MainActivity::class.java).supportFragmentManager.fragments[0] as MainFragment)
        .also { idleUntil { list.childCount > 0 } }
}

/**
 * Up to 200 rounds of idling the main looper and sleeping 25 ms, about 5 s in all; it gives up
 * silently, so the assertions after it are what catch a timeout.
 */
fun idleUntil(done: () -> Boolean) = repeat(200) {
    shadowOf(getMainLooper()).idle()
    if (done()) return
    Thread.sleep(25)
}

val list get() = MainFragment.serversListLayout

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() = launch(System.getProperty("api.url")).run {
        println("${locationTitle.text}, ${connectText.text}: " + (0 until list.childCount).joinToString { (list.getChildAt(it) as TextView).text })
    }
}

// The API answers the setting, then the sample servers; its port is the VPN's too.
@RunWith(RobolectricTestRunner::class)
class MainFragmentTest {
    val api = MockWebServer()
    val servers = MockResponse().setBody(File("stubs/servers.json").readText())

    fun start(): MainFragment {
        api.enqueue(MockResponse().setBody("""{"value":"2000-01-01 00:00:00"}"""))
        api.enqueue(servers)
        System.setProperty("vpn.port", "${api.port}")
        return launch(api.url("/").toString())
    }

    fun connectTo(index: Int) = start().also {
        list.getChildAt(index).performClick()
        it.connectButton.performClick()
        // Waits until the fragment asks for disconnect confirmation, which the test takes to mean
        // it is connected.
        idleUntil { it.needsDisconnectConfirm }
    }

    @After
    fun close() = api.shutdown()

    @Test
    fun startUpFetchesOnlyNewerServers() {
        start()
        // The second start asks only for the setting: 2 requests and then 1 make 3, and the wait
        // runs its full length so that a fourth, servers request would show up.
        start()
        idleUntil { api.requestCount > 3 }
        assertEquals(listOf(3, 4), listOf(api.requestCount, list.childCount))
    }

    @Test
    fun listRefreshesAndPicksLocation() {
        val locationBar = start().locationTitle
        api.enqueue(servers)
        locationBar.performClick()
        idleUntil { api.requestCount > 2 }
        list.getChildAt(2).performClick()
        assertEquals(listOf("London", "gb", "127.0.0.1", true, false), AppSettings.run { listOf(locationName, locationCode, locationIp, isLocked, list.isShown) })
        // With the API down, the test expects the refresh to set the flag and keep the four stored
        // servers listed.
        api.shutdown()
        locationBar.performClick()
        idleUntil { AppSettings.flag }
        assertEquals(listOf(true, 4), listOf(AppSettings.flag, list.childCount))
    }

    @Test
    fun connectsDisconnectsAndIsRefused() {
        val fragment = connectTo(1)
        val info = shadowOf(fragment.activity).nextStartedActivity
        assertEquals(listOf("Frankfurt", "127.0.0.1", "de"), listOf("LoactionNAme", "LoactionIPAddress", "loactionCode").map { info.getStringExtra(it) })
        assertEquals(listOf("Tap to disconnect", "Connected Successfully.."), listOf(fragment.connectText.text, ShadowToast.getTextOfLatestToast()))
        // Three seconds of main-looper time let the timer text move past 00:00:00.
        shadowOf(getMainLooper()).idleFor(ofSeconds(3))
        assertNotEquals("00:00:00", MainFragment.timerText.text)
        fragment.connectButton.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals("Tap to connect 00:00:00", "${fragment.connectText.text} ${MainFragment.timerText.text}")
        // A second connect, to the first server, is expected to be refused: the flag is set,
        // connecting is cleared and the progress dialog is hidden.
        list.getChildAt(0).performClick()
        fragment.connectButton.performClick()
        idleUntil { AppSettings.flag }
        assertEquals(listOf(false, false), listOf(fragment.connecting, MainFragment.progressDialog.isShowing))
    }

    @Test
    fun lockedConnectsUntilTimerRunsOut() {
        val fragment = connectTo(2)
        assertEquals(listOf("Tap to disconnect", null), listOf(fragment.connectText.text, shadowOf(fragment.activity).nextStartedActivity))
        // 1800 s matches the fragment's 30-minute auto-disconnect timer.
        shadowOf(getMainLooper()).idleFor(ofSeconds(1800))
        assertEquals("Tap to connect", fragment.connectText.text)
    }
}
