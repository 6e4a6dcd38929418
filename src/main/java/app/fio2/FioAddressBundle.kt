/*
 * Groups an index with token public addresses; fioAddress is taken but not stored.
 */
package app.fio2

import midas.shareView.chains.fio.FioAddress
import midas.shareView.chains.fio.TokenPublicAddress

class FioAddressBundle (
    fioAddress: FioAddress,
    val index: Int,
    val publicAddresses: List<TokenPublicAddress>
)
