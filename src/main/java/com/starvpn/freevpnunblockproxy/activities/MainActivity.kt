/*
 * Hosts MainFragment in a DrawerLayout built in code and kept in a companion field.
 */
package com.starvpn.freevpnunblockproxy.activities

import android.os.Bundle
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity
import app.home.MainFragment
import com.starvpn.freevpnunblockproxy.R
import util.PrefsHelper

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before anything else so that settings reads during creation, including the
        // fragment's, find a context.
        PrefsHelper.context = applicationContext
        super.onCreate(savedInstanceState)
        drawerLayout = DrawerLayout(this).apply { id = R.id.drawerLayout }
        setContentView(drawerLayout)
        // On recreation the framework restores the fragment itself, so adding it again would stack
        // a second one.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(R.id.drawerLayout, MainFragment()).commit()
    }

    companion object {
        lateinit var drawerLayout: DrawerLayout
    }
}
