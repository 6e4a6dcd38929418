package app.setup

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference

/**
 * The application context and the activity in front, for code that has no context of its own.
 * The application calls init once; the activity is followed through the lifecycle callbacks.
 */
object AppContextHolder {
    private lateinit var application: Application
    private var activity: WeakReference<Activity>? = null

    fun init(app: Application) {
        application = app
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, state: Bundle?) { activity = WeakReference(a) }
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) { activity = WeakReference(a) }
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
            override fun onActivityDestroyed(a: Activity) { if (activity?.get() === a) activity = null }
        })
    }

    @get:JvmName("contextValue")
    val context: Context get() = application

    fun getContext(): Context = application

    fun appContext(): Context = application

    fun getAppContext(): Context = application

    /** The activity in front, else the application. */
    @get:JvmName("currentContextValue")
    val currentContext: Context get() = activity?.get() ?: application

    fun getCurrentContext(): Context = currentContext

    fun currentContext(): Context = currentContext

    fun activityContext(): Context = currentContext

    fun currentActivity(): AppCompatActivity? = activity?.get() as? AppCompatActivity

    fun getCurrentActivity(): AppCompatActivity? = currentActivity()
}
