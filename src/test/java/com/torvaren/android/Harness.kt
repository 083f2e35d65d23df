package com.torvaren.android

import android.os.Looper
import com.torvaren.android.vpn.WireGuardTunnel
import com.wireguard.config.Config
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import stubs.api.ApiStandIn
import stubs.wireguard.ShadowGoBackend

/** The app as Robolectric builds it from the manifest, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    val app: VpnApplication get() = RuntimeEnvironment.getApplication() as VpnApplication
    val container: AppContainer get() = app.container

    @Before
    fun startStandIn() = ApiStandIn.start()

    @After
    fun resetStandIn() {
        settle()
        ApiStandIn.reset()
    }

    /** Waits for the background worker, then runs what it handed to the UI thread. */
    fun settle() = repeat(3) {
        val done = CountDownLatch(1)
        container.background.execute { done.countDown() }
        check(done.await(60, TimeUnit.SECONDS))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun signIn() = container.auth.signIn(USER, PASSWORD)

    /** Rewrites the stand-in's data until the test ends. */
    fun standInData(change: (JSONObject) -> Unit) {
        val data = JSONObject(ApiStandIn.dataFile.readText())
        change(data)
        ApiStandIn.dataFile.writeText(data.toString())
    }

    fun setCapacity(serverIndex: Int, capacity: Int) =
        standInData { it.getJSONArray("servers").getJSONObject(serverIndex).put("capacity", capacity) }

    /** The WireGuard config that the backend was handed, null while no tunnel runs. */
    fun backendConfig(): Config? {
        val field = WireGuardTunnel::class.java.getDeclaredField("backend").apply { isAccessible = true }
        return Shadow.extract<ShadowGoBackend>(field.get(container.tunnel)).config
    }

    companion object {
        const val USER = "alice"
        const val PASSWORD = "correct horse battery"
    }
}
