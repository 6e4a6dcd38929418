/*
 * Runs the app's launch sequence: onCreate starts several independent jobs, namely pruning stored
 * confirm delays, resolving a pending dynamic link, registering the push token, fetching a remote
 * display document and refreshing the account. When the account refresh returns, applyTheme picks
 * one of four themes, re-inflates the layout and calls initSplashView. That either shows a
 * four-page intro on first launch or calls navigateNext at once. navigateNext waits on
 * readyToNavigate, which handleDeepLink clears and the dynamic-link callbacks set again, so
 * HomeActivity never starts before a pending link has been written to preferences.
 */
package com.fenbefen.wallet.screen.welcome

import app.api.ApiClient
import app.chain2.ChainConfig
import app.account.AccountService
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.midas.api.MidasApi
import app.midas.api.subscribeIoMainResult
import app.midas.api.subscribeWithCallback
import app.approve.PinDialog
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.fenbefen.wallet.MidasApplication
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.service.luckywheel.LuckyApi
import app.config.DeviceSecurity
import app.config.AppFlags.isDarkThemeSelected
import app.config.AppFlags.isProUser
import app.config.AppFlags.setDebugEnabled
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import app.extensions.getBooleanOrDefault
import app.extensions.getJsonObjectOrNull
import app.extensions.isNetworkError
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.disposables.Disposable
import java.net.URL
import java.util.Calendar
import java.util.concurrent.TimeUnit
import me.relex.circleindicator.CircleIndicator
import notification.NotificationRepository
import org.json.JSONObject
import rx.SchedulerUtils
import app.settings.AppPreferences
import app.settings.BiometricHelper
import app.settings.DeviceInfo
import app.settings.LocaleContextWrapper
import app.settings.PinStorage
import badges.TrackingEvent
import util.data.delay
import wallet.model.UserInfo

class SplashScreenActivity : AppCompatActivity() {
    /**
     * False while a dynamic-link lookup is pending. It is set by handleDeepLink and its two
     * callbacks and is read by navigateNext and its polling predicate.
     */
    private var readyToNavigate = false
    /**
     * Holds the 100 ms polling subscription from navigateNext. It is disposed before a new poll
     * starts and in onDestroy, so no tick re-enters navigateNext after the activity is gone.
     */
    private var navigationPoll: Disposable? = null
    /**
     * Wraps the base context with the saved language, so every resource looked up later, including
     * the intro strings, resolves in that locale.
     */
    override fun attachBaseContext(newBase: Context) {
        val language = LocaleContextWrapper.getSavedLanguage()
        super.attachBaseContext(LocaleContextWrapper.wrapContext(newBase, language))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        purgeExpiredConfirmDelays()
        // Must run before checkStartupState: it clears readyToNavigate synchronously, while
        // navigateNext is only reached after the asynchronous account refresh, so the gate is
        // already closed when navigation is first tried.
        handleDeepLink(intent)
        registerFcmToken()
        fetchDisplaySettings()
        checkStartupState()
        checkBiometricState()
    }

    override fun onDestroy() {
        navigationPoll?.dispose()
        super.onDestroy()
    }


