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
 * except getNetwork forwards to TokenWalletApi.TokenWalletApiDefaults with this instance. Changes
 * to shared handling go in those defaults.
 */
public final class LiskWallet implements TokenWalletApi {
    /**
     * Callers use this one instance; the private constructor prevents others.
     */
    public static final LiskWallet INSTANCE = new LiskWallet();

    private LiskWallet() {
    }

    @Override
    public ChainCode getNetworkType() {
        return TokenWalletApi.TokenWalletApiDefaults.getChainConfig(this);
    }

    @Override
    public boolean isValidAddress(String str) {
        return TokenWalletApi.TokenWalletApiDefaults.isValidAddress(this, str);
    }

    @Override
    public Single<WalletInfo> importPrivateKey(String str) {
        return TokenWalletApi.TokenWalletApiDefaults.importWalletByPrivateKey(this, str);
    }

    @Override
    public void showCreateWallet(FragmentManager fragmentManager,
                                 Function1<? super Boolean, Unit> callback) {
        TokenWalletApi.TokenWalletApiDefaults.showBiometricPrompt(this, fragmentManager, callback);
    }

    @Override
    public List<WalletInfo> getWallets() {
        return TokenWalletApi.TokenWalletApiDefaults.getWallets(this);
    }

    @Override
    public Single<WalletInfo> importMnemonic(String str) {
        return TokenWalletApi.TokenWalletApiDefaults.importWalletByMnemonic(this, str);
    }

    @Override
    public String getAddress() {
        return TokenWalletApi.TokenWalletApiDefaults.getPrivateKeyText(this);
    }

    @Override
    public BaseChannel getChannel() {
        return TokenWalletApi.TokenWalletApiDefaults.getProtocolClient(this);
    }

    @Override
    public CoinType getNetwork() {
        // The only member not forwarded. It is what distinguishes this wallet from other
        // TokenWalletApi implementations.
        return CoinType.LSK;
    }

    @Override
    public String getPrivateKey() {
        return TokenWalletApi.TokenWalletApiDefaults.getWalletName(this);
    }

    @Override
    public ChainClient getKeyService() {
        return TokenWalletApi.TokenWalletApiDefaults.getTransferService(this);
    }

    @Override
    public WalletInfo getWallet() {
        return TokenWalletApi.TokenWalletApiDefaults.getCurrentWallet(this);
    }

    @Override
    public boolean isValidPrivateKey(String str) {
        return TokenWalletApi.TokenWalletApiDefaults.isValidPrivateKey(this, str);
    }

    @Override
    public Single<String> sendToken(Token token, String str, BigInteger bigInteger, BigInteger bigInteger2,
                                 HashMap<String, Object> hashMap) {
        // All five arguments reach the defaults unchanged and in the same order.
        return TokenWalletApi.TokenWalletApiDefaults.sendTokenObservable(this, token, str, bigInteger, bigInteger2,
                hashMap);
    }

    @Override
    public BigDecimal getDecimalUnit() {
        return TokenWalletApi.TokenWalletApiDefaults.getBalance(this);
    }

    @Override
    public Single<WalletInfo> importAddress(String str) {
        return TokenWalletApi.TokenWalletApiDefaults.importWalletByAddress(this, str);
    }
}
