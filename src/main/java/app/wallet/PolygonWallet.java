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
 * CoinWallet.CoinWalletDefaults, so shared behaviour lives there.
 */
public final class PolygonWallet implements CoinWallet {
    /**
     * The constructor is private, so this field is the only instance callers can reach.
     */
    public static final PolygonWallet INSTANCE = new PolygonWallet();

    private PolygonWallet() {
    }

    @Override
    public ChainCode getNetworkType() {
        return CoinWallet.CoinWalletDefaults.getSettings(this);
    }

    @Override
    public boolean isValidAddress(String str) {
        return CoinWallet.CoinWalletDefaults.isValidAddress(this, str);
    }

    @Override
    public Single<WalletInfo> importPrivateKey(String str) {
        return CoinWallet.CoinWalletDefaults.walletFromPrivateKey(this, str);
    }

    @Override
    public void showCreateWallet(FragmentManager fragmentManager,
                                 Function1<? super Boolean, Unit> callback) {
        CoinWallet.CoinWalletDefaults.verifyPassword(this, fragmentManager, callback);
    }

    @Override
    public List<WalletInfo> getWallets() {
        return CoinWallet.CoinWalletDefaults.getWallets(this);
    }

    @Override
    public Single<WalletInfo> importMnemonic(String str) {
        return CoinWallet.CoinWalletDefaults.walletFromMnemonic(this, str);
    }

    @Override
    public String getAddress() {
        return CoinWallet.CoinWalletDefaults.readAddress(this);
    }

    @Override
    public BaseChannel getChannel() {
        return CoinWallet.CoinWalletDefaults.resolveChannel(this);
    }

    @Override
    public CoinType getNetwork() {
        // This is the only value the class decides itself. The remaining bodies match the other
        // CoinWallet singletons.
        return CoinType.MATIC;
    }

    @Override
    public String getPrivateKey() {
        return CoinWallet.CoinWalletDefaults.readPrivateKey(this);
    }

    @Override
    public ChainClient getKeyService() {
        return CoinWallet.CoinWalletDefaults.getConfig(this);
    }

    @Override
    public WalletInfo getWallet() {
        return CoinWallet.CoinWalletDefaults.getWalletInfo(this);
    }

    @Override
    public boolean isValidPrivateKey(String str) {
        return CoinWallet.CoinWalletDefaults.isValidPrivateKey(this, str);
    }

    @Override
    public Single<String> sendToken(Token token, String str, BigInteger bigInteger, BigInteger bigInteger2,
                                 HashMap<String, Object> hashMap) {
        // Every argument goes on to the defaults unchanged and in its original order.
        return CoinWallet.CoinWalletDefaults.transfer(this, token, str, bigInteger, bigInteger2, hashMap);
    }

    @Override
    public BigDecimal getDecimalUnit() {
        return CoinWallet.CoinWalletDefaults.getBalance(this);
    }

    @Override
    public Single<WalletInfo> importAddress(String str) {
        return CoinWallet.CoinWalletDefaults.walletFromAddress(this, str);
    }
}
