package util.data

/** Options for a transfer or fee estimate when the caller gives none: an empty, mutable map. */
fun getDefaults(): HashMap<String, Any> = hashMapOf()

/** Options for signing a dapp message when the caller gives none: an empty, mutable map. */
fun signOptions(): HashMap<String, Any> = hashMapOf()
