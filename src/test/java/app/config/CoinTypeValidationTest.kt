/*
 * Imports one fixed mnemonic for every CoinType and checks the resulting wallet against that
 * type's validators. The wallet's own address and private key must pass, while copies with the
 * last character replaced by "!" must fail. Failures are gathered into one list, so the single
 * assert names every failing type.
 */
package app.config

import app.settings.AppPreferences
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoinTypeValidationTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    @Test
    fun everyCoinTypeAcceptsItsOwnAddressAndKeyAndRefusesMalformedOnes() {
        // With this flag false, launching leads to HomeActivity, which the next line follows.
        AppPreferences.putBoolean("IS_FIRST_SPLASH", false)
        AppStart.follow(AppStart.launch(), HomeActivity::class.java)
        val mnemonic = "legal winner thank year wave sausage worth useful legal winner thank yellow"

        val wrong = CoinType.values().mapNotNull { type ->
            val wallet = type.getNetworkParams()
            var result: Result<WalletInfo>? = null
            wallet.importMnemonic(mnemonic).subscribe({ result = Result.success(it) }, { result = Result.failure(it) })
            AppStart.runUntil("the $type wallet") { result != null }
            // A failed import becomes its own entry, and the non-local return skips the remaining
            // checks for that type.
            val made = result!!.getOrElse { return@mapNotNull "$type $it" }
            val key = made.getPrivateKeyPlain()!!
            // An EOS wallet's address is its public key until an account is made; sends take account names.
            val address = if (type == CoinType.EOS) "accountname1" else made.address
            // For an address "abc" the mangled form is "ab!"; the negations make each of the four
            // booleans true when the validator gives the expected answer.
            val answers = listOf(
                wallet.isValidAddress(address), !wallet.isValidAddress(address.dropLast(1) + "!"),
                wallet.isValidPrivateKey(key), !wallet.isValidPrivateKey(key.dropLast(1) + "!")
            )
            // A type drops out of the list only when all four checks hold.
            if (answers.all { it }) null else "$type ${made.address} $answers"
        }
        assertEquals(emptyList<String>(), wrong)
    }
}
