/*
 * Self-reposting Runnable that, while state is started, writes elapsed seconds as HH:MM:SS and
 * schedules itself one second later; stop breaks that loop, and instance holds the last one
 * started.
 */
package timers

import android.app.Activity
import android.os.Handler
import android.widget.TextView

class Stopwatch(val handler: Handler, val textView: TextView, startMillis: Long, activity: Activity) : Runnable {
    var state = "stopped"
    var seconds = startMillis / 1000

    fun start() {
        instance = this
        handler.post(this)
    }

    fun stop() {
        state = "stopped"
    }

    override fun run() {
        if (state != "started") return
        // For example, 3725 seconds shows as 01:02:05.
        textView.text = "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
        seconds++
        handler.postDelayed(this, 1000)
    }

    companion object {
        var instance: Stopwatch? = null
    }
}
