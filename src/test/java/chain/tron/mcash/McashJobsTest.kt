/*
 * Drives MCASH staking, reward claims and an NFT through the token detail page against the test
 * server's MCASH node. setUp imports a fixed twelve-word mnemonic, saves the wallet and gives its
 * address 10 coins. Amounts are in units of 10^-8, so 10_00000000 is 10 coins. The pick helper
 * opens a screen from the detail page's action menu, and the tests drive that screen and read the
 * results back from node's accounts, rewards and contracts.
 */
package chain.tron.mcash

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.CoinType
import app.reward.RewardFragment
import app.reward.StakeDialog
import app.reward.StakingCoinsFragment
import app.eos.delegate.TokenInventoryFragment
import com.fenbefen.wallet.screen.send.SendFlow
import com.fenbefen.wallet.screen.send.SendTokenActivity
import com.fenbefen.wallet.screen.transactiondetail.InventoryDetailActivity
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.coindetail.TokenDetailActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.TronNode
import java.math.BigInteger

/** MCASH jobs from the app's start, against the stand-in MCASH node and mcashscan. */
@RunWith(RobolectricTestRunner::class)
class McashJobsTest {
    /**
     * A getter, so every read reaches the server that AppStart.prepare started for the current
     * test.
     */
    private val node get() = AppStart.server.mcash
    private lateinit var address: String

    @Before
    fun setUp() {
        AppStart.prepare()
        // The import is waited on and saved before findWallet looks the wallet up by the coin's
        // name.
        CoinType.MCASH.getNetworkParams().importMnemonic((List(11) { "abandon" } + "about").joinToString(" ")).blockingGet().persist()
        address = WalletInfo.findWallet(CoinType.MCASH.name)!!.address
        node.account(address).balance = 10_00000000
    }

    @After
    fun tearDown() = AppStart.server.stop()

    /** Picks the entry at [position] of the MCASH action menu and waits for the screen it shows. */
    private inline fun <reified T : androidx.fragment.app.Fragment> pick(detail: TokenDetailActivity, position: Int): T {
        detail.findViewById<View>(R.id.imvAction).performClick()
        shadowOf(detail.application).latestPopupWindow.contentView.findViewById<ListView>(R.id.dropdownList)
            .performItemClick(null, position, position.toLong())
        // The as? cast gives null until the frame holds a T with a view, so the wait also rejects
        // a screen of any other type.
        AppStart.runUntil("the screen $position") { (detail.supportFragmentManager.findFragmentById(R.id.flScreen) as? T)?.view != null }
        return detail.supportFragmentManager.findFragmentById(R.id.flScreen) as T
    }

    @Test
    fun mcashIsStakedAndTheEarnedRewardIsClaimed() {
        // An allowance of 50_000_000 units, half a coin, that the reward screen must let the
        // wallet claim.
        node.account(address).allowance = 50_000_000
        // One reward dated an hour back, so the reward list must show exactly one row.
        node.rewards[node.hex(address)] = mutableListOf(TronNode.Reward(1234, System.currentTimeMillis() - 3_600_000, 50_000_000))
        val home = AppStart.reachHome()
        TokenDetailActivity.start(home, Token.findByCode(CoinType.MCASH.name)!!)
        val detail = AppStart.follow(home, TokenDetailActivity::class.java)
        // Waits for the account data to load before the menu is used.
        AppStart.runUntil("the account") { detail.findViewById<TextView>(R.id.tvBandwidthValue).text.isNotEmpty() }

        // Position 1 of the action menu opens staking, and position 2 opens rewards.
        val staking = pick<StakingCoinsFragment>(detail, 1)
        staking.requireView().findViewById<View>(R.id.btnStake).performClick()
        AppStart.runUntil("the stake dialog") { staking.childFragmentManager.fragments.filterIsInstance<StakeDialog>().firstOrNull()?.view != null }
        val dialog = staking.childFragmentManager.fragments.filterIsInstance<StakeDialog>().first().requireView()
        dialog.findViewById<EditText>(R.id.edtAmount).setText("5")
        dialog.findViewById<View>(R.id.btnConfirm).performClick()
        // Staking "5" moves 5_00000000 units from the balance into stake, which leaves 5 coins.
        AppStart.runUntil("the stake") { node.account(address).stake == 5_00000000L }
        assertEquals(5_00000000L, node.account(address).balance)
        val staked = staking.requireView().findViewById<TextView>(R.id.stakeAmount)
        AppStart.runUntil("the stake shown") { staked.text.startsWith("5") }
        // A stake below the first rank's 5000 coins shows the lowest badge (apprentice's grey).
        val rank = staking.requireView().findViewById<ImageView>(R.id.vRank).drawable as GradientDrawable
        assertEquals(0xFF8E96A3.toInt(), rank.color!!.defaultColor)

        val reward = pick<RewardFragment>(detail, 2)
        val rows = reward.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The one row comes from the reward placed in node.rewards.
        AppStart.runUntil("the reward history") { rows.adapter?.itemCount == 1 }
        AppStart.print(detail)
        val claim = reward.requireView().findViewById<View>(R.id.claim)
        // Waits for the claim button to be enabled before clicking it.
        AppStart.runUntil("the claim enabled") { claim.isEnabled }
        claim.performClick()
        // The claim empties the allowance into the balance: 5_00000000 + 50_000_000 = 5_50000000.
        AppStart.runUntil("the claim") { node.account(address).allowance == 0L }
        assertEquals(5_50000000L, node.account(address).balance)
    }

