/*
 * Base activity that wraps its context in the saved language and picks one of four themes from the
 * dark-theme and pro flags. It then inflates the subclass layout, calls initViews and may insert a
 * decor image. It is a CoroutineScope on the main dispatcher and holds a CompositeDisposable that
 * onDestroy clears. Other helpers bridge coroutines to RxJava Singles, load banner ads for non-pro
 * users and show the loading dialog.
 */
package com.fenbefen.wallet.base

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenbefen.wallet.android.R
import app.config.AppFlags
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.approve.LoadingDialog
import app.settings.ActivityTracker
import app.settings.LocaleContextWrapper
import app.settings.ToastHelper
import kotlin.coroutines.CoroutineContext

abstract class BaseActivity : AppCompatActivity(), CoroutineScope {
    /**
     * A SupervisorJob, so one failing child coroutine does not cancel the others launched through
     * this scope.
     */
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * True only during the two-second window after the first back press on the task root.
     */
    private var exitPending: Boolean = false

    private val adsEnabled = true

    @get:JvmName("disposableSet") val disposables = CompositeDisposable() // JVM getter apart from getDisposables()

    abstract fun getLayoutId(): Int

    abstract fun initViews()

    /**
     * Wrapping here, before the activity loads any resources, makes strings and layouts resolve in
     * the saved language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            LocaleContextWrapper.wrapContext(
                newBase,
                LocaleContextWrapper.getSavedLanguage()
            )
        )
    }

    override fun onBackPressed() {
        if (!isTaskRoot) {
            ActivityTracker.trackBack(this)
            super.onBackPressed()
            overridePendingTransition(
                R.anim.slide_in,
                R.anim.slide_out
            )
        } else {
            // Example: a press at 0 s shows the toast and sets the flag, and a second press at 1.5
            // s leaves. A press at 2.5 s finds the flag reset and shows the toast again.
            if (exitPending) {
                super.onBackPressed()
                overridePendingTransition(
                    R.anim.slide_in, R.anim.slide_out
                )
            } else {
                ToastHelper.showStringResource(R.string.back_again_to_exit)
                exitPending = true
                Handler().postDelayed(
                    { exitPending = false },
                    2000
                )
            }
        }
    }

    protected override open fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so the inflated views pick up its attributes.
        applyTheme()

        // Activities that are BackButtonActivity skip the layout, initViews and decor steps here.
        if (this !is BackButtonActivity) {
            val l = getLayoutId()
            setContentView(l)
            initViews()
            addNetworkDecor()
        }
    }

    private fun applyTheme() {
        if (AppFlags.isDarkThemeSelected()) {
            if (AppFlags.isProUser()) {
                setTheme(R.style.AppTheme_DarkPro)
            } else {
                setTheme(R.style.AppTheme_Dark)
            }
        } else {
            if (AppFlags.isProUser()) {
                setTheme(R.style.AppTheme_LightPro)
            } else {
                setTheme(R.style.AppTheme_Light)
            }
        }
        FirebaseCrashlytics.getInstance().setCustomKey(
            "isDarkMode",
            AppFlags.isDarkThemeSelected()
        )
    }

    fun addNetworkDecor() {
        val isAdsEnabled = isAdsEnabled()
        if (!isAdsEnabled || AppFlags.isProUser()) {
            return
        }

        val imageView = ImageView(this)
        imageView.setImageResource(R.drawable.ic_decor_network)
        imageView.scaleType = ImageView.ScaleType.FIT_END

        val content = findViewById<ViewGroup>(android.R.id.content)
        val root = content.getChildAt(0) as ViewGroup
        val isNotLinearLayout = root !is LinearLayout
        val isNotScrollView = root !is ScrollView
        // The image goes only into roots that are neither LinearLayout nor ScrollView. A
        // ScrollView accepts a single direct child, and a LinearLayout would shift its other
        // children. At index 0 the image is the first child, so later children draw over it.
        if (isNotLinearLayout && isNotScrollView) {
            try {
                root.addView(
                    imageView,
                    0,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    fun getDisposables(): CompositeDisposable {
        return disposables
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    fun loadAd(mAdView: AdView?) {
        if (AppFlags.isProUser()) return

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this) {}

        val adRequest = AdRequest.Builder().build()
        // With a null AdView no ad is requested, although the SDK has still been initialized.
        mAdView?.loadAd(adRequest)
    }

    open fun isAdsEnabled(): Boolean {
        return adsEnabled
    }

    /**
     * The block runs only when the returned Single is subscribed, on this scope's main dispatcher.
     * Its result goes to onSuccess, and tryOnError drops an exception instead of raising it when
     * the subscriber is already gone.
     */
    fun <T> safeLaunch(
        block: suspend CoroutineScope.() -> T
    ): Single<T> = Single.create { emitter ->
        launch {
            try {
                val result = block()
                emitter.onSuccess(result)
            } catch (e: Exception) {
                emitter.tryOnError(e)
            }
        }
    }

    /**
     * Returns the shown dialog so the caller can keep it, while dismissLoading dismisses through
     * the activity.
     */
    fun showLoading(): LoadingDialog {
        val dialog = LoadingDialog.obtain(this)
        dialog.show()
        return dialog
    }

    fun dismissLoading() {
        LoadingDialog.dismiss(this)
    }
}
