/*
 * Signals that an account balance is too low for an operation.
 */
package midas.base.exception

public class InsufficientBalanceException(
    message: String = "Insufficient balance",
) : Exception(message)
