/*
 * Backs RandomSource with the calling thread's ThreadLocalRandom, so threads share no generator
 * state. nextInt includes rangeFrom, excludes rangeUntil, and throws unless rangeFrom <
 * rangeUntil.
 */
package random.impl

import random.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadRandomSource : RandomSource() {
    override fun nextInt(rangeFrom: Int, rangeUntil: Int): Int {
        return ThreadLocalRandom.current().nextInt(rangeFrom, rangeUntil)
    }

    override fun impl(): Random {
        return ThreadLocalRandom.current()
    }
}
