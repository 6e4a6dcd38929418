/*
 * Immutable contact entry holding a label, address, avatar and two boolean flags.
 */
package wallet.model

class WalletContact(val label: String, val address: String, val isFriend: Boolean, val avatar: String, val isReliable: Boolean) {
}
