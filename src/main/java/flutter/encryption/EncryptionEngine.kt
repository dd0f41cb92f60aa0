/*
 * Contract for a string cipher taking a password, set up by initialize with a context and keyset
 * names.
 */
package flutter.encryption

import android.content.Context

interface EncryptionEngine {
    fun initialize(context: Context, applicationId: String, keySetName: String, withKeystore: Boolean)
    fun encrypt(data: String, password: String): String
    fun decrypt(data: String, password: String): String
}
