/*
 * Ties the ChainWallet contract to CoinType.XZC and a fixed chain id of 437, and exposes the
 * result as one shared object with no fields of its own. Only those two values are answered here.
 * Every other method forwards its arguments, together with this, to the matching static helper in
 * ChainWallet.DefaultImpls. Key and mnemonic import, address checks, sending, the create-wallet
 * dialog and channel lookup therefore all run in that shared code, with this wallet as the
 * subject. Callers reach it through INSTANCE.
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

public final class ZcoinWallet implements ChainWallet {

    /**
     * The single instance; because the constructor is private, all callers work with this one
     * object.
     */
    public static final ZcoinWallet INSTANCE = new ZcoinWallet();

    private ZcoinWallet(){}

    /**
     * Fixed at 437 rather than taken from DefaultImpls; this and getNetwork are the only values
     * the class decides itself.
     */
    @Override
    public long getChainId(){ return 437; }

    @Override
    public Single<WalletInfo> importPrivateKey(String privateKey) {
        return ChainWallet.DefaultImpls.importPrivateKey(this, privateKey);
    }


    @Override
    public List<WalletInfo> getWallets() {
        return ChainWallet.DefaultImpls.getWallets(this);
    }
    @Override
    public boolean isValidPrivateKey(String privateKey) {
        return ChainWallet.DefaultImpls.isValidPrivateKey(this, privateKey);
    }


    @Override
    public String getAddress() {
        return ChainWallet.DefaultImpls.getAddress(this);
    }

    @Override
    public boolean isValidAddress(String address) {
        return ChainWallet.DefaultImpls.isValidAddress(this, address);
    }

    @Override
    public ChainClient getKeyService(){
        return ChainWallet.DefaultImpls.getKeyService(this);
    }
    @Override
    public ChainCode getNetworkType() {
        return ChainWallet.DefaultImpls.getNetworkType(this);
    }

    /**
     * Amount and fee arrive as BigInteger and pass through as given; params is passed by
     * reference, so the shared code reads the caller's own map.
     */
    @Override
    public Single<String> sendToken(Token token, String toAddress, BigInteger amount, BigInteger fee, HashMap<String, Object> params) {
        return ChainWallet.DefaultImpls.sendToken(this, token, toAddress, amount, fee, params);
    }



    @Override
    public Single<WalletInfo> importAddress(String address) {
        return ChainWallet.DefaultImpls.importAddress(this, address);
    }

    @Override
    public Single<WalletInfo> importMnemonic(String passphrase) {
        return ChainWallet.DefaultImpls.importMnemonic(this, passphrase);
    }

    @Override
    public WalletInfo getWallet(){
        return ChainWallet.DefaultImpls.getWallet(this);
    }
    @Override
    public CoinType getNetwork() {
        return CoinType.XZC;
    }

    /**
     * Returns nothing; the result is delivered only through the Boolean passed to onAuth.
     */
    @Override
    public void showCreateWallet(FragmentManager fragmentManager, Function1<? super Boolean, Unit> onAuth) {
        ChainWallet.DefaultImpls.showCreateWallet(this, fragmentManager, onAuth);
    }

    @Override
    public BigDecimal getDecimalUnit(){
        return ChainWallet.DefaultImpls.getDecimalUnit(this);
    }

    @Override
    public String getPrivateKey() {
        return ChainWallet.DefaultImpls.getPrivateKey(this);
    }

    @Override
    public BaseChannel getChannel() {
        return ChainWallet.DefaultImpls.getChannel(this);
    }
}
