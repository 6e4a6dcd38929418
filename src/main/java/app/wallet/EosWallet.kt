/*
 * Runs the inherited EOS key and mnemonic imports through one helper, which replaces each wallet's
 * address with its on-chain account name before emitting it. The helper copies the derived address
 * into publicKey, looks up the account name with the plain private key, and emits the wallet from
 * inside that lookup's callback.
 */
package app.wallet

import app.bnb.api.EosApi
import app.config.CoinType
import com.fenbefen.wallet.model.WalletInfo
import io.reactivex.Single

object EosWallet : TokenWalletApi {

    override val network: CoinType get() = CoinType.EOS

    override fun importPrivateKey(privateKey: String): Single<WalletInfo> {
        return withAccountName(super.importPrivateKey(privateKey))
    }

    override fun importMnemonic(mnemonic: String): Single<WalletInfo> {
        return withAccountName(super.importMnemonic(mnemonic))
    }

    // Keeps the derived address as public key and uses the account name as address when one exists.
    private fun withAccountName(walletRx: Single<WalletInfo>): Single<WalletInfo> {
        return Single.create { emit ->
            walletRx.subscribe({ wallet ->
                wallet.publicKey = wallet.address
                val privateKeyPlain = wallet.getPrivateKeyPlain() ?: return@subscribe
                EosApi(privateKeyPlain).getAccountName { account, _ ->
                    account?.let { wallet.address = it }
                    emit.onSuccess(wallet)
                }
            }, { emit.onError(it) })
        }
    }

}
