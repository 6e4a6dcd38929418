package com.fenbefen.wallet.screen.welcome

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import app.config.CoinType
import androidx.recyclerview.widget.RecyclerView
import app.settings.AppPreferences
import app.settings.PinStorage
import app.wallet.bridge.CoinRegistry
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.home.HomeActivity
import io.realm.Realm
import keystore.AndroidKeyStoreProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import java.security.Security
import java.time.Duration
import profile.ProfileManager

/**
 * Runs the app as the device would: the Android Keystore provider registered, the stand-in
 * servers on loopback with the host setting pointing at them, MidasApplication from the manifest,
 * then the launcher activity from its launch intent. Used by the start command and the start tests.
 */
object AppStart {
    /** The stand-in servers, fresh for each start. */
    var server = StandInServer()
        private set

    fun prepare() {
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
        // Every device has an ANDROID_ID; Robolectric's settings start without one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c21d07e4b68")
        // A new install has nothing stored (no wallets, tokens or transactions) and only the first profile; the
        // in-memory store outlives one test's application.
        Realm.getDefaultInstance().executeTransaction { realm -> realm.deleteAll() }
        ProfileManager.initialize()
        // A new process starts with empty caches: the prices and balances of the last test stay out.
        CoinRegistry.tokens.clear()
        CoinType.values().forEach { it.getNetworkParams().channel.cache.clear() }
        // Nor do the screens of an earlier start live on: closed, they stop their polling and timers (a screen
        // whose close fails on the new test's looper is left as it is).
        opened.reversed().forEach { runCatching { it.close() } }
        opened.clear()
        // Nor has the ad network an ad until a test gives it one.
        com.google.android.gms.ads.rewarded.RewardedAd.units.clear()
        server = StandInServer()
        server.start()
    }

    fun launchIntent(data: String? = null): Intent =
        Intent(if (data == null) Intent.ACTION_MAIN else Intent.ACTION_VIEW).apply {
            if (data == null) addCategory(Intent.CATEGORY_LAUNCHER) else setData(android.net.Uri.parse(data))
            setClassName("com.fenbefen.wallet.android", SplashScreenActivity::class.java.name)
        }

    fun launch(data: String? = null): SplashScreenActivity =
        Robolectric.buildActivity(SplashScreenActivity::class.java, launchIntent(data)).setup().also { opened.add(it) }.get()

    /** Lets the app's background work and timers run until [done] holds (or fails after 60 s). */
    fun runUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) {
                "gave up waiting for $what; requests: " + server.calls.joinToString { "${it.host}${it.path}?${it.query}" }
            }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** The activity the given one started last, created and resumed from its intent. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        var started: Intent? = null
        runUntil("${type.simpleName} to start") {
            started = shadowOf(from).peekNextStartedActivity()
            started?.component?.className == type.name
        }
        shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(type, started).setup().also { opened.add(it) }.get()
    }

    /** Every screen started since the last prepare. */
    private val opened = ArrayList<ActivityController<out Activity>>()

    /** [activity] re-created by the system, as on rotation: a new instance given its saved state. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> recreate(activity: T): T = (opened.first { it.get() === activity } as ActivityController<T>).recreate().get()

    /** Brings [activity] back to the front, as when the screen it started closes: paused, then resumed. */
    fun returnTo(activity: Activity) {
        opened.first { it.get() === activity }.pause().resume()
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** The texts a view shows, its own and its children's, in order. */
    fun texts(v: View): List<String> =
        if (v is TextView) listOf(v.text.toString())
        else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    /** The row of [list] that shows [text], once it shows. */
    fun row(list: RecyclerView, text: String): View {
        var row: View? = null
        runUntil("a row with $text") {
            row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in texts(it) }
            row != null
        }
        return row!!
    }

    private val digitKeys = intArrayOf(
        R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4,
        R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9
    )

    /** Types [pin] on the PIN dialog once it shows. */
    fun typePin(pin: String = PIN) {
        runUntil("the PIN dialog") {
            latestDialog()?.let { it.isShowing && it.findViewById<View>(R.id.num0) != null } == true
        }
        val root = latestDialog()!!.window!!.decorView
        pin.forEach { root.findViewById<View>(digitKeys[it - '0']).performClick() }
        runUntil("the keys") { true }
    }

    fun pickMenu(activity: Activity, label: String) {
        activity.findViewById<View>(R.id.rlMenu).performClick()
        val menu = shadowOf(activity.application).latestPopupWindow.contentView.findViewById<ListView>(R.id.dropdownList)
        val position = (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == label }
        menu.performItemClick(null, position, position.toLong())
    }

    /** A returning user with a PIN: the launcher, the PIN, then Home. */
    fun reachHome(): HomeActivity {
        AppPreferences.putBoolean("IS_FIRST_SPLASH", false)
        PinStorage.savePin(PIN)
        val splash = launch()
        typePin()
        return follow(splash, HomeActivity::class.java)
    }

    const val PIN = "246810"

    /** Until Home's own balance fetch has ended, as when the user taps a token Home shows: a newer fetch cancels an older one. */
    fun homeBalances(home: HomeActivity) {
        val refresh = {
            home.supportFragmentManager.fragments.filterIsInstance<app.wallet.tokens.WalletFragment>().singleOrNull()?.childFragmentManager?.fragments
                ?.filterIsInstance<app.wallet.tokens.TokenListFragment>()?.singleOrNull()?.view
                ?.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefresh)
        }
        runUntil("Home's balances") { refresh()?.isRefreshing == false }
    }

    /** The visible texts and controls of a screen, one a line, as the start command prints them. */
    fun describe(title: String, root: View): String = buildString {
        append("== ").append(title).append('\n')
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) {
                append("  ").append(v.javaClass.simpleName).append(": ").append(v.text).append('\n')
            } else if (v.isClickable && v.id != View.NO_ID) {
                append("  ").append(v.javaClass.simpleName).append(" #")
                    .append(runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("?")).append('\n')
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
    }

    fun print(activity: Activity) = println(describe(activity.javaClass.simpleName, activity.window.decorView))
}
