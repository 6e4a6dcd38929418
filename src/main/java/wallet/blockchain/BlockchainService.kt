/*
 * Fetches token balances and transaction histories for wallets on many chains, turning one
 * coroutine call per chain into RxJava streams. observeBalances and observeTransactions each first
 * build a list of chains and their wallets from NetworkWallet. Inside Single.create they merge one
 * rxSingle per non-empty chain, run the work on io threads, collect the items into a list and emit
 * that list once the stream ends. Each call disposes the previous subscription of its own kind
 * before starting. Saved balances then go through doAfterFetchBalance for storage, Nano
 * pending-block receipt and tracking, while per-address network failures are absorbed rather than
 * failing a chain.
 */
package wallet.blockchain

import app.config.CoinType
import app.extensions.*
import app.settings.ConfigKey
import app.setup.AppContextHolder.getCurrentActivity
import app.wallet.*
import chain.nano.NanoChannel
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.model.crypto.Token
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.mergeDelayError
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import badges.TrackingEvent

object BlockchainService {

    /**
     * Kept so the next observeBalances call can cancel the balance fetch still in flight before it
     * starts its own.
     */
    private var balanceDisposable: Disposable? = null

    private var transactionDisposable: Disposable? = null

    private fun doAfterFetchBalance(tokens: List<Token>, isFetchAll: Boolean) {
        // Returning on an empty list also keeps the reduce below from throwing, since reduce has
        // no start value.
        if(tokens.isEmpty()) return
        executeInTransaction {
            tokens.forEach {
                // Each fetched token takes its priority and description from the stored token with
                // the same code; a token with no stored match keeps the values it was fetched
                // with.
                val tk = Token.findByCode(it.code)?: return@forEach
                it.priority = tk.priority
                it.description = tk.description
            }
            insertOrUpdate(tokens)
        }

        // Receive pending Nano blocks when a Nano balance is present
        if(tokens.firstOrNull{ it.chain == CoinType.NANO.name && it.balanceBase > BigDecimal.ZERO } != null) {
            // The Nano receive runs in a new main scope and is not awaited, so storing and
            // tracking go on without waiting for it.
            MainScope().launch {
                (NanoWallet.INSTANCE.channel as NanoChannel).receivePendingBlock(NanoWallet.INSTANCE.privateKey).apply {
                    println(this)
                }
            }
        }

        // True when observeBalances was given no chains and so queried every CoinType.
        if(isFetchAll) {
            TrackingEvent.STORE.sendEvent(JSONObject().put("tokencodes", tokens.joinToString(",", transform = { "${it.chain}:${it.symbol}" }) ))
            // Adds up the USD value of the stored tokens; for example, 10 and 2.5 give 12.5.
            var totalAmount = tokens.map { it.balanceByUSD }.reduce { acc, bigDecimal -> acc.add(bigDecimal) }
            TrackingEvent.POSITIVE.sendEvent(JSONObject().put("amount", totalAmount) )
        }

    }

    /**
     * For a delisted chain no network call is made: the stored token for the chain code is marked
     * isSyncFail and returned on its own. Otherwise each wallet is queried, and an address that
     * fails adds the network's stored token marked isSyncFail.
     */
    private suspend fun getBalance(chain: String, wallets: List<WalletInfo>): List<Token> {
        val networkWallet = NetworkWallet.findWalletFor(chain)?: return listOf()

        val tokens = mutableListOf<Token>()
        if (ConfigKey.coin_delist.stringList.contains(chain)) {
            Token.findByCode(chain)?.copyFromRealmOrSelf()?.apply {
                isSyncFail = true
                tokens.add(this)
            }

            return tokens
        }

        wallets.forEach { wallet ->
            try {
                val results = networkWallet.channel.getBalances(wallet.address)
                val walletTokens = results.map {
                    it.toWalletToken().apply {
                        // An empty string marks a token from an own wallet; later filters rely on
                        // isWatchAddress to tell the two apart.
                        watchAddress = if(wallet.isWatchOnly()) wallet.address else ""
                    }
                }
                tokens += walletTokens
            } catch (e: Exception) {
                println(networkWallet.network.name)
                e.printStackTrace()
                Token.findByCode(networkWallet.network.name)?.copyFromRealmOrSelf()?.apply {
                    isSyncFail = true
                    tokens.add(this)
                }
            }
        }

        // Tokens issued on this chain
        val chainTokens = Token.findAll().filter { it.chain == chain }
        if (chainTokens.isEmpty()) return tokens
        // A failed token-balance fetch is dropped, so the native balances already collected are
        // still returned.
        runCatching { tokens.addAll(getTokenBalance(chainTokens)) }
        return tokens
    }

    private fun emitBalances(
        addressMap: List<Pair<String, List<WalletInfo>>>,
        listChain: Array<String>,
        emitter: SingleEmitter<List<Token>>
        ) {
        // Copy-on-write, as a cancel reads it on the caller's thread while the stream adds to it.
        val tokens = CopyOnWriteArrayList<Token>()
        // Tokens from watch addresses are emitted only when their balance is above zero; all other
        // tokens are always emitted.
        fun emitted() = tokens.filter { !it.isWatchAddress || it.balanceBase > BigDecimal.ZERO }
        balanceDisposable = addressMap
            .filter { it.second.isNotEmpty() }
            .map { chain ->
                rxSingle(GlobalScope) {
                    getBalance(chain.first, chain.second)
                }.toFlowable()
            }.mergeDelayError()
            .parallel()
            .runOn(Schedulers.io())
            .sequential()
            .doAfterTerminate {
                // Runs after completion or error, so partial results still reach the subscriber.
                // Only tokens that synced and are not from watch addresses are stored and tracked.
                doAfterFetchBalance(tokens.filter { !it.isSyncFail && !it.isWatchAddress }, listChain.isEmpty())
                emitter.onSuccess(emitted())
            }
            // A fetch that a newer one cancels still answers its subscriber, with the tokens it
            // collected, as after an error.
            .doOnCancel { emitter.onSuccess(emitted()) }
            .subscribe({ token ->
                tokens += token
            }, {
                // With some tokens already collected, the error is only shown on the current
                // activity, and the partial list is emitted after termination. With none, the
                // Single fails.
                if (tokens.isNotEmpty()) {
                    getCurrentActivity()?.apply {

                        it.showError(
                            supportFragmentManager
                        )
                    }
                } else {
                    emitter.onError(it)
                }
            })
    }

