/*
 * Stores the app PIN in preferences under "pin_code", encrypting it with CipherHelper on save and
 * decrypting it on read.
 */
package app.settings

object PinStorage {
    
    fun isPinSet(): Boolean {
        return AppPreferences.contains2("pin_code")
    }
    
    fun getPin(): String {
        val r = AppPreferences.getString2("pin_code")
        return runCatching { CipherHelper.decrypt(r) }.getOrNull() ?: ""
    }

    fun savePin(pin: String) {
        AppPreferences.putString2("pin_code", CipherHelper.encrypt(pin))
    }

}
