/*
 * Provides the MATIC coin wallet as one shared object. Address and key validation, imports, wallet
 * and key lookups, channel access, the create-wallet screen, the decimal unit and token sending
 * are each performed by CoinWallet.DefaultImpls, which receives this object. No fields are
 * declared here, so any state or required call sequence belongs to those defaults.
 */
package app.wallet;

import kotlin.jvm.functions.Function1;

import androidx.fragment.app.FragmentManager;

import app.wallet.bridge.BaseChannel;
import app.wallet.bridge.ChainClient;

import com.fenbefen.wallet.model.WalletInfo;
import com.fenbefen.wallet.model.crypto.Token;

import app.config.CoinType;

import io.reactivex.Single;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;

import midas.network.ChainCode;

import kotlin.Unit;

/**
 * Singleton wallet for CoinType.MATIC. Apart from getNetwork, each member passes this instance to
 * CoinWallet.DefaultImpls, so shared behaviour lives there.
 */
public final class PolygonWallet implements CoinWallet {
    /**
     * Built once when the class initializes and shared by every MATIC caller.
     */
    public static final PolygonWallet INSTANCE = new PolygonWallet();

    /**
     * Private, so that INSTANCE remains the sole object.
     */
    private PolygonWallet() {
    }

    @Override
    public ChainCode getNetworkType() {
        return CoinWallet.DefaultImpls.getNetworkType(this);
    }

    @Override
    public boolean isValidAddress(String str) {
        return CoinWallet.DefaultImpls.isValidAddress(this, str);
    }

    @Override
    public Single<WalletInfo> importPrivateKey(String str) {
        return CoinWallet.DefaultImpls.importPrivateKey(this, str);
    }

    @Override
    public void showCreateWallet(FragmentManager fragmentManager,
                                 Function1<? super Boolean, Unit> callback) {
        CoinWallet.DefaultImpls.showCreateWallet(this, fragmentManager, callback);
    }

    @Override
    public List<WalletInfo> getWallets() {
        return CoinWallet.DefaultImpls.getWallets(this);
    }

    @Override
    public Single<WalletInfo> importMnemonic(String str) {
        // The mnemonic goes through untouched. The returned Single is not subscribed here.
        return CoinWallet.DefaultImpls.importMnemonic(this, str);
    }

    @Override
    public String getAddress() {
        return CoinWallet.DefaultImpls.getAddress(this);
    }

    @Override
    public BaseChannel getChannel() {
        return CoinWallet.DefaultImpls.getChannel(this);
    }

    @Override
    public CoinType getNetwork() {
        // The only value this class supplies on its own. Changing it changes the coin that this
        // singleton reports to any caller.
        return CoinType.MATIC;
    }

    @Override
    public String getPrivateKey() {
        return CoinWallet.DefaultImpls.getPrivateKey(this);
    }

    @Override
    public ChainClient getKeyService() {
        return CoinWallet.DefaultImpls.getKeyService(this);
    }

    @Override
    public WalletInfo getWallet() {
        return CoinWallet.DefaultImpls.getWallet(this);
    }

    @Override
    public boolean isValidPrivateKey(String str) {
        return CoinWallet.DefaultImpls.isValidPrivateKey(this, str);
    }

    @Override
    public Single<String> sendToken(Token token, String str, BigInteger bigInteger, BigInteger bigInteger2,
                                 HashMap<String, Object> hashMap) {
        // The token, destination, both BigInteger values and the map are passed through unchanged
        // and in order. The defaults' Single comes back as is.
        return CoinWallet.DefaultImpls.sendToken(this, token, str, bigInteger, bigInteger2, hashMap);
    }

    @Override
    public BigDecimal getDecimalUnit() {
        return CoinWallet.DefaultImpls.getDecimalUnit(this);
    }

    @Override
    public Single<WalletInfo> importAddress(String str) {
        return CoinWallet.DefaultImpls.importAddress(this, str);
    }
}
