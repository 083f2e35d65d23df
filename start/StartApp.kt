// The start: runs the API stand-in, creates the app in Robolectric from the manifest
// (VpnApplication, then MainActivity) and prints what the screen shows.
//   mvn -q test -Dtest=StartApp
package start

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.torvaren.android.VpnApplication
import com.torvaren.android.ui.MainActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.api.ApiStandIn

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        ApiStandIn.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // What the screen started in the background comes back through the main looper.
        val idle = CountDownLatch(1)
        (activity.application as VpnApplication).container.background.execute { idle.countDown() }
        idle.await(30, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
            is EditText -> println("${view.hint}: ${view.text}")
            is CompoundButton -> println("[${if (view.isChecked) "x" else " "}] ${view.text}")
            is Button -> println("[ ${view.text} ]")
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
        }
    }
}
