/*
 * Holds the state for the DrareRa screens: a hard-coded list of three fiat currencies, currencies
 * loaded from DrareRaService, cards, countries, quotes and transactions, each published through
 * its own MutableLiveData. Service calls show and hide loading around the request and write their
 * results into these fields. Selection is kept as an index into the loaded currencies plus a
 * selected card, and a transaction needs a quote, a selected currency and a selected card before
 * it can be created. The default fiat currency is stored as a code string in AppPreferences, and
 * onError turns HTTP error bodies into a single message.
 */
package app.drarera

import androidx.lifecycle.MutableLiveData
import app.extensions.getJsonElementOrNull
import app.payment.Country
import app.payment.PaymentCard
import app.payment.Profile
import app.payment.Quote
import app.settings.AppPreferences
import com.fenbefen.wallet.base.BaseViewModel
import com.fenbefen.wallet.model.drarera.Currency
import com.fenbefen.wallet.model.drarera.Transaction
import drarera.DrareRaService
import org.json.JSONObject
import retrofit2.HttpException
import java.math.BigDecimal

class DrareRaViewModel : BaseViewModel() {

    var userInfo: Profile? = null
    val userDetails get() = userInfo

    private val _currencies = MutableLiveData<List<Currency>>()
    val currenciesLiveData get() = _currencies

    /**
     * A value of -1 means nothing is selected. hasSelectedCurrency only checks that the index is
     * non-negative, while selectedCurrency also needs it to fall inside the loaded list.
     */
    private val _selectedIndex = MutableLiveData(-1)
    val selectedIndexLiveData get() = _selectedIndex

    private val _quote = MutableLiveData<Quote>()
    val quoteLiveData get() = _quote

    private val _selectedCard = MutableLiveData<PaymentCard>(null)
    val selectedCardLiveData get() = _selectedCard

    private val _transactions = MutableLiveData<List<Transaction>>()
    val transactionsLiveData get() = _transactions

    private var _paymentMethods = MutableLiveData<List<Country>>()
    val paymentMethodsLiveData get() = _paymentMethods

    private val _cards = MutableLiveData<List<PaymentCard>>()
    val cardsLiveData get() = _cards

    private val _transaction = MutableLiveData<Transaction>()
    val transactionLiveData get() = _transaction

    private val _error = MutableLiveData<String>()
    val errorLiveData get() = _error

    private val _personalInfoResult = MutableLiveData<Boolean>()
    val personalInfoResult get() = _personalInfoResult

    /**
     * This is the backing list for _cards; it is changed in place and then set again on _cards,
     * and getCards returns this same list.
     */
    private val _cardList: MutableList<PaymentCard> = ArrayList()

    /**
     * The order matters: defaultCurrency and setDefaultCurrency map eur, gbp and usd to indices 0,
     * 1 and 2, so reordering this list would break both.
     */
    private val fiatCurrencies = listOf(
        Currency().apply {
            this.id = "71435a8d-211c-4664-a59e-2a5361a6c5a7"
            this.name = "Euro"
            this.code = "eur"
            this.precision = 2
        },
        Currency().apply {
            this.id = "6f424585-8936-4eb1-b01e-443fb306d1f5"
            this.name = "Pound Sterling"
            this.code = "gbp"
            this.precision = 2
        },
        Currency().apply {
            this.id = "edd81f1f-f735-4692-b410-6def107f17d2"
            this.name = "US Dollar"
            this.code = "usd"
            this.precision = 2
        }
    )

    private var walletAddress = ""
    private var enabled = true

    private var walletAddressTag = ""

    /**
     * Replaces the whole card list with the result. A null result leaves the old list and LiveData
     * unchanged, but loading is hidden either way.
     */
    fun loadCards() {
        showLoading()
        DrareRaService.getCards().execute { it, _ ->
            hideLoading()
            it?.let {
                _cardList.clear()
                _cardList.addAll(it)
                _cards.value = _cardList
            }
        }
    }

    /**
     * Publishes only when the callback's second argument is null and its first is non-null. Each
     * country's states are first narrowed to the available ones, on the country object itself, and
     * then only supported countries are posted.
     */
    fun loadPaymentMethods(){
        DrareRaService.getCountries().let {
            it.executeAndReportError { t, u ->
                if (u == null && t != null) {
                    t.forEach { country ->
                        val states = country.states

                        if (states != null)
                            country.states = states.filter { state -> state.isAvailable }

                    }
                    _paymentMethods.value = t.filter { it.isSupported }
                }
            }
        }
    }

