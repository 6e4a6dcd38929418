package com.fenbefen.wallet.view.dropdown

import android.content.Context
import android.util.AttributeSet
import com.fenbefen.wallet.model.crypto.Token

/**
 * A drop-down row naming a token and its chain (FioCreateRequestActivity's token picker).
 */
class TokenChainDropDown @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SwapDropDownCell(context, attrs, defStyleAttr) {

    fun setToken(token: Token) = bind(token.symbol, token.chain, token.logo)
}
