package com.fenbefen.wallet.model.pro

import annotations.FieldName
import androidx.annotation.Keep

@Keep
data class MidasProUser(
        val email: String = "",
        @FieldName("is_midas_pro") val isProAccount: Boolean = false,
        @FieldName("is_new") val canRequestTrial: Boolean = false,
        @FieldName("is_trial_version") val isTrialMode: Boolean = false,
        val expired: Long = 0,
        @FieldName("purchase_at") val purchaseAt: String = "",
        @FieldName("is_active") val isActive: Boolean = false
) {

}
