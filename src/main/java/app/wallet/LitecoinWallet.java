/*
 * Provides the LTC wallet as a single shared object on the ChainWallet contract. Key and address
 * checks, the three import paths, wallet and key lookups, channel access, the create-wallet
 * screen, the decimal unit and token sending run in ChainWallet.DefaultImpls, which receives this
 * object on each call. The class keeps no fields, so it introduces no shared state or ordering
 * rules of its own.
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
 * Singleton wallet for CoinType.LTC on the ChainWallet interface. Apart from getNetwork and
 * getChainId, every member hands this instance to ChainWallet.DefaultImpls.
 */
public final class LitecoinWallet implements ChainWallet {
    /**
     * Created during class initialization and reused by all callers that need the LTC wallet.
     */
    public static final LitecoinWallet INSTANCE = new LitecoinWallet();

    /**
     * Private, so no instance other than INSTANCE can exist.
     */
    private LitecoinWallet() {
    }

    @Override
    public ChainCode getNetworkType() {
        return ChainWallet.DefaultImpls.getNetworkType(this);
    }

    @Override
    public boolean isValidAddress(String str) {
        return ChainWallet.DefaultImpls.isValidAddress(this, str);
    }

    @Override
    public Single<WalletInfo> importPrivateKey(String str) {
        return ChainWallet.DefaultImpls.importPrivateKey(this, str);
    }

    @Override
    public long getChainId() {
        // This is a fixed constant, returned directly rather than taken from DefaultImpls. Changing it
        // changes what this wallet reports for every caller.
        return 90L;
    }

    @Override
    public void showCreateWallet(FragmentManager fragmentManager,
                                 Function1<? super Boolean, Unit> callback) {
        ChainWallet.DefaultImpls.showCreateWallet(this, fragmentManager, callback);
    }

    @Override
    public List<WalletInfo> getWallets() {
        return ChainWallet.DefaultImpls.getWallets(this);
    }

    @Override
    public Single<WalletInfo> importMnemonic(String str) {
        // The mnemonic is forwarded as received. The Single from the defaults is returned without
        // being subscribed here.
        return ChainWallet.DefaultImpls.importMnemonic(this, str);
    }

    @Override
    public String getAddress() {
        return ChainWallet.DefaultImpls.getAddress(this);
    }

    @Override
    public BaseChannel getChannel() {
        return ChainWallet.DefaultImpls.getChannel(this);
    }

    @Override
    public CoinType getNetwork() {
        // One of only two values this class decides itself. Editing it changes the coin this
        // singleton reports to every caller.
        return CoinType.LTC;
    }

    @Override
    public String getPrivateKey() {
        // Returns whatever string the defaults produce for this object. Nothing is cached or
        // altered here.
        return ChainWallet.DefaultImpls.getPrivateKey(this);
    }

    @Override
    public ChainClient getKeyService() {
        return ChainWallet.DefaultImpls.getKeyService(this);
    }

    @Override
    public WalletInfo getWallet() {
        return ChainWallet.DefaultImpls.getWallet(this);
    }

    @Override
    public boolean isValidPrivateKey(String str) {
        return ChainWallet.DefaultImpls.isValidPrivateKey(this, str);
    }

    @Override
    public Single<String> sendToken(Token token, String str, BigInteger bigInteger, BigInteger bigInteger2,
                                 HashMap<String, Object> hashMap) {
        // All arguments are handed on unchanged and in their original order, and the defaults'
        // Single is returned directly.
        return ChainWallet.DefaultImpls.sendToken(this, token, str, bigInteger, bigInteger2, hashMap);
    }

    @Override
    public BigDecimal getDecimalUnit() {
        return ChainWallet.DefaultImpls.getDecimalUnit(this);
    }

    @Override
    public Single<WalletInfo> importAddress(String str) {
        return ChainWallet.DefaultImpls.importAddress(this, str);
    }
}