    /**
     * Returns silently, without showing loading, if no quote, selected currency or selected card
     * id is present. The amount sent is the quote's baseCurrencyAmount, paired with the current
     * default fiat code.
     */
    fun createTransaction() {
        val quote = _quote.value ?: return
        val currency = this.selectedCurrency() ?: return
        val cardId = _selectedCard.value?.id ?: return
        showLoading()

        DrareRaService.createTransaction(
                defaultCurrency.code.toLowerCase(),
                quote.baseCurrencyAmount,
                walletAddress,
                currency.code.toLowerCase(),
                cardId
            )
        .executeAndReportError { trx, err ->
            hideLoading()
            if (trx != null) {
                _transaction.value = trx
            }
        }
    }

    /**
     * Rates are written onto the selected Currency object itself, so the old list sees them too. A
     * new list copy is posted so observers still receive a fresh value. If the currency is no
     * longer in the loaded list, indexOf gives -1 and nothing is posted.
     */
    fun refreshRate() {
        val currency = this.selectedCurrency() ?: return
        DrareRaService.getPrice(currency.code.toLowerCase()).execute { t, err ->
            if (t != null) {
                val currencies = _currencies.value?.toMutableList() ?: return@execute
                val index = currencies.indexOf(currency)
                if (index > -1 && index < currencies.size) {
                    currency.usdRate = t.usd
                    currency.eurRate = t.eur
                    currency.gbpRate = t.gbp
                    currencies[index] = currency
                    _currencies.value = currencies
                }
            }
        }
    }

    /**
     * _quote is set to the callback's first argument even when it is null, and a null quote makes
     * createTransaction return early until a new quote arrives.
     */
    fun fetchQuote(baseCurrencyAmount: BigDecimal) {
        val currencyCode = this.selectedCurrency()?.code?.toLowerCase() ?: return
        DrareRaService.getQuote(
                currencyCode,
                baseCurrencyAmount,
                defaultCurrency.code.toLowerCase()
            )
        .executeAndReportError { t, err ->
            _quote.value = t
        }
    }

    /**
     * Removes the card returned by the service, not the argument, by equality. If that card was
     * the selected one, the selection is cleared.
     */
    fun deleteCard(card: PaymentCard) {
        showLoading()
        DrareRaService.deleteCard(card).executeAndReportError { it, _ ->
            hideLoading()
            if (it != null) {
                _cardList.remove(it)
                _cards.value = _cardList
                val selectedCard = _selectedCard.value
                if (selectedCard == it) {
                    _selectedCard.value = null
                }
            }
        }
    }

    /**
     * Keeps only transactions whose currencyId matches a loaded currency, so loadCurrencies must
     * have finished first. With no currencies loaded, every transaction is dropped and an empty
     * list is posted. A null result also posts an empty list.
     */
    fun loadTransactions() {
        DrareRaService.getTransactions().execute { transactions, _ ->
            _transactions.value = transactions?.filter { findLoadedCurrencyById(it.currencyId) != null } ?: listOf()
        }
    }

    /**
     * Works as a cache: it fetches only while the list is null or empty, so an empty result will
     * be fetched again on the next call.
     */
    fun loadCurrencies() {
        if (!_currencies.value.isNullOrEmpty())
            return

        showLoading()
        DrareRaService.currencies.executeAndReportError { t, _ ->
            hideLoading()
            _currencies.value = t ?: listOf()
        }
    }

    /**
     * Any non-HTTP error is rethrown inside the try, caught, and passed on unchanged, as is any
     * JSON parse failure. For a body like {"errors":[{"constraints":{"isEmail":"bad email"}}]},
     * the message becomes "bad email". Without constraints, the top-level "message" is used. An
     * empty constraints object makes keys().next() throw, which also ends in the raw error.
     */
    override fun onError(error: Throwable) {
        try {
            val be = error as? HttpException ?: throw error

            val path = be.response()?.raw()?.request()?.url()?.uri()?.path ?: ""
            val jsonErrorBody = be.response()?.errorBody()?.let { JSONObject(it.string()) } ?: JSONObject()
            val optJSONArray = jsonErrorBody.optJSONArray("errors")
            val firstErr = if (optJSONArray != null && optJSONArray.length() > 0) {
                optJSONArray.getJSONObject(0)
            } else {
                null
            }
            // The message of the first violated constraint, possibly nested under "children"
            val constraints = firstErr?.optJSONObject("constraints") ?: firstErr?.optJSONArray(
                "children"
            )?.getJSONObject(0)?.optJSONObject("constraints")
            val key: String? = constraints?.keys()?.next()
            val finalMessage = constraints?.optString(key)

            val message = finalMessage ?: jsonErrorBody.optString("message")
            // A 401 from a path outside v3/tokens and v3/cards goes to _error; every other HTTP
            // error goes to the base error LiveData.
            if (be.code() == 401 && !path.contains("v3/tokens") && !path.contains("v3/cards")) {
                _error.value = message
            } else {
                getError().value = Throwable(message)
            }
        } catch (e: Exception) {
            getError().value = error
        }
    }

