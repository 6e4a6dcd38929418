package app.settings;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The remote-config keys the app reads, each with the value the app ships with.
 */
public enum ConfigKey {
    /** Coin name to its explorer's transaction URL prefix. */
    explorer("{\"BTC\":\"https://blockchair.com/bitcoin/transaction/\",\"ETH\":\"https://etherscan.io/tx/\","
            + "\"BSC\":\"https://bscscan.com/tx/\",\"TRX\":\"https://tronscan.org/#/transaction/\","
            + "\"MCASH\":\"https://mcashscan.io/#/transaction/\"}"),
    /** Chains whose coins are delisted: a JSON array of chain names. */
    coin_delist("[]"),
    /** FIO address registration page; the public key is appended. */
    fio_url("https://reg.fioprotocol.io/ref/wallet?publicKey="),
    /** News language key to its display title. */
    news_language("{\"en\":\"English\",\"es\":\"Español\",\"vi\":\"Tiếng Việt\"}"),
    /** Chain name to the RPC nodes a user may choose from. */
    custom_rpc("{\"ETH\":[\"https://cloudflare-eth.com\"],\"BSC\":[\"https://bsc-dataseed.binance.org\"]}");

    private final String rawString;

    ConfigKey(String rawString) {
        this.rawString = rawString;
    }

    public String getRawString() {
        return rawString;
    }

    /** The value read as a JSON array of strings; empty when it is not one. */
    public List<String> getStringList() {
        List<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(rawString);
            for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        } catch (Exception ignored) {
        }
        return list;
    }
}
