/*
 * Describes the NEO chain as chain info. It holds a fixed token record and a BIP-44 style
 * derivation path, both set when the object is created and returned unchanged by the overridden
 * getters.
 */
package chain.neo;

import midas.base.model.Token;

import app.wallet.bridge.ChainInfo;

public final class NeoWallet  extends ChainInfo  {

    /**
     * Reading the path under BIP-44: purpose 44, coin type 888, account 0, external chain 0 and
     * address index 0. An apostrophe marks a hardened level.
     */
    private final String derivationPath  =  "m/44'/888'/0'/0/0";

    private final Token token;

    public NeoWallet() {
        // Unlike the BNB record, the first two arguments are filled in here. The long hex string
        // is passed on unchanged.
        this.token = new Token("NEO", "c56f33fc6ecfcd0c225c4ab356fee59390af8560be0e930faebe74a6daff7c9b",
                "NEO", "NEO", "NEO",
                "NEO is a non-profit community-driven blockchain project founded in 2014. It utilizes blockchain technology and " +
                        "digital identity to digitize assets and automate the management of digital assets using smart contracts. " +
                        "Using a distributed network,  it aims to create a \"Smart Economy\".",
                "https://raw.githubusercontent.com/example-org/assets/master/blockchains/neo/info/logo.png", 0, "", false,
                0, 0);
    }

    @Override
    public Token getToken() {
        return token;
    }

    @Override
    public String getDerivationPath() {
        return derivationPath;
    }
}
