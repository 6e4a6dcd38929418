/*
 * Binds the TokenWalletApi contract to CoinType.FIO as one shared object that keeps no fields of
 * its own. getNetwork is the only method answered here. Every other method forwards its arguments,
 * with this, to the matching static helper in TokenWalletApi.DefaultImpls. Import by key, mnemonic
 * or address, validation, sending, the create-wallet dialog, private-key lookup and channel lookup
 * therefore all run in that shared code, with this wallet as the subject. Callers reach it through
 * INSTANCE.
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

public final class FioWallet implements TokenWalletApi {

    /**
     * The single instance: the constructor is private and no other instance is created in the
     * class, so every caller shares this one.
     */
    public static final FioWallet INSTANCE = new FioWallet();

    private FioWallet(){}

    @Override
    public Single<WalletInfo> importPrivateKey(String privateKey) {
        return TokenWalletApi.DefaultImpls.importPrivateKey(this, privateKey);
    }


    @Override
    public List<WalletInfo> getWallets() {
        return TokenWalletApi.DefaultImpls.getWallets(this);
    }
    @Override
    public boolean isValidPrivateKey(String privateKey) {
        return TokenWalletApi.DefaultImpls.isValidPrivateKey(this, privateKey);
    }


    @Override
    public String getAddress() {
        return TokenWalletApi.DefaultImpls.getAddress(this);
    }

    @Override
    public boolean isValidAddress(String address) {
        return TokenWalletApi.DefaultImpls.isValidAddress(this, address);
    }

    @Override
    public ChainClient getKeyService(){
        return TokenWalletApi.DefaultImpls.getKeyService(this);
    }
    @Override
    public ChainCode getNetworkType() {
        return TokenWalletApi.DefaultImpls.getNetworkType(this);
    }

    /**
     * Token, toAddress, amount, fee and params go to the shared default exactly as given. No
     * checks are made here, and the returned Single is the shared default's own.
     */
    @Override
    public Single<String> sendToken(Token token, String toAddress, BigInteger amount, BigInteger fee, HashMap<String, Object> params) {
        return TokenWalletApi.DefaultImpls.sendToken(this, token, toAddress, amount, fee, params);
    }



    @Override
    public Single<WalletInfo> importAddress(String address) {
        return TokenWalletApi.DefaultImpls.importAddress(this, address);
    }

    /**
     * The phrase is handed on as one unchanged string; any parsing happens in the shared default.
     */
    @Override
    public Single<WalletInfo> importMnemonic(String passphrase) {
        return TokenWalletApi.DefaultImpls.importMnemonic(this, passphrase);
    }

    @Override
    public WalletInfo getWallet(){
        return TokenWalletApi.DefaultImpls.getWallet(this);
    }
    /**
     * The one answer fixed here instead of coming from TokenWalletApi.DefaultImpls; it sets this
     * wallet apart from others on the same defaults.
     */
    @Override
    public CoinType getNetwork() {
        return CoinType.FIO;
    }

    /**
     * Returns nothing; the caller learns the outcome only through the Boolean given to onAuth.
     */
    @Override
    public void showCreateWallet(FragmentManager fragmentManager, Function1<? super Boolean, Unit> onAuth) {
        TokenWalletApi.DefaultImpls.showCreateWallet(this, fragmentManager, onAuth);
    }

    @Override
    public BigDecimal getDecimalUnit(){
        return TokenWalletApi.DefaultImpls.getDecimalUnit(this);
    }

    /**
     * The class holds no fields, so nothing is cached here; each call asks the shared default
     * afresh.
     */
    @Override
    public String getPrivateKey() {
        return TokenWalletApi.DefaultImpls.getPrivateKey(this);
    }

    @Override
    public BaseChannel getChannel() {
        return TokenWalletApi.DefaultImpls.getChannel(this);
    }
}
