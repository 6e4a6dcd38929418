/*
 * Serves the BSC network through CoinWallet.DefaultImpls: the one INSTANCE forwards itself with
 * each caller argument, unchanged and in the same order, and returns the default's answer without
 * change. No field keeps state, so there is no required call order and nothing is cached.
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
 * Stateless singleton for the BSC network. Every member except getNetwork passes this to
 * CoinWallet.DefaultImpls rather than to the ChainWallet or TokenWalletApi defaults.
 */
public final class BscWallet implements CoinWallet {

    /**
     * Made once at class load and shared by every caller, since the constructor is private.
     */
    public static final BscWallet INSTANCE = new BscWallet();

    /**
     * Private, so no second instance can be built outside this class.
     */
    private BscWallet() {
    }

    @Override
    public CoinType getNetwork() {
        // A constant, the only answer this class gives without going through
        // CoinWallet.DefaultImpls.
        return CoinType.BSC;
    }

    @Override
    public String getPrivateKey() {
        return CoinWallet.DefaultImpls.getPrivateKey(this);
    }

    @Override
    public String getAddress() {
        return CoinWallet.DefaultImpls.getAddress(this);
    }

    @Override
    public ChainCode getNetworkType() {
        return CoinWallet.DefaultImpls.getNetworkType(this);
    }

    @Override
    public BaseChannel getChannel() {
        return CoinWallet.DefaultImpls.getChannel(this);
    }

    @Override
    public ChainClient getKeyService() {
        return CoinWallet.DefaultImpls.getKeyService(this);
    }

    @Override
    public BigDecimal getDecimalUnit() {
        return CoinWallet.DefaultImpls.getDecimalUnit(this);
    }

    @Override
    public boolean isValidAddress(String address) {
        return CoinWallet.DefaultImpls.isValidAddress(this, address);
    }

    @Override
    public boolean isValidPrivateKey(String key) {
        return CoinWallet.DefaultImpls.isValidPrivateKey(this, key);
    }

    @Override
    public io.reactivex.Single<WalletInfo> importPrivateKey(String privateKey) {
        // The private key is forwarded as given, with no prior call to isValidPrivateKey; the
        // WalletInfo comes back through the Single.
        return CoinWallet.DefaultImpls.importPrivateKey(this, privateKey);
    }

    @Override
    public io.reactivex.Single<WalletInfo> importAddress(String address) {
        return CoinWallet.DefaultImpls.importAddress(this, address);
    }

    @Override
    public io.reactivex.Single<WalletInfo> importMnemonic(String mnemonic) {
        return CoinWallet.DefaultImpls.importMnemonic(this, mnemonic);
    }

    @Override
    public void showCreateWallet(FragmentManager fm, Function1<? super Boolean, Unit> resultCallback) {
        // Returns nothing itself; the caller learns the outcome only from the Boolean passed to
        // resultCallback.
        CoinWallet.DefaultImpls.showCreateWallet(this, fm, resultCallback);
    }

    @Override
    public List<WalletInfo> getWallets() {
        return CoinWallet.DefaultImpls.getWallets(this);
    }

    @Override
    public WalletInfo getWallet() {
        return CoinWallet.DefaultImpls.getWallet(this);
    }

    @Override
    public io.reactivex.Single<String> sendToken(Token token,
                                        String toAddress,
                                        BigInteger amount,
                                        BigInteger decimals,
                                        HashMap<String, Object> metadata) {
        // Amount and decimals stay separate BigInteger values here, so any combining of the two
        // happens inside the default.
        return CoinWallet.DefaultImpls.sendToken(this, token, toAddress, amount, decimals, metadata);
    }
}
