package midas.wallet

/**
 * The PegNet assets that can be held, sent and converted on the PEG wallet. The names are the
 * asset keys the PegNet explorer and the pegged transaction RPCs use.
 */
enum class AssetType(private val displayName: String, private val fullName: String) {
    PEG("PEG", "PegNet"),
    pFCT("pFCT", "Pegged Factom"),
    pUSD("pUSD", "Pegged US Dollar"),
    pEUR("pEUR", "Pegged Euro"),
    pJPY("pJPY", "Pegged Japanese Yen"),
    pGBP("pGBP", "Pegged Pound Sterling"),
    pCAD("pCAD", "Pegged Canadian Dollar"),
    pCHF("pCHF", "Pegged Swiss Franc"),
    pINR("pINR", "Pegged Indian Rupee"),
    pSGD("pSGD", "Pegged Singapore Dollar"),
    pCNY("pCNY", "Pegged Chinese Yuan"),
    pHKD("pHKD", "Pegged Hong Kong Dollar"),
    pKRW("pKRW", "Pegged South Korean Won"),
    pBRL("pBRL", "Pegged Brazilian Real"),
    pPHP("pPHP", "Pegged Philippine Peso"),
    pMXN("pMXN", "Pegged Mexican Peso"),
    pXAU("pXAU", "Pegged Gold"),
    pXAG("pXAG", "Pegged Silver"),
    pXBT("pXBT", "Pegged Bitcoin"),
    pETH("pETH", "Pegged Ethereum"),
    pLTC("pLTC", "Pegged Litecoin"),
    pRVN("pRVN", "Pegged Ravencoin"),
    pXBC("pXBC", "Pegged Bitcoin Cash"),
    pBNB("pBNB", "Pegged Binance Coin"),
    pXLM("pXLM", "Pegged Stellar"),
    pADA("pADA", "Pegged Cardano"),
    pXMR("pXMR", "Pegged Monero"),
    pDASH("pDASH", "Pegged Dash"),
    pZEC("pZEC", "Pegged Zcash"),
    pDCR("pDCR", "Pegged Decred");

    /** The short name shown in lists, e.g. "pUSD". */
    fun getDisplayName(): String = displayName

    /** The long name, e.g. "Pegged US Dollar". */
    fun getFullName(): String = fullName
}
