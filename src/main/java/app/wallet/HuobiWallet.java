/*
 * Provides the HT coin wallet as one shared object. Address and private-key checks, the three
 * import paths, wallet and key lookups, channel access, the create-wallet screen, the decimal unit
 * and token sending all run in CoinWallet.DefaultImpls, which receives this object on every call.
 * The class declares no fields, so it adds no state or call-order rules beyond those of the
 * defaults.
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
 * Singleton wallet for CoinType.HT. Every member except getNetwork forwards to
 * CoinWallet.DefaultImpls with this instance, so shared behaviour is changed there, not
 * here.
 */
public final class HuobiWallet implements CoinWallet {
    /**
     * Created once when the class is initialized, and shared by every caller that needs the HT
     * wallet.
     */
    public static final HuobiWallet INSTANCE = new HuobiWallet();

    /**
     * Private, so no second object can be built beside INSTANCE.
     */
    private HuobiWallet() {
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
        // The Single is returned exactly as the defaults build it. Nothing here subscribes to it.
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
        // The only answer this class gives by itself. Editing it changes the coin that this
        // singleton reports to any caller.
        return CoinType.HT;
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
        // The token, the destination string, both BigInteger values and the map are passed on
        // unchanged and in the same order. The resulting Single comes back untouched.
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
