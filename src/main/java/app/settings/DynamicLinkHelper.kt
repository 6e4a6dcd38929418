/*
 * Wraps Firebase Dynamic Links short-link creation in an RxJava Single: subscribing builds a link
 * from the fixed site base plus the given suffix, and the task's completion or failure listener
 * settles the emitter.
 */
package app.settings

import android.net.Uri
import com.google.android.gms.tasks.Task
import io.reactivex.Single
import io.reactivex.SingleEmitter

object DynamicLinkHelper {

    private fun requestShortLink(
        suffix: String,
        emitter: SingleEmitter<String>,
    ) {
        // Runs once per subscription, since Single.create invokes its lambda for each subscriber.
        com.google.firebase.dynamiclinks.FirebaseDynamicLinks
            .getInstance()
            .createDynamicLink()
            .setLink(Uri.parse("https://sample-app.example" + suffix))
            .setDomainUriPrefix("https://links.sample-app.example")
            .setAndroidParameters(com.google.firebase.dynamiclinks.DynamicLink.AndroidParameters.Builder().build())
            .setIosParameters(com.google.firebase.dynamiclinks.DynamicLink.IosParameters.Builder("com.example.sampleapp.ios").setAppStoreId("YOUR_APP_STORE_ID").build())
            .buildShortDynamicLink(2) // short link suffix
            .addOnCompleteListener { task -> handleLinkTask(emitter, task) }
            .addOnFailureListener { e -> handleLinkError(emitter, e) }
    }

    private fun handleLinkTask(emitter: SingleEmitter<String>, task: Task<com.google.firebase.dynamiclinks.ShortDynamicLink>) {
        // When task.isSuccessful is false nothing is emitted here.
        if (!task.isSuccessful) return
        val result = task.result
        val url = result?.shortLink?.toString()
        emitter.onSuccess(url!!)
    }

    /**
     * Logs the stack trace, then errors the Single so subscribers receive the Firebase exception.
     */
    private fun handleLinkError(emitter: SingleEmitter<String>, e: Exception) {
        e.printStackTrace()
        emitter.onError(e)
    }

    /**
     * Nothing is requested until subscription, and each subscriber triggers a separate Firebase
     * request.
     */
    fun createShortLinkSingle(suffix: String): Single<String> {
        return Single.create { emitter ->
            requestShortLink(suffix, emitter)
        }
    }
}
