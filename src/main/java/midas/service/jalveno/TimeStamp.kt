package midas.service.jalveno

/** A moment as epoch milliseconds, as JalvenoTransaction's dates are kept. */
typealias TimeStamp = Long
