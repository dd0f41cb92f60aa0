/*
 * Tests the plugin through one Example host per test. Each attach on that host replaces the
 * handler under the channel name, so later sends reach the newest plugin. The keys pair names the
 * preferences file and keyset shared by every plugin initialized in a test.
 */
package flutter.encryption

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlutterEncryptionPluginTest {
    private val host = Example()
    private val keys = arrayOf("applicationId" to "test", "keySetName" to "keys")

    private fun encryptWithNewPlugin(): Any? {
        host.attach()
        // A successful initialize replies with null.
        assertNull(host.send("initialize", *keys))
        return host.send("encryptString", "data" to "text", "password" to "pw")
    }

    @Test
    fun encryptsAndDecrypts() {
        val encrypted = encryptWithNewPlugin()
        assertNotEquals("text", encrypted)
        assertEquals("text", host.send("decryptString", "data" to encrypted, "password" to "pw"))
    }

    @Test
    fun secondPluginReadsTheKeysetBack() {
        val encrypted = encryptWithNewPlugin()
        // The second plugin takes over the channel, so decrypting the old ciphertext works only if
        // its initialize loads the keyset the first plugin stored.
        host.attach()
        host.send("initialize", *keys)
        assertEquals("text", host.send("decryptString", "data" to encrypted, "password" to "pw"))
    }

    @Test
    fun failuresReplyException() {
        val encrypted = encryptWithNewPlugin()
        // A wrong password is reported as an error reply with code Exception, not as a thrown
        // exception.
        assertTrue((host.send("decryptString", "data" to encrypted, "password" to "other") as String).startsWith("error Exception: "))
        // With the data argument missing, the error message is just the argument name.
        assertEquals("error Exception: data", host.send("decryptString", "password" to "pw"))
    }

    @Test
    fun channelRules() {
        val plugin = host.attach()
        // Encrypting before initialize replies null rather than an error.
        assertNull(host.send("encryptString", "data" to "text", "password" to "pw"))
        assertEquals("notImplemented", host.send("delete"))
        plugin.onDetachedFromEngine(host.binding)
        assertNull(host.handlers["flutter_encryption"])
    }
}
