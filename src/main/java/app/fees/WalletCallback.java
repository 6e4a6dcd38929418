/*
 * A callback contract for a fee and send flow. It checks an amount, supplies and receives fee
 * data, and reports the result of a broadcast.
 */
package app.fees;

import kotlin.jvm.functions.Function1;

import java.math.BigInteger;

import kotlin.Unit;

import app.chain4.FeeData;
import app.wallet.bridge.BroadcastResponse;

public interface WalletCallback {

    /**
     * The verdict is handed to func1 instead of being returned.
     */
    void verifyAmount(BigInteger amount, Function1<? super Boolean, Unit> func1);

    void onTransactionSent(BroadcastResponse response, Throwable error);

    FeeData getFeeData();

    void onFeeLoaded(FeeData fee, Throwable error);
}
