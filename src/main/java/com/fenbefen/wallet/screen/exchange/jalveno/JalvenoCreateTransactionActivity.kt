/*
 * Starts the exchange creation flow from four intent extras. It builds the shared view model
 * before super.onCreate, so fragments that read it with activityViewModels get an instance made
 * from these values.
 */
package com.fenbefen.wallet.screen.exchange.jalveno

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.jalveno.JalvenoCreateTransactionViewModel
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity
import java.math.BigDecimal

class JalvenoCreateTransactionActivity : BackButtonActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The !! fails at once if an extra is absent. start always sets both of these extras.
        val from = intent.getStringExtra("from")!!
        val to = intent.getStringExtra("to")!!
        val extraId = intent.getStringExtra("extra")
        // The amount arrives as a string and is parsed here, so a non-numeric value throws.
        val amount = BigDecimal(intent.getStringExtra("amount"))
        val factory = JalvenoCreateTransactionViewModel.Factory(from, to, extraId, amount)
        // Creates the view model shared with the fragments before they attach
        val viewModel = ViewModelProvider(this, factory).get(JalvenoCreateTransactionViewModel::class.java)

        super.onCreate(savedInstanceState)
    }

    override fun getLayoutId() = R.layout.activity_jalveno_create_transaction

    override fun initViews() {
    }

    companion object {

        /**
         * A null extraId is stored as is and is read back as null.
         */
        fun start(context: Context, from: String, to: String, extraId: String?, amount: String) {
            val intent = Intent(context, JalvenoCreateTransactionActivity::class.java)
            intent.putExtra("from", from)
            intent.putExtra("to", to)
            intent.putExtra("extra", extraId)
            intent.putExtra("amount", amount)
            context.startActivity(intent)
        }
    }
}
