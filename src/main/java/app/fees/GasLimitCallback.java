package app.fees;

import java.math.BigInteger;

public interface GasLimitCallback extends WalletCallback {

    /**
     * The estimate and failure arrive together; check error before using gasLimit.
     */
    void onGasLimitEstimated(BigInteger gasLimit, Throwable error);

}
