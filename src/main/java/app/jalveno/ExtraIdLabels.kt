package app.jalveno

/** The name a currency's deposit gives its extra ID (a destination tag, a memo...). */
object ExtraIdLabels {
    fun extraIdLabel(currency: String): String = when (currency.uppercase()) {
        "XRP" -> "Destination tag"
        "XLM", "EOS", "BNB", "ATOM", "HBAR", "STX" -> "Memo"
        "XMR" -> "Payment ID"
        else -> "Extra ID"
    }
}
