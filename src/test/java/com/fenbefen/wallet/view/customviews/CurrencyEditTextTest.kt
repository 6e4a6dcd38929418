/*
 * Checks that CurrencyEditText groups a typed amount with commas while reporting it to its
 * listener without them, reports a zero as cleared rather than as a value, and drops a trailing
 * decimal point from its value.
 */
package com.fenbefen.wallet.view.customviews

import android.view.ContextThemeWrapper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CurrencyEditTextTest {

    /**
     * Built outside any activity, so it is wrapped in an AppCompat theme for its styled
     * attributes.
     */
    private val field = CurrencyEditText(
        ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat),
        null
    )

    @Test
    fun typedAmountIsGroupedAndReportedWithoutCommas() {
        val reported = mutableListOf<String>()
        field.setOnValueChange(object : CurrencyEditText.ValueListener {
            override fun onValueChanged(value: String) { reported += value }
            override fun onCleared() { reported += "cleared" }
        })

        field.setText("1234567.50")
        assertEquals("1,234,567.50", field.text.toString())
        assertEquals("1234567.50", reported.last())

        // A zero goes to onCleared, not onValueChanged.
        field.setText("0")
        assertEquals("cleared", reported.last())
    }

    @Test
    fun trailingPointIsDroppedFromTheValue() {
        field.setText("12.")
        assertEquals("12", field.value)
    }
}
