/*
 * Holds the logged-in user parsed from JSON, with a lazily loaded shared current instance.
 * refreshUser fetches the pro account and relaunches HomeActivity when its active state flips.
 * logout clears stored credentials, the cached user, contact avatars and the Facebook login, then
 * either relaunches HomeActivity or runs the completion.
 */
package wallet.model

import app.contactbook.ContactBookRepository
import app.midas.api.subscribeIoMainResult
import app.pro.MidasProRepository
import app.settings.AppPreferences
import app.setup.AppContextHolder
import com.facebook.login.LoginManager
import com.fenbefen.wallet.model.pro.MidasProUser
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.welcome.SplashScreenActivity
import org.json.JSONObject

class UserInfo(
    json: JSONObject,
) {

    /**
     * The opt getters give 0, an empty string or false for missing keys instead of throwing.
     */
    val userId: Int = json.optInt("user_id")
    val avatar: String = json.optString("avatar")
    val title: String = json.optString("title")
    val email: String = json.optString("email")
    var twoFaEnabled: Boolean = json.optBoolean("is_enable_two_fa")
    var proUser: MidasProUser? = null
        private set

    fun isTwoFaEnabled(): Boolean = twoFaEnabled

    fun isProInactive() = proUser?.run { isProAccount && !isActive } ?: false

    fun isProActive() = proUser?.run { isProAccount && isActive } ?: false

    fun refreshUser(completion: (() -> Unit)? = null) {
        // Captured before the request so it can be compared with the state after proUser is
        // replaced.
        val wasProActive = isProActive()

        MidasProRepository.getUserInfo().subscribeIoMainResult {
            if (it.isSuccess) {
                proUser = it.getOrNull()!!
                if (wasProActive != isProActive() && AppContextHolder.activityContext() !is SplashScreenActivity)
                    HomeActivity.launcher.start(AppContextHolder.activityContext())
            }
            // Runs after success and failure alike. On failure proUser keeps its old value.
            completion?.invoke()
        }
    }

    fun logout(completion: () -> Unit) {
        val wasProActive = isProActive()

        AppPreferences.remove(
            "access_token",
            "user_info",
        )
        current = null
        ContactBookRepository.clearAvatar()
        LoginManager.getInstance().logOut()

        // When HomeActivity is relaunched here, the completion is not invoked.
        if (wasProActive && AppContextHolder.currentActivity() !is SplashScreenActivity) {
            HomeActivity.launcher.start(AppContextHolder.activityContext())
        } else
            completion.invoke()
    }

    companion object {
        // Logged-in user, loaded lazily from the stored "user_info" JSON
        var current: UserInfo? = null
            get() = field ?: run {
                if (AppPreferences.contains("user_info"))
                    // An empty stored object returns null without caching, so the next read checks
                    // preferences again.
                    field = UserInfo(AppPreferences.getJson("user_info").run { if (length() > 0) this else null } ?: return null);field}
            private set

        fun loadCurrent(): UserInfo? = current
    }
}
