/*
 * Bridges the Dart method channel "flutter_encryption" to an EncryptionEngine. Attaching to the
 * engine stores the application context and registers this object as the call handler, and
 * detaching unregisters it. Each incoming call is routed by name in onMethodCall. Its work runs
 * through runAsync, which moves it to the IO dispatcher and reports the result or error back on
 * the main thread. The engine is created only by "initialize", so encrypt and decrypt calls depend
 * on that call having run first; before it, encryptor is null and those calls succeed with null.
 */
package flutter.encryption

import android.content.Context

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.security.InvalidKeyException
import java.security.KeyStoreException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FlutterEncryptionPlugin: FlutterPlugin, MethodChannel.MethodCallHandler {
    private var binding: FlutterPlugin.FlutterPluginBinding? = null
    private var channel: MethodChannel? = null
    private val tag = FlutterEncryptionPlugin::class.java.toString()
    private var encryptor: EncryptionEngine? = null
    private var context: Context? = null

    private fun setupChannel(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, "flutter_encryption").also {
            it.setMethodCallHandler(this)
        }
    }

    private fun teardownChannel() {
        binding = null
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /**
     * Every exit from the loop sends exactly one reply, from the Main dispatcher, while block
     * itself runs on Dispatchers.IO. A retry reruns the whole block, including reading the
     * arguments. With attemptsLeft starting at 1, a block that keeps throwing InvalidKeyException
     * runs twice, and only then is the error reported.
     */
    private fun <T> runAsync(result: MethodChannel.Result, block: () -> T?) {
        CoroutineScope(Dispatchers.Main).launch {
            // A key or keystore failure is retried once before it is reported.
            var attemptsLeft = 1
            while(true) {
                try {
                    val data = withContext(Dispatchers.IO) {
                        block()
                    }
                    result.success(data)
                    break
                } catch (e: InvalidKeyException) {
                    if (attemptsLeft == 0) {
                        val message = e.localizedMessage ?: e.message ?: e.toString()
                        result.error("InvalidKeyException", message, e.toString())
                        break
                    } else {
                        attemptsLeft--
                    }
                } catch (e: KeyStoreException) {
                    if (attemptsLeft == 0) {
                        val message = e.localizedMessage ?: e.message ?: e.toString()
                        result.error("KeyStoreException", message, e.toString())
                        break
                    } else {
                        attemptsLeft--
                    }
                } catch (e: Exception) {
                    val message = e.localizedMessage ?: e.message ?: e.toString()
                    result.error("Exception", message, e.toString())
                    break
                }
            }
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.binding = binding
        this.context = binding.applicationContext
        setupChannel(binding.binaryMessenger)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        teardownChannel()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" -> {
                // A fresh engine replaces any earlier one before the async work starts, so it
                // stays in place even if its initialization then fails.
                encryptor = EncryptionEngineImpl()
                runAsync(result) {
                    val applicationId = call.argument<String>("applicationId") ?: throw IllegalArgumentException("applicationId")
                    val keySetName = call.argument<String>("keySetName") ?: throw IllegalArgumentException("keySetName")
                    // Keystore use defaults to true when the argument is absent.
                    val withKeystore = call.argument<Boolean>("useKeystore") ?: true
                    encryptor?.initialize(context!!, applicationId, keySetName, withKeystore)
                    null
                }
            }

            "encryptString" -> {
                runAsync(result) {
                    val data = call.argument<String>("data") ?: throw IllegalArgumentException("data")
                    val password = call.argument<String>("password")
                    // A missing password makes !! throw NullPointerException, which runAsync
                    // reports as "Exception". The engine's return value becomes the success
                    // payload.
                    encryptor?.encrypt(data, password!!)
                }
            }

            "decryptString" -> {
                runAsync(result) {
                    val data = call.argument<String>("data") ?: throw IllegalArgumentException("data")
                    val password = call.argument<String>("password")
                    encryptor?.decrypt(data, password!!)
                }
            }

            else -> {
                result.notImplemented()
            }
        }
    }

}
