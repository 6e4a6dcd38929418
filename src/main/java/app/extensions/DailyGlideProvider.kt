/*
 * Builds a Glide request manager whose cache signature changes once per day, so cached images are
 * fetched again daily.
 */
package app.extensions

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

object DailyGlideProvider {
    fun createDailyGlideRequest(context: Context): RequestManager {
        return Glide.with(context).applySignature(60 * 60 * 24)
    }
}
