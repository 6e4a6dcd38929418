/*
 * Four claim states, each holding a fixed integer code from 0 to 3 that getStatus returns.
 */
package com.fenbefen.wallet.model.lucky;

public enum LuckyClaimStatus {
    CLAIM(0),
    CLAIMED(1),
    PENDING(2),
    PROCESSING(3);

    private final int status;

    LuckyClaimStatus(int status) {
        this.status = status;
    }

    public final int getStatus() {
        return this.status;
    }
}
