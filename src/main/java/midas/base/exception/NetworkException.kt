package midas.base.exception

/** A node answered, but without the data the call needs. */
class NetworkException(message: String = "Network error") : Exception(message)
