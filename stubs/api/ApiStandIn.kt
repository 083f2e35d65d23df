// Starts the API stand-in (stubs/api/server.py) as a process of its own, for the tests and the
// start. It serves a working copy of stubs/api's data, which a test may rewrite.
package stubs.api

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

object ApiStandIn {
    private const val HOST = "api.examplevpn.example"
    private val source = File("stubs/api")
    private val dir = File(System.getProperty("apiStandIn.dir", "target/api-standin"))
    private val data = File(dir, "data")

    /** The data file that the running stand-in reads again for each request. */
    val dataFile = File(data, "data.json")

    /** Starts the stand-in once per JVM, which Robolectric's sandboxes share. */
    @Synchronized
    fun start() {
        if (System.getProperty("apiStandIn.running") != null) return
        reset()
        val process = ProcessBuilder(
            "python3", "${source.path}/server.py", "--data", dataFile.path,
            "--cert", "${dir.path}/cert.pem", "--key", "${dir.path}/key.pem",
        ).redirectErrorStream(true).redirectOutput(File(dir, "server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(100) {
            val up = runCatching { Socket().use { it.connect(InetSocketAddress(HOST, 443), 200) } }.isSuccess
            if (up) {
                System.setProperty("apiStandIn.running", "true")
                return
            }
            check(process.isAlive) { "the API stand-in stopped: ${File(dir, "server.log").readText()}" }
            Thread.sleep(100)
        }
        error("the API stand-in did not answer on $HOST:443")
    }

    /** Puts back the data as stubs/api holds it. */
    fun reset() {
        data.mkdirs()
        source.listFiles { f -> f.name == "data.json" || f.name.endsWith(".apk") }!!
            .forEach { it.copyTo(File(data, it.name), overwrite = true) }
    }
}
