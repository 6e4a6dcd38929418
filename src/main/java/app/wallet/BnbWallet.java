/*
 * Serves the BNB network by passing itself and each argument, unchanged and in order, to the
 * matching TokenWalletApi.DefaultImpls method and returning that result directly. Nothing is
 * stored between calls, so callers may use the methods in any order through the shared INSTANCE.
 * getNetwork is the single member with its own answer.
 */
package app.wallet;

import kotlin.jvm.functions.Function1;

import androidx.fragment.app.FragmentManager;

import app.wallet.bridge.BaseChannel;
import app.wallet.bridge.ChainClient;
import app.config.CoinType;

import com.fenbefen.wallet.model.WalletInfo;
import com.fenbefen.wallet.model.crypto.Token;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;

import midas.network.ChainCode;

import kotlin.Unit;

/**
 * Stateless singleton for the BNB network. Apart from getNetwork, every member passes this to
 * TokenWalletApi.DefaultImpls, so the shared behaviour lives there rather than here.
 */
public final class BnbWallet implements TokenWalletApi {

    /**
     * Initialised once when the class loads; with a private constructor this stays the only
     * instance.
     */
    public static final BnbWallet INSTANCE = new BnbWallet();

    /**
     * Private, which blocks creation of further instances from outside the class.
     */
    private BnbWallet() {
    }

    @Override
    public CoinType getNetwork() {
        // Returned directly rather than from TokenWalletApi.DefaultImpls, so changing it changes
        // only what this wallet reports as its network.
        return CoinType.BNB;
    }

    @Override
    public String getPrivateKey() {
        return TokenWalletApi.DefaultImpls.getPrivateKey(this);
    }

    @Override
    public String getAddress() {
        return TokenWalletApi.DefaultImpls.getAddress(this);
    }

    @Override
    public ChainCode getNetworkType() {
        return TokenWalletApi.DefaultImpls.getNetworkType(this);
    }

    @Override
    public BaseChannel getChannel() {
        return TokenWalletApi.DefaultImpls.getChannel(this);
    }

    @Override
    public ChainClient getKeyService() {
        return TokenWalletApi.DefaultImpls.getKeyService(this);
    }

    @Override
    public BigDecimal getDecimalUnit() {
        return TokenWalletApi.DefaultImpls.getDecimalUnit(this);
    }

    @Override
    public boolean isValidAddress(String address) {
        // The address goes to the default together with this instance, so the check is made there
        // rather than by any code in this class.
        return TokenWalletApi.DefaultImpls.isValidAddress(this, address);
    }

    @Override
    public boolean isValidPrivateKey(String key) {
        return TokenWalletApi.DefaultImpls.isValidPrivateKey(this, key);
    }

    @Override
    public io.reactivex.Single<WalletInfo> importPrivateKey(String privateKey) {
        return TokenWalletApi.DefaultImpls.importPrivateKey(this, privateKey);
    }

    @Override
    public io.reactivex.Single<WalletInfo> importAddress(String address) {
        return TokenWalletApi.DefaultImpls.importAddress(this, address);
    }

    @Override
    public io.reactivex.Single<WalletInfo> importMnemonic(String mnemonic) {
        return TokenWalletApi.DefaultImpls.importMnemonic(this, mnemonic);
    }

    @Override
    public void showCreateWallet(FragmentManager fm, Function1<? super Boolean, Unit> resultCallback) {
        // Void: the result the default reports comes back to the caller through the Boolean given
        // to resultCallback.
        TokenWalletApi.DefaultImpls.showCreateWallet(this, fm, resultCallback);
    }

    @Override
    public List<WalletInfo> getWallets() {
        return TokenWalletApi.DefaultImpls.getWallets(this);
    }

    @Override
    public WalletInfo getWallet() {
        return TokenWalletApi.DefaultImpls.getWallet(this);
    }

    @Override
    public io.reactivex.Single<String> sendToken(Token token,
                                        String toAddress,
                                        BigInteger amount,
                                        BigInteger decimals,
                                        HashMap<String, Object> metadata) {
        // Token, address, amount, decimals and metadata reach the default exactly as passed; the
        // resulting String is delivered through the Single.
        return TokenWalletApi.DefaultImpls.sendToken(this, token, toAddress, amount, decimals, metadata);
    }
}
