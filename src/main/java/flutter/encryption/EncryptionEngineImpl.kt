/*
 * Initialize registers Tink's AEAD key types, then loads or, on first use, creates an AES-256-GCM
 * keyset stored under keySetName in the shared-preferences file named applicationId. Encrypt and
 * decrypt run that keyset's primitive on UTF-8 bytes and carry ciphertext as unwrapped Base64.
 * Either one throws if called before initialize, because aead is lateinit.
 */
package flutter.encryption

import android.content.Context
import android.util.Base64

import com.google.crypto.tink.Aead
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.integration.android.AndroidKeysetManager

/** Seals strings with a Tink AES-GCM keyset; the password is associated data. */
class EncryptionEngineImpl: EncryptionEngine {
    private lateinit var aead: Aead

    override fun initialize(context: Context, applicationId: String, keySetName: String, withKeystore: Boolean) {
        AeadConfig.register()
        val builder = AndroidKeysetManager.Builder()
            .withSharedPref(context, keySetName, applicationId)
            .withKeyTemplate(KeyTemplates.get("AES256_GCM"))
        if (withKeystore) {
            // The keyset is then stored encrypted by the Keystore key whose alias is the keyset
            // name.
            builder.withMasterKeyUri("android-keystore://$keySetName")
        }
        aead = builder.build().keysetHandle.getPrimitive(Aead::class.java)
    }

    override fun encrypt(data: String, password: String): String {
        val sealed = aead.encrypt(data.toByteArray(Charsets.UTF_8), password.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(sealed, Base64.NO_WRAP)
    }

    override fun decrypt(data: String, password: String): String {
        // A different password, or altered or non-Base64 data, makes this throw instead of
        // returning text.
        val opened = aead.decrypt(Base64.decode(data, Base64.NO_WRAP), password.toByteArray(Charsets.UTF_8))
        return String(opened, Charsets.UTF_8)
    }
}
