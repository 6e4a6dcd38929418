/*
 * Holds a user's pro-account status as parsed by Gson, with snake_case JSON keys mapped to
 * properties through @SerializedName and a default for every field.
 */
package com.fenbefen.wallet.model.pro

import com.google.gson.annotations.SerializedName
import androidx.annotation.Keep

@Keep
data class MidasProUser(
        val email: String = "",
        @SerializedName("is_midas_pro") val isProAccount: Boolean = false,
        @SerializedName("is_new") val canRequestTrial: Boolean = false,
        @SerializedName("is_trial_version") val isTrialMode: Boolean = false,
        val expired: Long = 0,
        @SerializedName("purchase_at") val purchaseAt: String = "",
        @SerializedName("is_active") val isActive: Boolean = false
) {

}
