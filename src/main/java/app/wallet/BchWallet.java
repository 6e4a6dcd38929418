/*
 * Serves the BCH network by forwarding each call to ChainWallet.DefaultImpls with this instance
 * and the caller's arguments, unchanged and in the same order, and returning the default's result
 * as is. No field holds data, so calls need no set order and share nothing beyond the single
 * INSTANCE. Only getNetwork and getChainId answer from this class, both with constants.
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
 * Stateless singleton for the BCH network. Every member except getNetwork and getChainId passes
 * this to ChainWallet.DefaultImpls.
 */
public final class BchWallet implements ChainWallet {

    /**
     * Created once at class load; the private constructor makes this the one instance callers use.
     */
    public static final BchWallet INSTANCE = new BchWallet();

    /**
     * Private, so no other class can create a second instance.
     */
    private BchWallet() {
    }

    @Override
    public CoinType getNetwork() {
        // A constant answered here, so it does not depend on ChainWallet.DefaultImpls.
        return CoinType.BCH;
    }

    @Override
    public String getPrivateKey() {
        return ChainWallet.DefaultImpls.getPrivateKey(this);
    }

    @Override
    public String getAddress() {
        return ChainWallet.DefaultImpls.getAddress(this);
    }

    @Override
    public ChainCode getNetworkType() {
        return ChainWallet.DefaultImpls.getNetworkType(this);
    }

    @Override
    public BaseChannel getChannel() {
        return ChainWallet.DefaultImpls.getChannel(this);
    }

    @Override
    public ChainClient getKeyService() {
        return ChainWallet.DefaultImpls.getKeyService(this);
    }

    @Override
    public BigDecimal getDecimalUnit() {
        return ChainWallet.DefaultImpls.getDecimalUnit(this);
    }

    /**
     * Fixed per class rather than taken from ChainWallet.DefaultImpls; changing it changes the chain
     * id this wallet reports.
     */
    @Override
    public long getChainId() {
        // A literal, so every call returns the same value with no lookup and no call into
        // ChainWallet.DefaultImpls.
        return 1L;
    }

    @Override
    public boolean isValidAddress(String address) {
        return ChainWallet.DefaultImpls.isValidAddress(this, address);
    }

    @Override
    public boolean isValidPrivateKey(String key) {
        return ChainWallet.DefaultImpls.isValidPrivateKey(this, key);
    }

    @Override
    public io.reactivex.Single<WalletInfo> importPrivateKey(String privateKey) {
        // The address is not checked here before the import; the WalletInfo arrives through the
        // returned Single.
        return ChainWallet.DefaultImpls.importPrivateKey(this, privateKey);
    }

    @Override
    public io.reactivex.Single<WalletInfo> importAddress(String address) {
        return ChainWallet.DefaultImpls.importAddress(this, address);
    }

    @Override
    public io.reactivex.Single<WalletInfo> importMnemonic(String mnemonic) {
        return ChainWallet.DefaultImpls.importMnemonic(this, mnemonic);
    }

    @Override
    public void showCreateWallet(FragmentManager fm, Function1<? super Boolean, Unit> resultCallback) {
        // The method returns nothing; the default's Boolean outcome reaches the caller only by way
        // of resultCallback.
        ChainWallet.DefaultImpls.showCreateWallet(this, fm, resultCallback);
    }

    @Override
    public List<WalletInfo> getWallets() {
        return ChainWallet.DefaultImpls.getWallets(this);
    }

    @Override
    public WalletInfo getWallet() {
        return ChainWallet.DefaultImpls.getWallet(this);
    }

    @Override
    public io.reactivex.Single<String> sendToken(Token token,
                                        String toAddress,
                                        BigInteger amount,
                                        BigInteger decimals,
                                        HashMap<String, Object> metadata) {
        // All five arguments pass through untouched, so any use of decimals on amount and any
        // reading of metadata happen in the default.
        return ChainWallet.DefaultImpls.sendToken(this, token, toAddress, amount, decimals, metadata);
    }
}