    /**
     * Returns the fixed fiat list, not the loaded currencies; CurrencyAdapter draws its rows from
     * this list.
     */
    fun getCurrencies() = fiatCurrencies
    fun getWalletAddress() = walletAddress
    fun getCards() = _cardList
    fun isEnabled() = enabled

    /**
     * Searches only the fiat list; findLoadedCurrencyById searches the loaded currencies instead.
     */
    fun getCurrencyById(id: String) = fiatCurrencies.firstOrNull {
        it.id == id
    }

    /**
     * Reads the preference on every access. A missing or unknown stored value falls back to the US
     * Dollar entry.
     */
    val defaultCurrency: Currency
        get() {
            return when (AppPreferences.getString2("moon_pay_default_currency", "usd")) {
                "eur" -> fiatCurrencies[0]
                "gbp" -> fiatCurrencies[1]
                else -> fiatCurrencies[2]
            }
        }

    fun selectedCurrency(): Currency? {
        return _currencies.value?.getOrNull(_selectedIndex.value ?: -1)
    }

    fun getWalletAddressTag() = walletAddressTag

    fun findLoadedCurrencyById(id: String) = _currencies.value?.firstOrNull {
        it.id == id
    }

    /**
     * Returns false when no currency is selected and accepts any address when the regex is blank.
     * Regex.matches needs the whole string to match, so with "[0-9]+" the address "12a" fails.
     */
    fun isValidAddress(address: String): Boolean {
        val currency = this.selectedCurrency() ?: return false
        val addressRegex = currency.addressRegex
        if (addressRegex.isBlank()) {
            return true
        }

        val regex = Regex(currency.addressRegex)
        return regex.matches(address)
    }

    /**
     * The profile counts as incomplete when it is absent or when its first name, last name or
     * address country is null or empty.
     */
    fun isUserInfoIncomplete(): Boolean {
        val details = userInfo ?: return true
        val firstName = details.firstName
        val lastName = details.lastName
        val address = details.address?.country

        return firstName.isNullOrEmpty() || lastName.isNullOrEmpty() || address.isNullOrEmpty()
    }

    fun hasSelectedCurrency(): Boolean {
        return (_selectedIndex.value ?: -1) > -1
    }

    /**
     * An empty tag is always accepted, and currencies without tag support accept any tag.
     * Otherwise the whole tag must match addressTagRegex.
     */
    fun isValidTag(tag: String): Boolean {
        val currency = this.selectedCurrency() ?: return false
        if (currency.isSupportsAddressTag) {
            val tagRegex = currency.addressTagRegex
            if (tagRegex.isNullOrBlank() || tag.isEmpty())
                return true
            val regex = Regex(tagRegex)
            return regex.matches(tag)
        } else {
            return true
        }
    }

    fun setWalletAddress(s: String) {
        this.walletAddress = s
    }

    fun setEnabled(isEnabled: Boolean) {
        this.enabled = isEnabled
    }

    /**
     * Any index other than 0 or 1 stores "usd".
     */
    fun setDefaultCurrency(index: Int) {
        val id = when (index) {
            0 -> "eur"
            1 -> "gbp"
            2 -> "usd"
            else -> "usd"
        }
        AppPreferences.putString2("moon_pay_default_currency", id)
    }

    fun setWalletAddressTag(s: String) {
        this.walletAddressTag = s
    }

    fun submitPersonalInfo(
        firstName: String,
        lastName: String,
        phoneNumber: String,
        dateOfBirth: String,
        street: String,
        town: String,
        postCode: String,
        country: String,
        state: String?
    ) {
        showLoading()
        DrareRaService.updateProfile(
                firstName,
                lastName,
                phoneNumber,
                dateOfBirth,
                street,
                town,
                postCode,
                country,
                state
            )
        .executeAndReportError { t, _ ->
            hideLoading()
            if (t != null) {
                // The result is true only when the response has no "error" element. A null
                // response posts nothing.
                _personalInfoResult.value = t.getJsonElementOrNull("error") == null
            }
        }
    }
}
