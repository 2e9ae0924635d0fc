package com.starvpn.freevpnunblockproxy.timer

// The stopwatch that a new one stops.
typealias TimerStop = timers.Stopwatch