    /**
     * An empty listChain means every CoinType. Unless isWatchWallet is set, watch-only wallets are
     * left out. Wallets are looked up when this method is called, not when the Single is
     * subscribed.
     */
    fun observeBalances(listChain: Array<String>, isWatchWallet: Boolean = false): Single<List<Token>> {
        this.balanceDisposable?.dispose()
        val chains = listChain.isEmpty().let {
            if (it) {
                CoinType.values().map { it.name }
            } else {
                listChain.map { it }
            }
        }

        val addressMap = chains.map { chain ->
            val wallets = NetworkWallet.findWalletFor(chain)?.wallets?.filter {
                isWatchWallet || !it.isWatchOnly()
            }?.map {
                it.copyFromRealmOrSelf()
            } ?: listOf()
            chain to wallets
        }

        return Single.create { emitter ->
            emitBalances(addressMap, listChain, emitter)
        }
    }

    @Throws(Exception::class)
    suspend fun getTokenBalance(list: List<Token>): List<Token> = list.first().walletForToken().let {
        val address = it.wallet?.address ?: return list

        it.channel.refreshTokens(address, list.map { it.toMidasToken() }).map {
                it.toWalletToken().apply {
                    priority = 1_000_000_000
                }
        }
    }


    /**
     * A null token queries all chains for every token; limit and offset are handed to each channel
     * as paging values.
     */
    fun observeTransactions(token: Token?, limit: Int, offset: Int): Single<List<Transaction>> {
        transactionDisposable?.dispose()

        val chains = token?.chain?.let {
            listOf(it)
        }?: CoinType.values().map {
            it.name
        }
        val addressMap = chains.map { chain ->
            val wallets = NetworkWallet.findWalletFor(chain)?.wallets?.filter { walletInfo ->
                !(token != null && token.watchAddress != walletInfo.address && (token.isWatchAddress || walletInfo.isWatchOnly()))
            }?.map { it.copyFromRealmOrSelf() } ?: listOf()
            chain to wallets.map { walletInfo ->
                walletInfo.address
            }
        }

        return Single.create { emitter ->
            val txs = mutableListOf<Transaction>()
            transactionDisposable = addressMap
                .filter { it.second.isNotEmpty() }
                .map { chain ->
                    rxSingle(GlobalScope) {
                        getTransactions(chain.first, chain.second, token, limit, offset)
                    }.toFlowable()
                }.mergeDelayError()
                .parallel()
                .runOn(Schedulers.io())
                .sequential()
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate {
                    // Local transactions are merged only for the first page. Each one is compared
                    // with the first fetched transaction of the same token. If the fetched one has
                    // time 100, a stored one with time 90 is deleted and one with time 120 is
                    // added as outgoing. With no fetched match it is compared against 0. A
                    // duplicate, or one whose comparison throws, is deleted.
                    if(offset == 0) {
                        // Merge locally stored transactions that are not older than the remote ones
                        Transaction.findByToken(token).forEach { pendingTx ->
                            val isOld = try {
                                txs.firstOrNull { tx -> tx.token == pendingTx.token }.let {  preTx ->
                                    pendingTx.time < (preTx?.time?:0)
                                }
                            } catch (e: Throwable) {
                                true
                            }
                            if(!txs.contains(pendingTx) && !isOld) {
                                txs.add(pendingTx.copyFromRealmOrSelf().apply {
                                    direction = midas.base.model.Transaction.TransactionDirection.OUT
                                })
                            } else {
                                pendingTx.deleteFromRealmSafely()
                            }
                        }
                    }

                    // The result is narrowed to the requested token's symbol and sorted newest
                    // first.
                    emitter.onSuccess(txs.filter {
                        (token == null || it.token.symbol == token.symbol)
                    }.sortedByDescending {
                        it.time
                    })
                }
                .subscribe({ tx ->
                    txs += tx
                }, {
                    // An error after some transactions have arrived is ignored; termination still
                    // emits what was collected.
                    if (txs.size <= 0) {
                        emitter.onError(it)
                    }
                })
        }
    }

    private suspend fun getTransactions(
        chain: String,
        addresses: List<String>,
        token: Token?,
        limit: Int,
        offset: Int
    ): List<Transaction> {
        // Without a token, the channel's default token is requested and every result is kept. With
        // a token, only results whose displayCode equals its code are kept, and each is relabelled
        // with that token. An address that fails is logged and skipped.
        val networkWallet = NetworkWallet.findWalletFor(chain)?: return listOf()
        val transactions: MutableList<Transaction> = mutableListOf()
        addresses.forEach { address ->
            try {
                val results = networkWallet.channel.getTransactions(
                    address, token?.toMidasToken() ?: networkWallet.channel.token, limit, offset
                )
                transactions += results.filter {
                    token == null || token.code == it.token.displayCode
                }.map {
                    it.toWalletTransaction().apply {
                        if(token != null) this.token = token
                    }
                }
            } catch (e: Exception) {
                println(networkWallet.network.name)
                e.printStackTrace()
            }
        }
        return transactions
    }
}