    /** On a tall screen, so the inventory tab below the token's header has room for its rows. */
    @Test
    @Config(qualifiers = "h1200dp")
    fun anNftIsViewedInTheInventoryAndSent() {
        // Takes the first hex byte of the wallet's address. The contract and the receiver are
        // built from it plus 20 bytes, so they have the same address form.
        val prefix = node.hex(address).take(2)
        val cards = node.base58(prefix + "c".repeat(40))
        // A balance of 1 gives the receiver an account on the node.
        val receiver = node.base58(prefix + "d".repeat(40)).also { node.account(it).balance = 1 }
        // One NFT contract in which the wallet holds a single card with token ID 7.
        node.contracts[node.hex(cards)] = TronNode.Contract("Cards", "CARD", 0, nft = true).apply {
            balances[node.hex(address)] = BigInteger.ONE
            items[node.hex(address)] = mutableListOf(TronNode.Item("7", "Card seven", description = "The seventh card"))
        }
        val home = AppStart.reachHome()
        val tokens = home.findViewById<EmptyRecyclerView>(R.id.recyclerView)
        // The token list loads the NFT asynchronously.
        AppStart.runUntil("the NFT in the token list") { tokens.getAllItem<Token>().any { it.symbol == "CARD" && it.isNft } }
        TokenDetailActivity.start(home, tokens.getAllItem<Token>().single { it.isNft })
        val opened = AppStart.follow(home, TokenDetailActivity::class.java)
        // Rotated at once, the page's tabs are re-created for the same token: the history asks for the card's transfers only.
        val asked = AppStart.server.calls.size
        val detail = AppStart.recreate(opened)
        fun histories() = AppStart.server.calls.drop(asked).map { it.path }.filter { it == "/api/transactions" || it == "/api/token_transfers" }
        val rotated = System.currentTimeMillis()
        // At least a second must pass after the re-creation, so a request to /api/transactions
        // would have time to show up before the set is checked.
        AppStart.runUntil("the re-created history") { System.currentTimeMillis() - rotated > 1000 && histories().isNotEmpty() }
        assertEquals(setOf("/api/token_transfers"), histories().toSet())
        val inventory = detail.supportFragmentManager.fragments.filterIsInstance<TokenInventoryFragment>().single()
        val items = inventory.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // A childCount of 1 means the row is laid out, which needs the tall screen from @Config.
        AppStart.runUntil("the inventory") { items.adapter?.itemCount == 1 && items.childCount == 1 }
        items.getChildAt(0).performClick()
        val item = AppStart.follow(detail, InventoryDetailActivity::class.java)
        assertEquals("The seventh card", item.findViewById<TextView>(R.id.tvDescription).text.toString())

        item.findViewById<View>(R.id.btnSend).performClick()
        val send = AppStart.follow(item, SendTokenActivity::class.java)
        // The card is named here, where the other tests pass an amount.
        SendFlow.send(send, receiver, "Token ID: 7")
        // The send is done once the receiver's item list holds card 7. The wallet's own list must
        // then be empty.
        AppStart.runUntil("the NFT sent") { node.contracts.getValue(node.hex(cards)).items[node.hex(receiver)]?.single()?.tokenId == "7" }
        assertEquals(emptyList<TronNode.Item>(), node.contracts.getValue(node.hex(cards)).items.getValue(node.hex(address)))
    }
}
