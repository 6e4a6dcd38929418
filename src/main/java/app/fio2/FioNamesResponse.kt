package app.fio2

import midas.shareView.chains.fio.FioAddress
import midas.shareView.chains.fio.FioDomain

/**
 * Carries the FIO domains and addresses together as one value.
 */
data class FioNamesResponse(
    val domains: List<FioDomain>,
    val addresses: List<FioAddress>
)
