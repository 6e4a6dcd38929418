package app.wallet.bridge

/**
 * options is only a constructor parameter and is not kept as a property.
 */
class RawTransaction(
    val data: String,
    options: HashMap<String, Any?>? = null
)
