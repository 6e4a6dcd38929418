/*
 * Callback that receives the chosen fee speed: standard, fast or custom.
 */
package com.fenbefen.wallet.screen.send;

public interface SendSpeedListener {
    /**
     * Fee Speed
     */
    enum FeeSpeed {
        standard,
        fast,
        custom
    }

    void onFeeSpeedSelected(FeeSpeed feeSpeed);
}
