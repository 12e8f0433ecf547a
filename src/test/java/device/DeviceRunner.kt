/*
 * Drives the app through a scripted session under Robolectric. The companion starts one ApiServer
 * before the class runs and stops it afterwards. The single test starts a Device and reports its
 * screen, then applies each script line as a step and reports again under that line.
 */
package device

import apiserver.ApiServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import java.io.File

/**
 * Runs the app as a device would (see Device): starts the web API stand-in on a loopback port with a
 * data folder (-Ddata=DIR, default stubs/apiserver/data), launches the app and plays the steps of a
 * file, printing what the screen shows after each. Not a test: run it with
 * `mvn -o test -Dtest=DeviceRunner -Dsurefire.failIfNoSpecifiedTests=false -Dsteps=FILE`.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceRunner {
    companion object {
        /**
         * One server for the class run, shared by startServer and stopServer.
         */
        private val server = ApiServer()

        @JvmStatic
        @BeforeClass
        fun startServer() {
            Device.startServer(server)
            // The server_url property is read only after Device.startServer has returned; if
            // nothing set it, null is printed.
            println("server: ${System.getProperty("server_url")}")
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    @Test
    fun run() {
        // Without -Dsteps the run fails here through error(), before any device starts.
        val steps = File(System.getProperty("steps") ?: error("give -Dsteps=FILE"))
        val device = Device().start()
        device.report("start")
        // Lines are trimmed, and blank lines and lines starting with # are skipped, so the line "
        // tap x " is stepped and reported as "tap x".
        steps.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            device.step(line)
            device.report(line)
        }
    }
}
