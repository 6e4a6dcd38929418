package app.settings

import android.net.Uri
import com.google.android.gms.tasks.Task
import io.reactivex.Single
import io.reactivex.SingleEmitter

object DynamicLinkHelper {

    /**
     * The suffix is appended to the base string exactly as given, so it must carry its own leading
     * separator.
     */
    private fun requestShortLink(
        suffix: String,
        emitter: SingleEmitter<String>,
    ) {
        h8.e_2
            .c()
            .a()
            .e(Uri.parse("https://sample-app.example" + suffix))
            .c("https://links.sample-app.example")
            .b(h8.b_2.a_2().a())
            .d(h8.d_2.a_2("com.example.sampleapp.ios").b("YOUR_APP_STORE_ID").a())
            .a(2) // short link suffix
            .c { task -> handleLinkTask(emitter, task) }
            .f { e -> handleLinkError(emitter, e) }
    }

    private fun handleLinkTask(emitter: SingleEmitter<String>, task: Task<h8.g_2>) {
        // When task.r() is false nothing is emitted here.
        if (!task.r()) return
        val result = task.n()
        val url = result?.H0()?.toString()
        // Throws if the result or its value is null, instead of emitting an empty link.
        emitter.b(url!!)
    }

    private fun handleLinkError(emitter: SingleEmitter<String>, e: Exception) {
        e.printStackTrace()
        // The error is printed first, then passed on to the subscriber.
        emitter.onError(e)
    }

    fun createShortLinkSingle(suffix: String): Single<String> {
        return Single.e { emitter ->
            requestShortLink(suffix, emitter)
        }
    }
}
