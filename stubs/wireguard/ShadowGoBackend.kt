// Stand-in for a device part: WireGuard's GoBackend drives the device's VpnService through a
// native library that can't load on this JVM. This Robolectric shadow keeps the backend's
// state instead, so WireGuardTunnel runs unchanged with the real Config it builds.
package stubs.wireguard

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
    private var running: Tunnel? = null

    /** The config the running tunnel was brought up with, null while none runs. */
    var config: Config? = null
        private set

    @Implementation
    protected fun __constructor__(context: Context) = Unit

    @Implementation
    protected fun getState(tunnel: Tunnel): Tunnel.State = Tunnel.State.of(running === tunnel)

    @Implementation
    protected fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP) {
            this.config = requireNotNull(config) { "a tunnel needs a config to come up" }
            running = tunnel
        } else if (running === tunnel) {
            running = null
            this.config = null
        }
        tunnel.onStateChange(state)
        return state
    }
}
