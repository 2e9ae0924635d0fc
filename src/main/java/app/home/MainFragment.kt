/*
 * Home screen that lists stored servers, records the user's pick and drives connecting and
 * disconnecting. onViewCreated caches some views in companion fields and passes each VpnEngine
 * state string to ConnectedStateRunnable on the UI thread. The connect button reads AppSettings,
 * which a list pick fills: a locked server takes the LOCKED path at once, and any other server
 * connects on the IO dispatcher. Manual disconnect and the auto-disconnect timer both end in
 * resetConnectionUi.
 */
package app.home

import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import api.Server
import com.skyfishjy.library.RippleBackground
import com.starvpn.freevpnunblockproxy.R
import db.ServerDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timers.Stopwatch
import util.AppSettings
import vpn.VpnEngine

class MainFragment : Fragment(R.layout.fragment_main) {
    val serverDao by lazy { ServerDao(requireContext()) }
    /**
     * These are looked up on each access, so they always reflect the current view; find throws if
     * the view is gone or the id is missing.
     */
    val locationTitle get() = find<TextView>(R.id.locationTitle)
    val profileImage get() = find<ImageView>(R.id.profileImage)
    val connectButton get() = find<ImageView>(R.id.connectButton)
    val shapeLayout get() = find<View>(R.id.shapeLayout)
    val rippleBackground get() = find<RippleBackground>(R.id.rippleBackground)
    val connectText get() = find<TextView>(R.id.connectText)
    var connectedServer: Server? = null
    var connectionLevel = LevelState.NOPROCESS
    var serverLocked = false
    var connecting = false
    var needsDisconnectConfirm = false
    var progressVisible = false

    /**
     * 30 × 60 × 1000 = 1,800,000 ms, i.e. 30 minutes; ticks do nothing, and resetConnectionUi
     * cancels it.
     */
    val autoDisconnectTimer = object : CountDownTimer(30 * 60 * 1000L, 1000L) {
        override fun onTick(millisUntilFinished: Long) {}

        override fun onFinish() = disconnect()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // These are companion fields, so the latest view is reachable from other classes and tests
        // without a fragment reference.
        locationFlag = find(R.id.locationFlag)
        timerText = find(R.id.timerText)
        serversListLayout = find(R.id.serversListLayout)
        progressDialog = ProgressDialog(context)
        viewLifecycleOwner.lifecycleScope.launch { ServersUpdateOnViewCreated(this@MainFragment, null)(this) }
        // connectVpn runs on an IO thread, so only the UI work is posted to the main thread;
        // valueOf throws for a string that names no LevelState.
        VpnEngine.listener = { state ->
            connectionLevel = LevelState.valueOf(state)
            requireActivity().runOnUiThread(ConnectedStateRunnable(this, state))
        }
        locationTitle.setOnClickListener {
            serversListLayout.visibility = View.VISIBLE
            viewLifecycleOwner.lifecycleScope.launch { ServersUpdateCoroutine(this@MainFragment, null)(this) }
        }
        connectButton.setOnClickListener {
            if (needsDisconnectConfirm) {
                AlertDialog.Builder(context).setMessage("Disconnect?").setPositiveButton("Yes") { _, _ -> disconnect() }.show()
            } else {
                connecting = true
                progressDialog.show()
                progressVisible = true
                serverLocked = AppSettings.isLocked
                // The LOCKED state skips VpnEngine and is handled right here on the main thread.
                if (serverLocked) ConnectedStateRunnable(this, "LOCKED").run() else viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) { connectVpn() }
            }
        }
    }

    fun <T : View> find(id: Int): T = requireView().findViewById(id)!!

    /**
     * Prefers the picked server, else the first stored one; with neither, it returns null without
     * calling VpnEngine.
     */
    fun connectVpn() = (connectedServer ?: serverDao.loadServers().firstOrNull())?.let { VpnEngine.connect(it.ip) }

    fun disconnect() {
        VpnEngine.disconnect()
        resetConnectionUi()
    }

    /**
     * Stopping Stopwatch.instance makes its next run return without reposting, which ends the
     * ticking.
     */
    fun resetConnectionUi() {
        connecting = false
        needsDisconnectConfirm = false
        progressDialog.dismiss()
        autoDisconnectTimer.cancel()
        Stopwatch.instance?.stop()
        timerText.text = "00:00:00"
        connectButton.setImageResource(R.drawable.ic_power_on)
        connectText.text = "Tap to connect"
        rippleBackground.stopRippleAnimation()
    }

    fun loadFromDatabase(firstLoad: Boolean) = applyServers(serverDao.loadServers(), firstLoad)

    fun applyServers(servers: List<Server>, firstLoad: Boolean) {
        // Cleared first so that repeated loads replace items instead of appending to them.
        serversListLayout.removeAllViews()
        for (server in servers) {
            val item = TextView(context)
            item.text = server.locationName
            item.setOnClickListener {
                connectedServer = server
                // These are kept only in memory; the connect button reads isLocked from here, not
                // from connectedServer.
                AppSettings.locationName = server.locationName
                AppSettings.locationCode = server.code
                AppSettings.locationIp = server.ip
                AppSettings.isLocked = server.isLocked
                locationTitle.text = server.locationName
                locationFlag.setImageResource(server.getFlagResId(it.context))
                serversListLayout.visibility = View.GONE
            }
            serversListLayout.addView(item)
        }
    }

    companion object {
        lateinit var locationFlag: ImageView
        lateinit var timerText: TextView
        lateinit var serversListLayout: ViewGroup
        lateinit var progressDialog: ProgressDialog
        val timerHandler = Handler(Looper.getMainLooper())
        var stopwatch: Stopwatch? = null
    }
}
