package app.fees;

import java.math.BigInteger;

public interface BalanceCallback extends WalletCallback {

    /**
     * Balance and failure arrive together; check error before using balance.
     */
    void onBalanceLoaded(BigInteger balance, Throwable error);

}
