package wallet.model

import com.fenbefen.wallet.model.crypto.Token

data class FioWallet(
    val token: Token,
    var address: String) {


    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore these flags.
     */
    var isEnabled = false
    var isSelected = false
}
