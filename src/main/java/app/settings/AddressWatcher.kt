/*
 * Resolves addresses typed into a field. Input is debounced, and text that does not look like an
 * email passes straight through with an empty resolved address. Email-like FIO names are looked up
 * through FioApi once per distinct text, and the results are cached in a map that belongs to that
 * field. The check icon shows only when the resolved address is non-blank and valid on the chain.
 */
package app.settings

import android.view.View
import android.widget.EditText
import app.midas.api.subscribeIoMainResult
import app.extensions.debouncedTextChanges
import app.extensions.hide
import app.fio.FioApi
import app.fio.isValidEmail
import app.wallet.NetworkWallet
import com.fenbefen.wallet.view.customviews.FIOCheckImageView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

/**
 * Observes text changes on this field, resolves any FIO address to a public address
 * and emits (inputAddress, resolvedAddress) pairs.
 */
fun EditText.observeAddresses(chain: String, imvFioCheck: FIOCheckImageView): Observable<Pair<String, String>> {
    // The cache is keyed by the typed text. Failed lookups are stored as "", so the same text is
    // not sent to the network again.
    val addresses = mutableMapOf<String, String>()
    val subject = PublishSubject.create<Pair<String, String>>()
    imvFioCheck.hide()

    // The subscription is stored as the view's tag, which replaces any earlier tag.
    setTag(
        debouncedTextChanges(500)
            .subscribe { address -> onAddressChanged(imvFioCheck, subject, addresses, chain, address) }
    )

    // Subscribers receive pairs on the main thread.
    return subject.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

private fun matchesNonBlank(address: String, chain: String): Boolean {
    return when {
        // A blank address counts as no match, so an empty or failed lookup never shows the icon.
        address.isBlank() -> false
        else -> NetworkWallet.isAddressValidOn(chain, address)
    }
}

private fun onAddressChanged(imvFioCheck: FIOCheckImageView, subject: PublishSubject<Pair<String, String>>, addresses: MutableMap<String, String>, chain: String, address: String) {
    // Text that fails isValidEmail is treated as a raw address: the icon is hidden and the pair
    // (input, "") is emitted.
    if (!address.isValidEmail()) {
        imvFioCheck.hide()
        subject.onNext(Pair(address, ""))
        return
    }

    val currentWalletAddress = addresses[address]
    // The first time a piece of text appears it goes to the network. Repeats are answered from the
    // cache straight away.
    if (currentWalletAddress == null) {
        FioApi.getPublicAddress(address, chain).subscribeIoMainResult { result ->
            result.exceptionOrNull()?.let {
                addresses[address] = ""
            }
            result.onSuccess {
                addresses[address] = it
            }
            // Either branch above has filled the entry by this point, so this block always runs.
            addresses[address]?.let {
                imvFioCheck.visibility = if (matchesNonBlank(it, chain)) View.VISIBLE else View.GONE
            }

            imvFioCheck.address = addresses[address]
            subject.onNext(Pair(address, addresses[address] ?: ""))
        }
    } else {
        imvFioCheck.visibility = if (matchesNonBlank(currentWalletAddress, chain)) View.VISIBLE else View.GONE
        imvFioCheck.address = currentWalletAddress
        subject.onNext(Pair(address, currentWalletAddress))
    }
}
