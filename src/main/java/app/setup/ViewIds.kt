package app.setup

/** The view ids, as the layouts declare them. */
typealias ViewIds = com.fenbefen.wallet.android.R.id
