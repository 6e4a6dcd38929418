/*
 * Holds the state of a transfer form: the chosen token, its base token, the amount, the recipient
 * and the fee. It works out the largest amount that can be sent, checks the address and the
 * balance, and looks up contact-book entries for the MCASH chain. selectToken must run before
 * anything reads baseToken, because baseToken is lateinit. updateMaxAmount does nothing until
 * feeReady is true. Balances and fees are compared in the token's smallest unit, with convertToWei
 * scaling entered amounts.
 */
package app.transfer

import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.config.CoinType
import app.contactbook.ContactBookRepository
import app.extensions.formatWithUnit
import app.extensions.toBigDecimalOrZero
import app.midas.api.subscribeIoMainResult
import app.wallet.McashWallet
import app.wallet.NetworkWallet
import app.wallet.TronWallet
import com.fenbefen.wallet.model.crypto.Token
import wallet.model.WalletContact
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext

class TransferViewModel : ViewModel() {
    val contacts = MutableLiveData<List<WalletContact>>()
    val amount = ObservableField("0")
    val address = ObservableField("")
    val loading = MutableLiveData<Boolean>()
    /**
     * Maps an address to a remark; both selectedAddress and addressLabel read it.
     */
    val addressNames = HashMap<String, String>()
    /**
     * While this is false, updateMaxAmount leaves the amount untouched.
     */
    val feeReady = ObservableBoolean(false)

    private var mToken: Token = Token()
    lateinit var baseToken: Token

    /**
     * Set only by updateFee and compared against raw balances, so it must already be in the
     * token's smallest unit.
     */
    private var iFee = BigDecimal.ZERO
    var gasPrice: String = "100"
    var gasLimit: String = "500"
    var priorityFee: String = "0"
    var fastFee: String = "0"
    /** NFT transfers carry no memo. */
    var memo: String = ""
        get() = field.takeUnless { mToken.isNft } ?: ""

    fun selectToken(token: Token) {
        mToken = token
        // A chain token becomes its own base. For any other token the base is resolved only the
        // first time, so later token changes keep the earlier base. OMNI resolves to BTC, a null
        // chain falls back to BTC, and an unknown code throws through !!.
        if (token.isChain) {
            baseToken = mToken
        } else if (!::baseToken.isInitialized) {
            baseToken = Token.findByCode(
                when {
                    mToken.chain == "OMNI" -> "BTC"
                    else -> mToken.chain
                } ?: "BTC",
            )!!
        }
    }

    fun updateFee(fee: BigDecimal) {
        iFee = fee
        updateMaxAmount(fee)
    }

    fun updateMaxAmount(fee: BigDecimal) {
        if (!feeReady.get()) {
            return
        }
        // MCASH and TRX fill in the whole account balance with no fee deducted. The value is
        // formatted to 8 decimals and commas are removed so the field stays parseable.
        if (mToken.code == "MCASH") {
            val account = (McashWallet.account.value?.getBalance() ?: 0L).toBigInteger()
            var amount = BigDecimal(account, mToken.decimals, MathContext.UNLIMITED).formatWithUnit(decimals = 8)
            amount = amount.replace(",", "")
            this@TransferViewModel.amount.set(amount)
            return
        } else if (mToken.code == "TRX") {
            val account = (TronWallet.account.value?.getBalance() ?: 0L).toBigInteger()
            var amount = BigDecimal(account, mToken.decimals, MathContext.UNLIMITED).formatWithUnit(decimals = 8)
            amount = amount.replace(",", "")
            this@TransferViewModel.amount.set(amount)
            return
        }

        // Native-chain tokens other than NEO and OMNI have the passed fee subtracted.
        var balance = if (mToken.isChain && mToken.chain != CoinType.NEO.name && mToken.chain != CoinType.OMNI.name) {
            BigDecimal(mToken.balance).subtract(fee)
        } else {
            BigDecimal(mToken.balance)
        }

        // Every chain token also loses one network decimal unit. With balance "1000", fee 10,
        // decimals 2 and a unit of 0.01, this gives 1000 - 10 - 1 = 989, which shows as "9.89".
        if (mToken.isChain) {
            val fee = NetworkWallet.walletFor(mToken.chain).getDecimalUnit()
                .scaleByPowerOfTen(mToken.decimals)
            balance = balance.subtract(fee)
        }

        // A negative result is clamped to zero, which shows as "0".
        if (balance < BigDecimal.ZERO) {
            balance = BigDecimal.ZERO
        }
        val amount = balance.scaleByPowerOfTen(-mToken.decimals).stripTrailingZeros().toPlainString()
        // The field is set only when the value changes, so observers are not notified again for
        // the same amount.
        if (amount != this.amount.get()) {
            this.amount.set(amount)
        }
    }

