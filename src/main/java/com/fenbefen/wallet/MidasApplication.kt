/*
 * Stores the running Application in the companion before any setup, then initializes
 * AppContextHolder, AppInitializer and ChainConfig in that order; the companion's getters return
 * the stored instance to any caller.
 */
package com.fenbefen.wallet

import android.app.Application
import app.chain2.ChainConfig
import app.config.AppFlags
import app.setup.AppContextHolder
import app.setup.AppInitializer
import app.wallet.bridge.NativeCallImpl
import midas.network.WalletManager

class MidasApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first, so instance, getInstance and get work during the init calls below; reading
        // them before onCreate throws, since app is lateinit.
        app = this
        AppContextHolder.init(this)
        AppInitializer(this).init()
        ChainConfig.init(WalletManager(NativeCallImpl), AppFlags.isProUser())
    }

    companion object {
        private lateinit var app: MidasApplication

        /** When the app was last unlocked, and whether it is locked now. */
        private var unlockedAt = 0L
        private var locked = false

        /**
         * The JvmName keeps this property's getter from clashing with the getInstance function on
         * the JVM.
         */
        @get:JvmName("instanceValue")
        val instance: MidasApplication get() = app

        fun getInstance(): MidasApplication = app

        fun get(): MidasApplication = app

        fun resetLockTimer(at: Long) {
            unlockedAt = at
        }

        fun setIsLocked(isLocked: Boolean) {
            locked = isLocked
        }
    }
}
