package app.keypad

/**
 * Outcome of an authentication step (biometric prompt or PIN pad): onComplete once the user is
 * verified, onFailure for each refused attempt or an aborted prompt.
 */
interface PinKeypadListener {
    fun onComplete()

    fun onFailure()
}
