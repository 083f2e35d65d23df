/*
 * Exercises the technical log through the test container. A secret registered with the log never
 * reaches the files, and writing a line prunes log files older than a day. The redactor also masks
 * secrets by their form alone.
 */
package com.torvaren.android

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TechLogTest : Harness() {

    @Test
    fun masksARegisteredSecretAndPrunesHoursOlderThanADay() {
        val logs = File(app.filesDir, "logs")
        // The name dates this file to an hour long past, so the info call below must delete it.
        val stale = File(logs, "tech-20000101-00.log").apply { writeText("old\n") }
        container.log.registerSecret("s3cr3t-session-value")

        container.log.info("Test", "token s3cr3t-session-value in use")

        assertFalse(stale.exists())
        val text = container.logStore.files().joinToString("") { it.readText() }
        assertFalse(text.contains("s3cr3t-session-value"))
        assertTrue(text.contains("[Test] token *** in use"))
    }

    @Test
    fun masksSecretsByTheirShape() {
        // Forty-three characters plus "=" has the length of 32 bytes in base64.
        val key = "A".repeat(43) + "="
        assertEquals(
            "Authorization: *** *** key ***, \"password\": \"***\"",
            container.redactor.redact("Authorization: Bearer abc key $key, \"password\": \"hunter22\""),
        )
    }
}
