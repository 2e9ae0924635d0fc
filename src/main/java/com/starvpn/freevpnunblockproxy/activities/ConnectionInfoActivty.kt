package com.starvpn.freevpnunblockproxy.activities

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class ConnectionInfoActivty : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val info = TextView(this)
        info.text = listOf("LoactionNAme", "LoactionIPAddress", "loactionCode").joinToString("\n") { intent.getStringExtra(it)!! }
        setContentView(info)
    }
}
