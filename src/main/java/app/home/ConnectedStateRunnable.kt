/*
 * Reacts to a VPN connection-state change by updating MainFragment's views, timers and stored
 * settings, and is meant to be posted to run on the UI. A locked server takes priority: it is
 * unlocked, the auto-disconnect timer starts and connectVpn runs in the background, and nothing
 * else happens. Otherwise the fragment's connectionLevel picks the work. CONNECTED refreshes the
 * location, flag and button and, on the first pass after a connect attempt, restarts the
 * stopwatch. AUTH_FAILED resets the UI. Several views and timers are static members of
 * MainFragment's companion, so they are shared with other code.
 */
package app.home

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import com.starvpn.freevpnunblockproxy.R
import com.starvpn.freevpnunblockproxy.activities.ConnectionInfoActivty
import com.starvpn.freevpnunblockproxy.activities.MainActivity
import com.starvpn.freevpnunblockproxy.timer.TimerStop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timers.Stopwatch
import util.AppSettings
import util.PrefsHelper

class ConnectedStateRunnable(
    val fragment: MainFragment,
    val action: String,
) : Runnable {
    override fun run() {
        // This check comes before the "NOPROCESS" check, so a locked server starts a connect even
        // for that action. Clearing the flag first lets the next run go on to the state handling.
        if (fragment.serverLocked) {
            fragment.serverLocked = false
            fragment.autoDisconnectTimer.start()
            // The coroutine lives in the view's lifecycle scope, so it is cancelled when the
            // fragment's view is destroyed.
            fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                fragment.connectVpn()
            }
            return
        }

        if (action == "NOPROCESS") return

        // Any level other than CONNECTED and AUTH_FAILED leaves the UI untouched.
        when (fragment.connectionLevel) {
            LevelState.CONNECTED -> {
                // requireContext and requireActivity below throw when the fragment is detached, so
                // the whole block is skipped then.
                if (fragment.isAdded) {
                    PrefsHelper.editor().putBoolean("vpnconnected", true).apply()

                    val server1 = fragment.connectedServer
                    fragment.locationTitle.text = AppSettings.locationName
                    // The codes ca, de, gb and us each map to their own flag. Any other code,
                    // including null, shows ic_auto.
                    when (AppSettings.locationCode) {
                        "ca" -> fragment.profileImage.setImageResource(R.drawable.ic_flag_ca)
                        "de" -> fragment.profileImage.setImageResource(R.drawable.ic_flag_de)
                        "gb" -> fragment.profileImage.setImageResource(R.drawable.ic_flag_gb)
                        "us" -> fragment.profileImage.setImageResource(R.drawable.ic_flag_us)
                        else -> fragment.profileImage.setImageResource(R.drawable.ic_auto)
                    }

                    // Applies the same mapping to the shared static locationFlag view.
                    MainFragment.locationFlag.setImageResource(
                        when (AppSettings.locationCode) {
                            "ca" -> R.drawable.ic_flag_ca
                            "de" -> R.drawable.ic_flag_de
                            "gb" -> R.drawable.ic_flag_gb
                            "us" -> R.drawable.ic_flag_us
                            else -> R.drawable.ic_auto
                        },
                    )

                    // Scales the server's flag to 30 dp wide and keeps its aspect ratio. For
                    // example, a 60x40 bitmap gives a height of (40*30)/60 = 20 before dp
                    // conversion, and integer division truncates. The resource must be a
                    // BitmapDrawable, or the cast throws.
                    server1?.let {
                        val ctx = fragment.requireContext()
                        val flagResId = it.getFlagResId(ctx)
                        val bitmap = (ContextCompat.getDrawable(ctx, flagResId) as BitmapDrawable).bitmap
                        val width = AppSettings.dp(ctx, 30)
                        val height = AppSettings.dp(ctx, (bitmap.height * 30) / bitmap.width)
                        val flag =
                            BitmapDrawable(
                                ctx.resources,
                                Bitmap.createScaledBitmap(bitmap, width, height, false),
                            )
                    }

                    MainFragment.progressDialog.dismiss()
                    // When connectButton is null, the icon, ripple, shape layout and text all stay
                    // as they were.
                    fragment.connectButton?.let {
                        it.setImageResource(R.drawable.ic_power_off)
                        fragment.rippleBackground.startRippleAnimation()
                        fragment.shapeLayout.visibility = View.VISIBLE

                        fragment.connectText.text = fragment.requireActivity().getString(R.string.tap_to_disconnect)
                    }

                    fragment.needsDisconnectConfirm = true

                    // connecting is cleared at the end of this block. Later CONNECTED runs
                    // therefore skip the timer reset, the info screen and the toast.
                    if (fragment.connecting) {
                        MainFragment.timerText.text = "00:00:00"

                        // Stops any running TimerStop before a new stopwatch starts from zero.
                        val timerStop = TimerStop.instance
                        if (timerStop != null) {
                            timerStop.stop()
                        }

                        val stopwatch =
                            Stopwatch(
                                MainFragment.timerHandler,
                                MainFragment.timerText,
                                0L,
                                fragment.requireActivity(),
                            )
                        // Stored in the companion so other code can reach and stop this stopwatch.
                        MainFragment.stopwatch = stopwatch
                        stopwatch.state = "started"
                        stopwatch.start()

                        // The info screen opens only when all four conditions hold. Because
                        // progressVisible is set true only afterwards, a first connect with it
                        // false shows no screen, and later connects may.
                        if (fragment.progressVisible &&
                            MainFragment.serversListLayout.visibility == View.GONE &&
                            !AppSettings.isLocked &&
                            !MainActivity.drawerLayout.isDrawerOpen(GravityCompat.START)
                        ) {
                            val intent = Intent(fragment.requireActivity(), ConnectionInfoActivty::class.java)
                            // The extra keys are matched by exact string, so their spelling must
                            // stay as it is.
                            intent.putExtra("LoactionNAme", AppSettings.locationName)
                            intent.putExtra("LoactionIPAddress", AppSettings.locationIp)
                            intent.putExtra("loactionCode", AppSettings.locationCode)
                            fragment.requireActivity().startActivity(intent)
                        }

                        fragment.progressVisible = true
                        Toast.makeText(fragment.context, "Connected Successfully..", Toast.LENGTH_LONG).show()
                        fragment.connecting = false
                    }
                }
            }

            // This branch has no isAdded guard, unlike CONNECTED.
            LevelState.AUTH_FAILED -> {
                AppSettings.flag = true
                fragment.resetConnectionUi()
            }

            else -> Unit
        }
    }
}