    val fee: BigDecimal get() {
        return iFee
    }

    val selectedAddress: String get() {
        // Gives the remark stored for the typed text when there is one, and the raw text
        // otherwise.
        val addr = address.get() ?: return ""
        val remark = addressNames[addr]
        return if (!remark.isNullOrEmpty()) {
            remark
        } else {
            addr
        }
    }

    val addressLabel: String get() {
        var address = address.get() ?: return ""
        val name = addressNames[address]
        if (!name.isNullOrEmpty()) {
            // For example "addr1 (home)".
            address = "$address (${addressNames[address]})"
        }
        return address
    }

    val token: Token get() {
        return mToken
    }

    /** In wei unit. */
    val amountWei: BigInteger get() {
        // Throws if the amount field is null.
        return mToken.convertToWei(this.amount.get()!!).toBigInteger()
    }

    fun isValidAddress(address: String? = null): Boolean {
        // With no argument, the check uses selectedAddress, which may be a remark instead of an
        // address; empty input is always invalid.
        val target = address ?: selectedAddress
        if (target.isEmpty()) {
            return false
        }
        return NetworkWallet.isAddressValidOn(mToken.chain, target)
    }

    fun exceedsBalance(amount: String? = null): Boolean {
        // An explicit amount that does not parse falls back to the field; an unparseable field
        // counts as zero.
        val scaledSend = amount?.toBigDecimalOrNull()
            ?: this.amount.get()!!.toBigDecimalOrZero()

        // MCASH is checked against the wallet account balance. Other tokens use their balance,
        // minus one network decimal unit for chain tokens.
        val availableBalance = if (mToken.code == "MCASH") {
            val account = (McashWallet.account.value?.getBalance() ?: 0L).toBigInteger()
            BigDecimal(account)
        } else {
            val fee = NetworkWallet.walletFor(mToken.chain).getDecimalUnit()
                .takeIf { mToken.isChain }
                ?: BigDecimal.ZERO
            val balance = BigDecimal(mToken.balance)
            balance.subtract(mToken.convertToWei(fee))
        }
        return availableBalance < mToken.convertToWei(scaledSend)
    }

    val isBalanceInsufficient: Boolean get() {
        // A native coin needs its balance minus one unit to cover both the fee and the amount. Any
        // other token only needs the base token's balance to cover the fee.
        if (mToken.chain == mToken.code) {
            val fee = NetworkWallet.walletFor(mToken.chain).getDecimalUnit()
                .takeIf { mToken.isChain }
                ?: BigDecimal.ZERO
            val baseBalance = BigDecimal(mToken.balance).subtract(mToken.convertToWei(fee))
            val amount = this.iFee.add(mToken.convertToWei(amount.get()!!))
            if (baseBalance < amount) {
                return true
            }
        } else if (BigDecimal(baseToken.balance) < this.iFee) {
            return true
        }
        return false
    }

    fun loadContacts() {
        // A lookup runs only on MCASH, for non-blank input that is not already a valid address.
        if (mToken.chain != CoinType.MCASH.name) {
            return
        }
        val input = this.address.get()
        if (input.isNullOrBlank()) {
            return
        }
        val name = selectedAddress
        if (isValidAddress(name)) {
            return
        }

        val fromAddress = NetworkWallet.walletFor(mToken.chain).address
        // Loading is cleared on both success and failure. Contacts are replaced only on success,
        // using the first emission.
        loading.value = true
        ContactBookRepository.fetchContactBook(fromAddress, input).firstOrError().subscribeIoMainResult { result ->
            if (result.isSuccess) {
                contacts.value = result.getOrNull()!!.toList()
            }
            loading.value = false
        }
    }

    fun favoriteContact(contact: WalletContact) {
        val fromAddress = NetworkWallet.walletFor(mToken.chain).address
        // The contact's isFriend flag is sent as isFavourite, so friends are sent as level 0.
        ContactBookRepository.favoriteContact(fromAddress, contact.address, contact.isFriend)
            .firstOrError()
            .subscribeIoMainResult { result ->
                if (result.isSuccess) {
                    // Success reloads contacts for the text currently in the address field, under
                    // the same conditions as any other lookup.
                    loadContacts()
                }
            }
    }
}
