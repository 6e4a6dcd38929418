/*
 * Describes the BNB coin as chain info. The constructor builds one fixed token record, and
 * getToken returns it.
 */
package chain.bnb;

import midas.base.model.Token;

import app.wallet.bridge.ChainInfo;

public final class BnbWallet  extends ChainInfo {

    private final Token token;

    public BnbWallet() {
        // Several string fields are left empty here. The class does not override
        // getDerivationPath, so it keeps whatever ChainInfo provides.
        this.token = new Token("", "", "BNB", "Binance Coin",
                "BNB","Binance Coin (or BNB) is a cryptocurrency (token) that was created by Binance back in 2017. " +
                "BNB had been initially issued as an ERC-20 token, but it was transferred to the main Binance Chain. BNB powers the Binance Ecosystem." +
                " As the native coin of Binance Chain, BNB has multiple use cases: fueling transactions on the Chain, paying for transaction fees on Binance Exchange, making in-store payments, and many more.",
                "https://raw.githubusercontent.com/example-org/assets/master/blockchains/binance/info/logo.png", 8, "",
                false, 0, 0);
    }

    @Override
    public Token getToken() {
        // Returns the same instance on every call, so all callers share one token record.
        return token;
    }
}
