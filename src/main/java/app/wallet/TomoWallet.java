/*
 * Binds the CoinWallet contract to CoinType.TOMO as one shared object that keeps no fields of its
 * own. getNetwork is the only method answered here. Every other method forwards its arguments,
 * with this, to the matching static helper in CoinWallet.DefaultImpls. Import, validation,
 * sending, the create-wallet dialog, private-key lookup and channel lookup therefore all run in
 * that shared code, with this wallet as the subject. Callers reach it through INSTANCE.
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

import midas.network.ChainCode;

import kotlin.Unit;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;

public final class TomoWallet implements CoinWallet {

    /**
     * The single instance; the private constructor means callers cannot make another, so they all
     * share it.
     */
    public static final TomoWallet INSTANCE = new TomoWallet();

    private TomoWallet(){}

    @Override
    public Single<WalletInfo> importPrivateKey(String privateKey) {
        return CoinWallet.DefaultImpls.importPrivateKey(this, privateKey);
    }


    @Override
    public List<WalletInfo> getWallets() {
        return CoinWallet.DefaultImpls.getWallets(this);
    }
    @Override
    public boolean isValidPrivateKey(String privateKey) {
        return CoinWallet.DefaultImpls.isValidPrivateKey(this, privateKey);
    }


    @Override
    public String getAddress() {
        return CoinWallet.DefaultImpls.getAddress(this);
    }

    @Override
    public boolean isValidAddress(String address) {
        return CoinWallet.DefaultImpls.isValidAddress(this, address);
    }

    @Override
    public ChainClient getKeyService(){
        return CoinWallet.DefaultImpls.getKeyService(this);
    }
    @Override
    public ChainCode getNetworkType() {
        return CoinWallet.DefaultImpls.getNetworkType(this);
    }

    /**
     * Amount and fee go on as the same BigInteger values; params is passed by reference, so the
     * shared code works on the caller's own map.
     */
    @Override
    public Single<String> sendToken(Token token, String toAddress, BigInteger amount, BigInteger fee, HashMap<String, Object> params) {
        return CoinWallet.DefaultImpls.sendToken(this, token, toAddress, amount, fee, params);
    }



    @Override
    public Single<WalletInfo> importAddress(String address) {
        return CoinWallet.DefaultImpls.importAddress(this, address);
    }

    @Override
    public Single<WalletInfo> importMnemonic(String passphrase) {
        return CoinWallet.DefaultImpls.importMnemonic(this, passphrase);
    }

    @Override
    public WalletInfo getWallet(){
        return CoinWallet.DefaultImpls.getWallet(this);
    }
    /**
     * The only value decided here rather than in CoinWallet.DefaultImpls; it is what makes this
     * wallet differ from the others on those defaults.
     */
    @Override
    public CoinType getNetwork() {
        return CoinType.TOMO;
    }

    /**
     * Returns nothing; the result comes back only through the Boolean given to onAuth.
     */
    @Override
    public void showCreateWallet(FragmentManager fragmentManager, Function1<? super Boolean, Unit> onAuth) {
        CoinWallet.DefaultImpls.showCreateWallet(this, fragmentManager, onAuth);
    }

    @Override
    public BigDecimal getDecimalUnit(){
        return CoinWallet.DefaultImpls.getDecimalUnit(this);
    }

    @Override
    public String getPrivateKey() {
        return CoinWallet.DefaultImpls.getPrivateKey(this);
    }

    @Override
    public BaseChannel getChannel() {
        return CoinWallet.DefaultImpls.getChannel(this);
    }
}
