package random

import java.util.Random

/**
 * A source of random numbers backed by a [java.util.Random].
 */
abstract class RandomSource {
    abstract fun nextInt(rangeFrom: Int, rangeUntil: Int): Int

    abstract fun impl(): Random
}
