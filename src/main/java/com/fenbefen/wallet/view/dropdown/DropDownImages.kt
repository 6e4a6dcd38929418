package com.fenbefen.wallet.view.dropdown

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders

/**
 * Shows a drop-down row's logo: a drawable resource id written as text (such as "2131230890"), or
 * an image URL loaded with the given request headers. A blank logo clears the image.
 */
internal fun ImageView.showLogo(logo: String?, headers: Map<String, String> = emptyMap()) {
    val resId = logo?.toIntOrNull()
    when {
        logo.isNullOrBlank() -> setImageDrawable(null)
        resId != null -> setImageResource(resId)
        else -> {
            val source: Any = if (headers.isEmpty()) logo else GlideUrl(
                logo,
                LazyHeaders.Builder().apply { headers.forEach { (k, v) -> addHeader(k, v) } }.build()
            )
            Glide.with(this).load(source).into(this)
        }
    }
}
