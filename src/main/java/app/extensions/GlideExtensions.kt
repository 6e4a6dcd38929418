/*
 * Glide helpers that set cache signatures and placeholders and load a URL with optional headers
 * into an ImageView. The load is skipped for empty URLs or destroyed activities.
 */
package app.extensions

import android.app.Activity
import android.widget.ImageView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey

/**
 * The signature counts whole periods of the given seconds since the epoch; with 86400 it changes
 * once per day.
 */
fun RequestManager.applySignature(seconds: Int): RequestManager {
    return applyDefaultRequestOptions(RequestOptions().signature(ObjectKey(System.currentTimeMillis()/1000/seconds)))
}

fun RequestManager.applyPlaceholder(image: Int): RequestManager {
    return applyDefaultRequestOptions(RequestOptions().placeholder(image).error(image))
}

fun ImageView.loadImageInto(
    url: String?,
    placeholder: Int? = null,
    headers: Headers? = null
) {
    // An empty URL shows the placeholder, if given, without starting Glide.
    if (url.isNullOrEmpty()) {
        placeholder?.let { this.setImageResource(it) }
        return
    }

    val context = this.context
    if (context is Activity && context.isDestroyed) return

    val request: RequestManager = DailyGlideProvider
        .createDailyGlideRequest(this.context)
        .apply {
            placeholder?.let { applyPlaceholder(it) }
        }

    // Fall back to Glide's default headers when none are given
    val finalHeaders: Headers = headers ?: Headers.DEFAULT

    request
        .load(GlideUrl(url, finalHeaders))
        .into(this)
}