    private fun initSplashView() {
        MidasApi.fetchDefaultTokens()
        // A missing key counts as a first launch because the default is true. The flag is cleared
        // and the first-open time stored right away, so the intro is shown on one launch only.
        if (AppPreferences.getBoolean("IS_FIRST_SPLASH", true)) {
            findViewById<LinearLayout>(R.id.layoutSplash).visibility = View.GONE
            AppPreferences.putBoolean("IS_FIRST_SPLASH", false)
            AppPreferences.putLong("FIRST_TIME_OPEN_APP", Calendar.getInstance().timeInMillis)
            // In this branch nothing navigates on its own; only Skip or Continue in the pager call
            // navigateNext.
            findViewById<ViewPager>(R.id.viewPager).adapter = IntroPagerAdapter(this)
            val circleIndicator: CircleIndicator = findViewById(R.id.circleIndicator)
            circleIndicator.setViewPager(findViewById<ViewPager>(R.id.viewPager))
            findViewById<ViewPager>(R.id.viewPager).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.layoutSplash).visibility = View.VISIBLE
            navigateNext()
        }
        // The result of the Play services check is only printed and does not affect navigation.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this)
            .addOnCompleteListener { task -> printTaskError(task) }
    }

    /**
     * Prints the task's exception, which is null when the task succeeded.
     */
    private fun printTaskError(task: Task<Void>) {
        val everything = task.exception
        println(everything)
    }

    private fun registerFcmToken() {
        NotificationRepository.registerFcmToken().subscribeWithCallback(ResultPrinter)
    }

    /**
     * Builds intro pages on demand. The image set is fixed from isProUser when the adapter is
     * constructed, while each page's layout is chosen again per page from the same check.
     */
    private inner class IntroPagerAdapter(private val activity: Activity) : PagerAdapter() {
        private val introImages: List<Int> = if (isProUser()) {
           listOf(
                R.drawable.ic_introduction_0_pro,
                R.drawable.ic_introduction_1_pro,
                R.drawable.ic_introduction_1_pro,
                R.drawable.ic_introduction_2_pro
            )
        } else {
           listOf(
                R.drawable.ic_introduction_0,
                R.drawable.ic_introduction_1,
                R.drawable.ic_introduction_2,
                R.drawable.ic_introduction_3
            )
        }

        override fun getCount(): Int {
            // Equals the size of both image lists, so introImages[position] stays in range for
            // every page the pager asks for.
            return 4
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the page view itself as the key, so a plain equality test
            // identifies the page.
            return view == `object`
        }

        /**
         * Removes the same view that instantiateItem added to the container.
         */
        override fun destroyItem(container: View, position: Int, `object`: Any) {
            (container as ViewPager).removeView(`object` as View)
        }

        @SuppressLint("InflateParams")
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val layoutInflater =
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layoutId = if (isProUser()) {
                R.layout.layout_splash_gallery_pro
            } else {
                R.layout.layout_splash_gallery
            }
            val view =
                layoutInflater.inflate(layoutId, null)
            val imgBackground = view.findViewById<ImageView>(R.id.imgBackground)
            val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
            val tvDescription = view.findViewById<TextView>(R.id.tvDescription)
            val tvSkip = view.findViewById<TextView>(R.id.tvSkip)
            val btnContinue: Button = view.findViewById(R.id.btnContinue)
            tvSkip.setOnClickListener { v: View -> onSkipClicked(this@SplashScreenActivity, v) }
            btnContinue.setOnClickListener { v: View ->
                onContinueClicked(
                    this@SplashScreenActivity,
                    v
                )
            }
            val resources = this@SplashScreenActivity.resources
            when (position) {
                0 -> {
                    tvTitle.text = resources.getString(R.string.txt_title_intro_0)
                    tvDescription.text = resources.getString(R.string.txt_intro_0)
                    imgBackground.setImageResource(introImages[position])
                    tvSkip.visibility = View.VISIBLE
                    btnContinue.visibility = View.GONE
                }
                1 -> {
                    tvTitle.text = resources.getString(R.string.txt_title_intro_1)
                    tvDescription.text = resources.getString(R.string.txt_intro_1)
                    imgBackground.setImageResource(introImages[position])
                    tvSkip.visibility = View.VISIBLE
                    btnContinue.visibility = View.GONE
                }
                2 -> {
                    tvTitle.text = resources.getString(R.string.txt_title_intro_2)
                    tvDescription.text = resources.getString(R.string.txt_intro_2)
                    imgBackground.setImageResource(introImages[position])
                    tvSkip.visibility = View.VISIBLE
                    btnContinue.visibility = View.GONE
                }
                3 -> {
                    tvTitle.text = resources.getString(R.string.txt_title_intro_3)
                    tvDescription.text = resources.getString(R.string.txt_intro_3)
                    imgBackground.setImageResource(introImages[position])
                    // Only the last page swaps Skip for Continue; both buttons end in
                    // navigateNext.
                    tvSkip.visibility = View.GONE
                    btnContinue.visibility = View.VISIBLE
                }
                else -> {
                    tvTitle.text = resources.getString(R.string.txt_title_intro_0)
                    tvDescription.text = resources.getString(R.string.txt_intro_0)
                    tvSkip.visibility = View.VISIBLE
                }
            }
            container.addView(view)
            return view
        }
    }

    /**
     * The view argument is not read. The call goes to navigateNext on the activity passed in,
     * which is this same activity.
     */
    @Suppress("unused")
    private fun onContinueClicked(splash: SplashScreenActivity, v: View) {
        splash.navigateNext()
    }

    @Suppress("unused")
    private fun onSkipClicked(splash: SplashScreenActivity, v: View) {
        splash.navigateNext()
    }

    /**
     * The stored object maps keys to epoch-millisecond deadlines, and only deadlines still in the
     * future are kept. For example {"a": now+60000, "b": now-1} is rewritten as {"a": now+60000},
     * and a non-numeric value reads as 0 through optLong and is dropped. The preference is
     * rewritten even when nothing expired.
     */
    private fun purgeExpiredConfirmDelays() {
        val dappConfirmDelay = AppPreferences.getJson("DAPP_CONFIRM_DELAY")
        val keys = dappConfirmDelay.keys()
        val newDappConfirmDelay = JSONObject()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = dappConfirmDelay.optLong(key)
            if (value > System.currentTimeMillis()) {
                newDappConfirmDelay.put(key, value)
            }
        }
        AppPreferences.putJson("DAPP_CONFIRM_DELAY", newDappConfirmDelay)
    }

    /**
     * Only ever turns the stored biometric flag off, when the hardware check fails; it never turns
     * it back on.
     */
    private fun checkBiometricState() {
        if (!BiometricHelper.isBiometricAvailable(this)) {
            AppPreferences.putBoolean("biometric_state", false)
        }
    }

    /**
     * Performs a blocking read with URL.readBytes on whatever thread subscribes, after passing the
     * URL through ApiClient.overrideUrl. The body is parsed as a JsonObject and cast unchecked to
     * T, so T must be JsonObject or a supertype of it.
     */
    class SimpleGetSource<T>(private val url: String) : SingleOnSubscribe<T> {

        override fun subscribe(emitter: SingleEmitter<T>) {
            runCatching {
                String(
                    URL(ApiClient.overrideUrl(this.url)).readBytes(),
                    Charsets.UTF_8
                )
            }.map { raw ->
                val gson = Gson()
                @Suppress("UNCHECKED_CAST")
                gson.fromJson(raw, JsonObject::class.java) as T
            }.onFailure {
                // Emitting is skipped once the subscriber has disposed, so a late result from the
                // blocking read goes nowhere.
                if (!emitter.isDisposed) {
                    emitter.onError(it)
                }
            }.onSuccess {
                if (!emitter.isDisposed) {
                    emitter.onSuccess(it)
                }
            }
        }
    }

    /**
     * Derives the debug flag: a successful response uses data.display, and with no such value the
     * flag is true only when an error exists that is not a network error. Traces: a timeout marked
     * as a network error gives false; a success without "data" has no exception, null == false is
     * false, so it gives false.
     */
    private object DisplayFlagHandler : (Result<JsonObject>) -> Unit {
        override fun invoke(result: Result<JsonObject>) {
            val debugEnabled = result.getOrNull()
                ?.getJsonObjectOrNull("data")
                ?.getBooleanOrDefault("display")
                ?: (result.exceptionOrNull()?.isNetworkError == false)
            setDebugEnabled(debugEnabled)
            // The same data carries the remote config (node lists, Infura key, Divi explorer).
            result.getOrNull()?.getJsonObjectOrNull("data")?.let { data -> ChainConfig.loadConfig(data.entrySet().associate { (k, v) -> k to (if (v.isJsonPrimitive) v.asString else v.toString()) }) }
        }
    }

    /**
     * Prints a stack trace on failure; success values are ignored.
     */
    private object ErrorLogger : (Result<Any?>) -> Unit {
        override fun invoke(result: Result<Any?>) {
            result.exceptionOrNull()?.printStackTrace()
        }
    }

    /**
     * Prints the text of the result, which is "null" when there is no JsonObject.
     */
    private object ResultPrinter : (JsonObject?, Throwable?) -> Unit {
        override fun invoke(result: JsonObject?, error: Throwable?) {
            println(result.toString())
        }
    }

    private fun fetchDisplaySettings() {
        // The request goes through SimpleGetSource, and the outcome reaches DisplayFlagHandler
        // wrapped in a Result.
        val displaySettingsUrl =
            "https://dapps.wallet.example/api/wallet-display?android_version=2.0.8.1"
        val request = SimpleGetSource<JsonObject>(displaySettingsUrl)
        val displaySettings = Single.create(request)
        displaySettings.subscribeIoMainResult(DisplayFlagHandler)
    }

    private fun navigateNext() {
        // Re-entrant gate: while not ready it polls every 100 ms. takeUntil completes on the first
        // tick after the flag turns true, and doOnComplete calls navigateNext again on the main
        // thread, where the check then passes.
        if (!readyToNavigate) {
            // Poll until the pending deep link has been handled
            navigationPoll?.dispose()
            navigationPoll = Observable
                .interval(100L, TimeUnit.MILLISECONDS)
                .takeUntil { readyToNavigate }
                .observeOn(SchedulerUtils.mainThread())
                .doOnComplete { navigateNext() }
                .subscribe()
            return
        }
        val intent = Intent(this, HomeActivity::class.java)
        // Clearing the task removes the splash from the back stack, so Back from home does not
        // return here.
        intent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        )
        // Launch extras are copied, and the isLauncher marker added, only when the launching
        // intent carried extras.
        getIntent()?.extras
            ?.let {
                intent.putExtras(it)
                intent.putExtra("isLauncher", true)
            }
        // delay schedules the hand-off; the PIN check happens inside that callback rather than
        // immediately.
        delay(1.0) {
            // With a stored PIN, home starts only after successful verification; a failed
            // verification starts nothing.
            if (PinStorage.isPinSet()) {
                PinDialog.show(this) { verified ->
                    if (verified) {
                        // Reset lock timer and lock state after successful authentication
                        MidasApplication.apply {
                            resetLockTimer(0L)
                            setIsLocked(false)
                        }
                        startActivity(intent)
                    }
                }.apply { blocked = true }
            } else {
                startActivity(intent)
            }
        }
    }

    /**
     * The refresh result itself is ignored; whatever happens, the stored user is loaded next.
     * applyTheme runs from the refreshUser callback when a user exists, and through the elvis
     * branch when loadCurrent gives null.
     */
    private fun checkStartupState() {
        AccountService.refresh().subscribeIoMainResult {
            val userInfo = UserInfo.loadCurrent()
            userInfo?.refreshUser {
                applyTheme()
            } ?: applyTheme()
        }
    }

    /**
     * setTheme must come before setContentView so that re-inflating the layout picks up the chosen
     * style. initSplashView then finds its views in this new hierarchy.
     */
    private fun applyTheme() {
        run {
            if (isDarkThemeSelected()) {
                if (isProUser()) {
                    setTheme(R.style.AppTheme_DarkPro)
                } else {
                    setTheme(R.style.AppTheme_Dark)
                }
            } else {
                if (isProUser()) {
                    setTheme(R.style.AppTheme_LightPro)
                } else {
                    setTheme(R.style.AppTheme_Light)
                }
            }
            setContentView(R.layout.activity_splash)
            initSplashView()
        }
    }

    /**
     * A null intent unblocks navigation at once. Otherwise the gate stays closed until one of the
     * activity-scoped listeners below runs.
     */
    private fun handleDeepLink(intent: Intent?) {
        if (intent == null) {
            readyToNavigate = true
            return
        }
        readyToNavigate = false
        val dynamicLink = FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
        dynamicLink
            .addOnSuccessListener(this) { future -> handleDynamicLink(future) }
            .addOnFailureListener(this) { error -> markReadyOnError(error) }
    }

    /**
     * When the link data or its URI is null, only the gate is reopened.
     */
    private fun handleDynamicLink(future: PendingDynamicLinkData?) {
        val deepLink: Uri? = future?.getLink()

        if (deepLink != null) {
            val deepLinkString = deepLink.toString()
            // Only the text after the last "#" of the whole link is read as a referral id, for
            // example "https://sample-app.example#123" gives 123. A link without a numeric fragment
            // parses to null, so nothing is sent. split always returns at least one element, so
            // last() does not throw.
            val referId = deepLinkString.split("#").last().toIntOrNull()
            if (referId != null) {
                // Each referral both sends a tracking event with the device id and posts the
                // invite with the id and the full link; errors from posting the invite are only
                // logged.
                TrackingEvent.REFER.sendEvent(
                    JSONObject().apply {
                        put("referId", referId)
                        put("device_id", DeviceInfo.getDeviceId())
                    }
                )

                MidasApi.postInvites(
                    referId.toString(),
                    deepLink.toString()
                ).subscribeIoMainResult(ErrorLogger)
            }

            // The last path segment chooses the action. "…/dapps?url=X" stores a flag and X for
            // later use, and "…/lucky?inviteCode=C" sets the lucky-wheel flag and submits C only
            // when the device check passes. Any other segment changes nothing.
            val deeplinkPath = deepLink.lastPathSegment ?: ""
            if (deeplinkPath == "dapps") {
                AppPreferences.putBoolean("create_wallet_for_dapp", true)
                val dappsUrl = deepLink.getQueryParameter("url")
                if (dappsUrl != null) {
                    AppPreferences.putString("dapps_link", dappsUrl)
                }
            } else if (deeplinkPath == "lucky") {
                AppPreferences.putBoolean(HomeActivity.PREF_OPEN_LUCKYWHEEL, true)
                val inviteCode = deepLink.getQueryParameter("inviteCode")
                if (inviteCode != null) {
                    if (!DeviceSecurity.isDeviceCompromised()) {
                        val addInviteCodeSource = LuckyApi.addInvitedCode(inviteCode)
                        addInviteCodeSource.subscribeIoMainResult(ErrorLogger)
                    }
                }
            }

        }
        // Set only after the preferences above are written, so the waiting navigateNext starts
        // HomeActivity with them already in place.
        readyToNavigate = true
    }

    /**
     * A failed lookup still reopens the gate, so launch continues without link handling.
     */
    private fun markReadyOnError(error: Exception) {
        error.printStackTrace()
        this.readyToNavigate = true
    }
}
