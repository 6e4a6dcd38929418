/*
 * Gives chain-specific wallets shared default behaviour driven by their network enum. The network
 * name picks a ChainCode, which selects the chain service and its channel. The channel does the
 * address and key checks, and it derives the keys and addresses used by the import methods. Stored
 * wallet records are found by the same network name, and address and private key fall back to
 * empty strings when none exists. showCreateWallet walks the user through dialogs and PIN
 * confirmation before importing the stored phrase, and the ChainRegistry companion maps chain name
 * strings to wallet objects.
 */
package app.wallet

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import app.midas.api.subscribeIoMainResult
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.approve.PinDialog
import app.chain2.ChainConfig
import app.config.CoinType
import app.extensions.showMessageDialog
import app.settings.CipherHelper
import app.setup.AppContextHolder
import hex.HexEncoder
import app.wallet.bridge.BaseChannel
import app.wallet.bridge.ChainClient
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.screen.seedword.RecoverWalletActivity
import com.fenbefen.wallet.screen.seedword.SeedWordActivity
import io.reactivex.Single
import java.math.BigDecimal
import livedata.AppEventHub
import midas.network.ChainCode
import wallet.model.SeedInfo

interface NetworkWallet {
    /**
     * Resolved again through keyService on every access; nothing is cached.
     */
    val channel: BaseChannel get() {
        return keyService.getChannel()
    }

    val keyService: ChainClient get() {
        // Looked up on every access by the ChainCode for this wallet's network.
        return ChainConfig.chainServices.getChainService(getNetworkType())
    }

    fun getNetworkType(): ChainCode {
        // Relies on CoinType and ChainCode sharing constant names; enum valueOf throws
        // IllegalArgumentException for a network name that ChainCode lacks.
        return ChainCode.valueOf(network.name)
    }

    //-- network specified wallet apis
    val network: CoinType

    /**
     * Null when no stored record matches the network name; the address and private key getters
     * below then return empty strings.
     */
    val wallet: WalletInfo? get() {
        return WalletInfo.findWallet(network.name)
    }

    fun getDecimalUnit(): BigDecimal {
        // Wallets that don't override this get zero; XlmWallet returns one.
        return 0.toBigDecimal()
    }

    val address: String get() {
        return wallet?.address ?: ""
    }

    val privateKey: String get() {
        return wallet?.getPrivateKeyPlain() ?: ""
    }

    fun isValidAddress(address: String): Boolean {
        // Blank input is rejected here, so the channel never sees an empty or whitespace-only
        // string.
        if (address.isBlank()) return false
        return channel.verifyAddress(address)
    }

    fun isValidPrivateKey(privateKey: String): Boolean {
        if (privateKey.isBlank()) return false
        return channel.verifyPrivateKey(privateKey)
    }

    val wallets: List<WalletInfo> get() {
        // Unlike wallet, which yields one match or null, this returns every stored record for the
        // network.
        return WalletInfo.getByNetwork(network.name)
    }

