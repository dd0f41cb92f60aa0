/*
 * The test class acts as the BinaryMessenger itself. When a plugin is attached, the channel it
 * opens registers its handler into handlers. Send then calls that handler directly with a
 * MethodCall and a Result that records the reply. The run test drives initialize, encryptString
 * and decryptString in that order, with data and password read from system properties.
 */
package flutter.encryption

import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the Flutter engine on Robolectric: attaches the plugin and sends it Dart's calls. */
@RunWith(RobolectricTestRunner::class)
class Example: BinaryMessenger {
    /**
     * Keyed by channel name. A later registration on the same name replaces the earlier handler,
     * and a null handler is stored as null.
     */
    val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    /**
     * The Robolectric application is the context, and this test is the messenger.
     */
    val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), this)

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        handlers[channel] = handler
    }

    fun attach() = FlutterEncryptionPlugin().also { it.onAttachedToEngine(binding) }

    /** Returns the value replied, "error CODE: MESSAGE" or "notImplemented"; Unit until the reply comes. */
    fun send(method: String, vararg arguments: Pair<String, Any?>): Any? {
        var reply: Any? = Unit
        handlers["flutter_encryption"]!!.onMethodCall(MethodCall(method, mapOf(*arguments)), object: MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode: $errorMessage" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        // Replies posted to the main looper only run when it is idled, so send idles it until a
        // Result callback replaces the Unit marker. Send returns only after some reply arrives.
        while (reply == Unit) shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    @Test
    fun run() {
        attach()
        val password = System.getProperty("password")
        println("initialize: " + send("initialize", "applicationId" to "example", "keySetName" to "example_keyset"))
        val encrypted = send("encryptString", "data" to System.getProperty("data"), "password" to password)
        println("encryptString: $encrypted")
        println("decryptString: " + send("decryptString", "data" to encrypted, "password" to password))
    }
}
