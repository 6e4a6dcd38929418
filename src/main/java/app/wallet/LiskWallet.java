/*
 * Provides the LSK wallet as a single shared object on the TokenWalletApi contract. Address and
 * private-key validation, imports by key, mnemonic or address, wallet and key lookups, channel
 * access, the create-wallet screen, the decimal unit and token sending all run in
 * TokenWalletApi.DefaultImpls, with this object passed in. Because the class declares no fields,
 * any state or call order comes from those defaults.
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
 * Singleton wallet for CoinType.LSK, built on TokenWalletApi rather than CoinWallet. Each member
 * except getNetwork forwards to TokenWalletApi.DefaultImpls with this instance. Changes
 * to shared handling go in those defaults.
 */
public final class LiskWallet implements TokenWalletApi {
    /**
     * Initialized once with the class and shared by every caller needing the LSK wallet.
     */
    public static final LiskWallet INSTANCE = new LiskWallet();

    /**
     * Private, so INSTANCE is the only object of this type.
     */
    private LiskWallet() {
    }

    @Override
    public ChainCode getNetworkType() {
        return TokenWalletApi.DefaultImpls.getNetworkType(this);
    }

    @Override
    public boolean isValidAddress(String str) {
        return TokenWalletApi.DefaultImpls.isValidAddress(this, str);
    }

    @Override
    public Single<WalletInfo> importPrivateKey(String str) {
        return TokenWalletApi.DefaultImpls.importPrivateKey(this, str);
    }

    @Override
    public void showCreateWallet(FragmentManager fragmentManager,
                                 Function1<? super Boolean, Unit> callback) {
        TokenWalletApi.DefaultImpls.showCreateWallet(this, fragmentManager, callback);
    }

    @Override
    public List<WalletInfo> getWallets() {
        return TokenWalletApi.DefaultImpls.getWallets(this);
    }

    @Override
    public Single<WalletInfo> importMnemonic(String str) {
        // The mnemonic string is passed on as given, and the defaults' Single is returned without
        // being subscribed here.
        return TokenWalletApi.DefaultImpls.importMnemonic(this, str);
    }

    @Override
    public String getAddress() {
        return TokenWalletApi.DefaultImpls.getAddress(this);
    }

    @Override
    public BaseChannel getChannel() {
        return TokenWalletApi.DefaultImpls.getChannel(this);
    }

    @Override
    public CoinType getNetwork() {
        // The only member answered in this class itself. Changing it changes the coin this
        // singleton reports everywhere it is used.
        return CoinType.LSK;
    }

    @Override
    public String getPrivateKey() {
        return TokenWalletApi.DefaultImpls.getPrivateKey(this);
    }

    @Override
    public ChainClient getKeyService() {
        return TokenWalletApi.DefaultImpls.getKeyService(this);
    }

    @Override
    public WalletInfo getWallet() {
        return TokenWalletApi.DefaultImpls.getWallet(this);
    }

    @Override
    public boolean isValidPrivateKey(String str) {
        return TokenWalletApi.DefaultImpls.isValidPrivateKey(this, str);
    }

    @Override
    public Single<String> sendToken(Token token, String str, BigInteger bigInteger, BigInteger bigInteger2,
                                 HashMap<String, Object> hashMap) {
        // The token, target string, both BigInteger values and the map reach the defaults
        // unchanged and in order. Their Single is returned as is.
        return TokenWalletApi.DefaultImpls.sendToken(this, token, str, bigInteger, bigInteger2,
                hashMap);
    }

    @Override
    public BigDecimal getDecimalUnit() {
        return TokenWalletApi.DefaultImpls.getDecimalUnit(this);
    }

    @Override
    public Single<WalletInfo> importAddress(String str) {
        return TokenWalletApi.DefaultImpls.importAddress(this, str);
    }
}
