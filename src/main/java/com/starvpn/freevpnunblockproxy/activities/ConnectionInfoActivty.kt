/*
 * Shows a location's name and IP on two lines with its flag above, all read from intent extras
 * whose keys, spelled as they are, must match the sender's; a missing extra prints as null.
 */
package com.starvpn.freevpnunblockproxy.activities

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import api.flagResId

class ConnectionInfoActivty : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val info = TextView(this)
        info.text = intent.getStringExtra("LoactionNAme") + "\n" + intent.getStringExtra("LoactionIPAddress")
        info.setCompoundDrawablesWithIntrinsicBounds(0, flagResId(this, intent.getStringExtra("loactionCode")), 0, 0)
        setContentView(info)
    }
}
