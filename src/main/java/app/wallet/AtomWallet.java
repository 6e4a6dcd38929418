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
 * Stateless singleton for the ATOM network. Apart from getNetwork, every member passes this to
 * TokenWalletApi.TokenWalletApiDefaults, so the shared behaviour lives there rather than here.
 */
public final class AtomWallet implements TokenWalletApi {

    /**
     * The only instance; callers should use it rather than construct their own.
     */
    public static final AtomWallet INSTANCE = new AtomWallet();

    /**
     * Private so that INSTANCE stays the single object of this class.
     */
    private AtomWallet() {
    }

    /**
     * Fixed constant; the one value here not obtained from the defaults.
     */
    @Override
    public CoinType getNetwork() {
        return CoinType.ATOM;
    }

    @Override
    public String getPrivateKey() {
        return TokenWalletApi.TokenWalletApiDefaults.getWalletName(this);
    }

    @Override
    public String getAddress() {
        return TokenWalletApi.TokenWalletApiDefaults.getPrivateKeyText(this);
    }

    @Override
    public ChainCode getNetworkType() {
        return TokenWalletApi.TokenWalletApiDefaults.getChainConfig(this);
    }

    @Override
    public BaseChannel getChannel() {
        return TokenWalletApi.TokenWalletApiDefaults.getProtocolClient(this);
    }

    @Override
    public ChainClient getKeyService() {
        return TokenWalletApi.TokenWalletApiDefaults.getTransferService(this);
    }

    @Override
    public BigDecimal getDecimalUnit() {
        return TokenWalletApi.TokenWalletApiDefaults.getBalance(this);
    }

    @Override
    public boolean isValidAddress(String address) {
        return TokenWalletApi.TokenWalletApiDefaults.isValidAddress(this, address);
    }

    @Override
    public boolean isValidPrivateKey(String key) {
        return TokenWalletApi.TokenWalletApiDefaults.isValidPrivateKey(this, key);
    }

    @Override
    public io.reactivex.Single<WalletInfo> importPrivateKey(String privateKey) {
        return TokenWalletApi.TokenWalletApiDefaults.importWalletByPrivateKey(this, privateKey);
    }

    @Override
    public io.reactivex.Single<WalletInfo> importAddress(String address) {
        return TokenWalletApi.TokenWalletApiDefaults.importWalletByAddress(this, address);
    }

    @Override
    public io.reactivex.Single<WalletInfo> importMnemonic(String mnemonic) {
        return TokenWalletApi.TokenWalletApiDefaults.importWalletByMnemonic(this, mnemonic);
    }

    /**
     * The callback is passed on as given; nothing in this class calls it.
     */
    @Override
    public void showCreateWallet(FragmentManager fm, Function1<? super Boolean, Unit> resultCallback) {
        TokenWalletApi.TokenWalletApiDefaults.showBiometricPrompt(this, fm, resultCallback);
    }

    @Override
    public List<WalletInfo> getWallets() {
        return TokenWalletApi.TokenWalletApiDefaults.getWallets(this);
    }

    @Override
    public WalletInfo getWallet() {
        return TokenWalletApi.TokenWalletApiDefaults.getCurrentWallet(this);
    }

    /**
     * No unit scaling happens in this class; amount, decimals and metadata go through as received.
     */
    @Override
    public io.reactivex.Single<String> sendToken(Token token,
                                        String toAddress,
                                        BigInteger amount,
                                        BigInteger decimals,
                                        HashMap<String, Object> metadata) {
        return TokenWalletApi.TokenWalletApiDefaults.sendTokenObservable(this, token, toAddress, amount, decimals, metadata);
    }
}
