/*
 * Lists the notification categories and maps each one to a server type name, an icon drawable and
 * a display label. getTypeName and fromTypeName reverse each other for the named categories, while
 * any unrecognised string becomes ALL.
 */
package com.fenbefen.wallet.screen.notify

import app.config.AppFlags
import com.fenbefen.wallet.android.R

enum class NotifyType {
    ALL,
    BALANCE,
    REWARD,
    WHALE,
    MARKET,
    MIDAS;

    fun getTypeName() = when (this) {
        BALANCE -> "balance"
        REWARD -> "reward"
        WHALE -> "whale"
        MARKET -> "market"
        MIDAS -> "midas"
        else -> "all"
    }

    /**
     * Each branch covers every constant, so neither when needs an else; the pro flag picks the
     * _pro drawable set.
     */
    fun getIconRes() = if (AppFlags.isProUser())
        when (this) {
            ALL -> R.drawable.ic_noti_all_pro
            BALANCE -> R.drawable.ic_noti_balance_pro
            REWARD -> R.drawable.ic_noti_stake_reward_pro
            WHALE -> R.drawable.ic_noti_whale_pro
            MARKET -> R.drawable.ic_noti_market_pro
            MIDAS -> R.drawable.ic_noti_midas_pro
          }
    else
        when (this) {
            ALL -> R.drawable.ic_noti_all
            BALANCE -> R.drawable.ic_noti_balance
            REWARD -> R.drawable.ic_noti_stake_reward
            WHALE -> R.drawable.ic_noti_whale
            MARKET -> R.drawable.ic_noti_market
            MIDAS -> R.drawable.ic_noti_midas
        }

    fun getDisplayName() = when (this) {
        BALANCE -> "Balance"
        REWARD -> "Stake Reward"
        WHALE -> "Whale"
        MARKET -> "Market"
        MIDAS -> "Midas"
        else -> "All"
    }

    companion object {
        /**
         * Matching is exact and case-sensitive: "whale" gives WHALE, while "Whale" gives ALL.
         */
        fun fromTypeName(typeName: String) = when (typeName) {
            "balance" -> BALANCE
            "reward" -> REWARD
            "whale" -> WHALE
            "market" -> MARKET
            "midas" -> MIDAS
            else -> ALL
        }
    }
}
