// Stand-in for the VPN engine: a TCP connect to the server's IP at port -Dvpn.port (1194) stands for connecting.
package vpn

import java.net.Socket

object VpnEngine {
    var listener: (String) -> Unit = {}

    fun connect(ip: String) = listener(
        try {
            Socket(ip, System.getProperty("vpn.port", "1194").toInt()).close()
            "CONNECTED"
        } catch (e: Exception) {
            "AUTH_FAILED"
        },
    )

    fun disconnect() = listener("NOPROCESS")
}
