/*
 * Adds to the wallet callback a hook that receives the loaded UTXOs or an error.
 */
package app.fees;

import java.util.List;

import midas.base.model.UTXO;

public interface UtxoListCallback extends WalletCallback{

    void onUtxosLoaded(List<UTXO> utxos, Throwable error);
}