    fun showCreateWallet(fragmentManager: FragmentManager, callback: ((Boolean) -> Unit)? = null) {
        // The stored seed decides the flow: without one, the dialog offers creation and sends the
        // user to SeedWordActivity; with one, it offers enabling and imports the existing phrase.
        val seedInfo = SeedInfo.findFirst()

        val network = this.network
        val coinName = network.getDisplayName()
        var walletTitle = AppContextHolder.currentContext
                .getString(if (seedInfo == null) R.string.txt_create_wallet_title_xzc else R.string.txt_enable_wallet_title_xzc)
        // the title resources name Zcoin; show the current network instead
        walletTitle = walletTitle.replace("Zcoin", coinName)
        val yesText = if (seedInfo == null) R.string.txt_create_wallet else R.string.txt_enable_wallet

        // The cast throws ClassCastException if the current context is not an AppCompatActivity;
        // this activity also hosts PinDialog and the screens started below.
        val ctx = AppContextHolder.currentContext as AppCompatActivity
        // Dismissing the dialog without a button reports false; each button handler clears that
        // listener first, so a deliberate choice does not also report false.
        AlertDialogFragment.Builder(fragmentManager)
                .setType(DialogType.WARNING)
                .setTitle(walletTitle)
                .setMessage(AppContextHolder.context.getString(R.string.txt_suggest_enable_wallet))
                .setOnDismissListener { callback?.invoke(false)}
                .addButton(AppContextHolder.context.getString(yesText)) { dialog ->
                    dialog.setDismissListener(null)

                    // create wallet via seed info
                    val pin = seedInfo?.seedWord?.let { CipherHelper.decrypt(it) }
                    // Also taken when a seed record exists but its seedWord is null; the callback
                    // is not invoked on this path.
                    if (pin == null) {
                        // recover or create seed words
                        SeedWordActivity.start(ctx, network)
                        return@addButton
                    }

                    // import the mnemonic after pin confirmation
                    PinDialog.show(ctx) { correctPin ->
                        if (!correctPin) {
                            // A wrong PIN ends the flow with false and never imports.
                            callback?.invoke(false)
                            return@show
                        }

                        // The decrypted phrase is lowercased before derivation; the Result reports
                        // false on failure, and on success the wallet is persisted.
                        importMnemonic(pin.lowercase()).subscribeIoMainResult {
                            if (it.exceptionOrNull() != null) {
                                callback?.invoke(false)
                            }
                            it.onSuccess { wallet ->
                                wallet.persist()
                                val message = ctx.getString(R.string.wallet_create_success)
                                showMessageDialog(message, ctx.supportFragmentManager, DialogType.SUCCESS) {
                                    // The created event and the true callback fire only after the
                                    // success dialog's own callback runs.
                                    AppEventHub.getWalletCreated().value = true
                                    callback?.invoke(true)
                                }
                            }
                        }
                    }
                }
                .addButton(AppContextHolder.context.getString(R.string.txt_recover_wallet)) { dialog ->
                    dialog.setDismissListener(null)
                    // Hands off to the recovery screen; the callback is not invoked on this path.
                    RecoverWalletActivity.start(ctx, network)
                }.build()
    }

    /**
     * Channel calls run before Single.just, so a channel exception is thrown from this call rather
     * than emitted by the Single; the mnemonic field stays empty.
     */
    fun importPrivateKey(privateKey: String): Single<WalletInfo> {
        val publicKey = channel.getPublicKey(privateKey)
        val address = channel.privateToAddress(privateKey)
        val wallet = WalletInfo("", privateKey, publicKey, address, network.name)
        return Single.just(wallet)
    }

    fun importMnemonic(mnemonic: String): Single<WalletInfo> {
        // Private key comes from the phrase, then address and public key from that key; the phrase
        // is kept in the record.
        val privateKey = channel.deriveFromMnemonic(mnemonic)
        val address = channel.privateToAddress(privateKey)
        val publicKey = channel.getPublicKey(privateKey)
        val wallet = WalletInfo(mnemonic, privateKey, publicKey, address, network.name)
        return Single.just(wallet)
    }

    fun importAddress(address: String): Single<WalletInfo> {
        // The record holds only the address; mnemonic, private key and public key are empty
        // strings.
        val wallet = WalletInfo("", "", "", address, network.name)
        return Single.just(wallet)
    }

    companion object ChainRegistry {
        /**
         * Every CoinType constant, in declaration order.
         */
        fun getAllNetworks(): List<CoinType> = CoinType.values().toList()

        fun findWalletFor(chain: String): TokenWalletApi? {
            // Null for a name matching no CoinType, unlike walletFor.
            return getAllNetworks().find { it.name == chain }?.getNetworkParams()
        }

        fun walletFor(chain: String): TokenWalletApi {
            // Enum valueOf throws IllegalArgumentException for a name matching no CoinType.
            return CoinType.valueOf(chain).getNetworkParams()
        }

        fun hasWallets(): Boolean {
            // True when WalletInfo.findAllForProfile returns any record.
            return WalletInfo.findAllForProfile().isNotEmpty()
        }

        // unknown chains are not validated
        fun isAddressValidOn(chain: String, addressToCheck: String): Boolean {
            return findWalletFor(chain)?.isValidAddress(addressToCheck) ?: true
        }
    }
}

// An extension, not an interface member: the Java wallets implement every member of the
// interface and none of them has signMessage.
fun NetworkWallet.signMessage(message: String): String {
    // Signs the message's UTF-8 bytes with this wallet's private key, which is an empty string
    // when no record exists, and hex-encodes the result.
    val signedBytes = keyService.signBytes(privateKey, message.toByteArray(), null)
    return HexEncoder.encode(signedBytes)
}
