package app.setup

/** The styleable attributes of the custom views, as res/values declares them. */
typealias StyleableAttrs = com.fenbefen.wallet.android.R.styleable
