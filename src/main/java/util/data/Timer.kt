/*
 * Wall-clock milliseconds, and a helper that runs a block on the main dispatcher after a delay.
 */
package util.data

import com.soywiz.klock.DateTime
import kotlin.math.roundToLong
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun nowMillis(): Long {
    return DateTime.nowUnixLong()
}

fun delay(seconds: Double, block: () -> Unit) {
    MainScope().launch {
        // A delay of 1.5 seconds rounds to 1500 ms.
        val millis = (seconds * 1000).roundToLong()
        delay(millis)
        block()
    }
}
