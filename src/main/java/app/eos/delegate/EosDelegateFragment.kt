/*
 * Lets the user stake or unstake EOS for CPU and NET, and shows the account's resource use and any
 * pending refund. onContextReady wires three radio groups that set the isDelegate, isToSelf and
 * transferMode flags. The confirm button reads and checks the edit pair chosen by isDelegate, then
 * calls stake or unstake with a callback. On success, that callback shows a dialog whose dismissal
 * reloads the account. loadAccount fetches the account, bindAccountInfo fills the labels and
 * starts the refund countdown, and the countdown's finish reloads the account again.
 */
package app.eos.delegate

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.bnb.api.EosApi
import app.config.AppFlags
import app.config.CoinType
import app.extensions.div
import app.extensions.getThemeColor
import app.extensions.hide
import app.extensions.show
import app.extensions.showError
import app.resources.ContextDrawableLoader
import app.settings.ToastHelper
import app.wallet.NetworkWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import com.fenbefen.wallet.model.crypto.Token
import eos.EosAccount
import kotlinx.android.synthetic.main.fragment_eos_delegate_cpu.*
import java.math.BigDecimal
import java.math.BigInteger
import java.util.concurrent.TimeUnit

@SuppressLint("SetTextI18n")
class EosDelegateFragment : BaseFragment() {
  /**
   * Chooses both which edit pair is read and whether stake or unstake is called; only
   * onDelegateModeChanged changes it.
   */
  private var isDelegate = true
  /**
   * When true, the target is the wallet's own address and the address field is hidden.
   */
  private var isToSelf = true
  /**
   * Passed to stake and unstake; true only while rbtn_transfer is checked.
   */
  private var transferMode = false
  /**
   * Holds at most one running refund countdown; it is replaced in bindRefundTimer and cancelled in
   * onDestroyView.
   */
  private var countDownTimer: CountDownTimer? = null

  companion object {
    /**
     * Stores the token under the Token class name, the same key the lazy token read uses; a
     * fragment built another way throws on that read's !!.
     */
    fun newInstance(token: Token): Fragment {
      val fragment = EosDelegateFragment()
      val bundle = Bundle()
      bundle.putParcelable(Token::class.java.name, token)
      fragment.arguments = bundle
      return fragment
    }
  }

  val token: Token by lazy { requireArguments().getParcelable<Token>(Token::class.java.name)!! }
  /**
   * Built on first use from the wallet's private key and address.
   */
  val eosApi by lazy { EosApi(account.privateKey, account.address) }
  val account = NetworkWallet.walletFor(CoinType.EOS.name)
  private val channel = account.channel


  /**
   * The radio-button restyling in onContextReady runs only when the pro layout was chosen.
   */
  override fun getLayoutId(): Int
    = if (AppFlags.isProUser()) R.layout.fragment_eos_delegate_cpu_pro
    else R.layout.fragment_eos_delegate_cpu

  override fun onContextReady(context: Context) {
    txtBalance.text = "Balances: ${token.formatBalance()}"
    loadAccount()
    rgModeDelegate.setOnCheckedChangeListener { group, checkedId -> onDelegateModeChanged(group, checkedId) }
    rgroup_transfer.setOnCheckedChangeListener { group, checkedId -> onTransferModeChanged(group, checkedId) }
    rgToSelf.setOnCheckedChangeListener { group, checkedId -> onToSelfChanged(group, checkedId) }
    btnConfirm.setOnClickListener {
      val netEdit: EditText
      val cpuEdit: EditText
      if (isDelegate) {
        cpuEdit = edtCpuDelegate
        netEdit = edtNetDelegate
      } else {
        cpuEdit = edtCpuStaked
        netEdit = edtNetStaked
      }
      // toBigDecimalOrNull rejects empty or malformed text such as "" or "1.2.3". The toast and
      // focus then stop the click before any network call. CPU is checked first, so only the first
      // bad field gets focus.
      if (cpuEdit.text.toString().toBigDecimalOrNull() == null) {
        ToastHelper.showStringResource(R.string.must_not_empty)
        cpuEdit.requestFocus()
        return@setOnClickListener
      }
      // This parse cannot throw, because the check above passed for the same text.
      val cpuAmount = BigDecimal(cpuEdit.text.toString())
      if (netEdit.text.toString().toBigDecimalOrNull() == null) {
        ToastHelper.showStringResource(R.string.must_not_empty)
        netEdit.requestFocus()
        return@setOnClickListener
      }
      val netAmount = BigDecimal(netEdit.text.toString())

      // Runs after stake or unstake finishes. It dismisses the loading shown before the call, then
      // shows either the error or a success dialog whose dismissal reloads balances.
      val callback: (transactionId: String?, error: Throwable?) -> Unit = { id, error ->
        run {
          dismissLoading()
          if (error != null) {
            error.showError(childFragmentManager)
          } else {
            AlertDialogFragment.Builder(childFragmentManager)
                .setType(DialogType.SUCCESS)
                .setTitle(getString(R.string.txt_success))
                .setOnDismissListener {
                  loadAccount()
                }
                .build()
          }
        }
      }
      // Uses the address field's raw text whenever "to self" is not selected.
      val withAddress = if (isToSelf) account.address
      else edtAddress.text.toString()
      showLoading()
      if (isDelegate) {
        eosApi.stake(netAmount, cpuAmount, withAddress, transferMode, callback)
      } else {
        eosApi.unstake(netAmount, cpuAmount, withAddress, transferMode, callback)
      }
    }
    swipeRefresh.setOnRefreshListener { onRefresh() }

    if (AppFlags.isProUser()) {
      val radioButtons = listOf(
          rbtnDelegate, rbtnStake, rbtnStaked, rbtnTransferStaked
      )
      for (radioButton in radioButtons) {
        // Only on API 23 exactly are the buttons tinted with the theme primary colour; every other
        // version swaps in the gradient drawable.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
          radioButton.buttonTintList = ColorStateList.valueOf(context.getThemeColor(R.attr.color_primary))
        } else {
          radioButton.buttonDrawable = ContextDrawableLoader.getDrawable(requireContext(), R.drawable.bg_radio_gradient_pro)
        }
      }
    }
  }

  private fun onRefresh() {
    // Clears the pull spinner at once; loadAccount shows its own rl_loading overlay instead.
    swipeRefresh.isRefreshing = false
    loadAccount()
  }

  private fun onToSelfChanged(group: RadioGroup, checkedId: Int) {
    // Any checked id other than rbtn_to_self counts as "not to self" and reveals the contact
    // field.
    isToSelf = checkedId == R.id.rbtn_to_self
    ll_contact.visibility = if (isToSelf) View.GONE else View.VISIBLE
  }


  private fun onTransferModeChanged(group: RadioGroup, checkedId: Int) {
    transferMode = (checkedId == R.id.rbtn_transfer)
  }

  private fun onDelegateModeChanged(group: RadioGroup, checkedId: Int) {
    // A local is computed first and the field is assigned last. Delegate mode shows the delegate
    // amounts and the transfer group; refund mode shows the refund amounts and relabels the
    // button.
    val isDelegate = checkedId == R.id.rbtn_delegate
    ll_delegate_amount.visibility = if (isDelegate) View.VISIBLE else View.GONE
    rgroup_transfer.visibility = if (isDelegate) View.VISIBLE else View.GONE
    ll_refund_amount.visibility = if (isDelegate) View.GONE else View.VISIBLE
    btnConfirm.text = getString(if (isDelegate) R.string.eos_delegate else R.string.eos_refund)
    this.isDelegate = isDelegate
  }

  /**
   * Divides by 1000 through the app's div extension with argument 2 and prints in plain notation;
   * callers label the result ms.
   */
  private fun formatMs(integer: BigInteger): String {
    return integer.toBigDecimal().div(BigDecimal(1000), 2).toPlainString()
  }

  /**
   * Same as formatMs but divides by 1024; callers label the result KB.
   */
  private fun formatKb(integer: BigInteger): String {
    return integer.toBigDecimal().div(BigDecimal(1024), 2).toPlainString()
  }

  @SuppressLint("SetTextI18n")
  private fun bindAccountInfo(account: EosAccount) {
    txtCpu.text = account.getDelegateCpuTotal().toString() + " " + channel.nativeTokenSymbol
    txtNet.text = account.getDelegateNetTotal().toString() + " " + channel.nativeTokenSymbol
    txtCpuSelf.text = "${getString(R.string.txt_self)}: ${account.getDelegateCpuSelf()} ${channel.nativeTokenSymbol}"
    txtNetSelf.text = "${getString(R.string.txt_self)}: ${account.getDelegateNetSelf()} ${channel.nativeTokenSymbol}"
    txtCpuOther.text = "${getString(R.string.txt_other)}: ${account.delegatedCpu()} ${channel.nativeTokenSymbol}"
    txtNetOther.text = "${getString(R.string.txt_other)}: ${account.delegatedNet()} ${channel.nativeTokenSymbol}"

    // Reads the same self-delegated getters as txtCpuSelf and txtNetSelf.
    txtCpuReclaimable.text = "${getString(R.string.txt_reclaimable)}: ${account.getDelegateCpuSelf()} ${channel.nativeTokenSymbol}"
    txtNetReclaimable.text = "${getString(R.string.txt_reclaimable)}: ${account.getDelegateNetSelf()} ${channel.nativeTokenSymbol}"

    // Integer division truncates: 1500 available of 4000 gives 37, not 37.5. A cpuTotal or
    // netTotal of zero shows 0 percent and a price of 0.
    pcvCpu.setPercent(if (account.getCpuTotal().signum() == 0) 0 else account.cpuAvailable().multiply(BigInteger("100")).divide(account.getCpuTotal()).toInt())
    pcvNet.setPercent(if (account.getNetTotal().signum() == 0) 0 else account.netAvailable().multiply(BigInteger("100")).divide(account.getNetTotal()).toInt())
    // Both sides go through formatMs, so 1500 available of 4000 is shown as 1500/1000 against
    // 4000/1000 ms.
    pcvCpu.setContent(getString(R.string.txt_remaining) + ": " + formatMs(account.cpuAvailable()) + " ms/" + formatMs(account.getCpuTotal()) + " ms")
    pcvNet.setContent(getString(R.string.txt_remaining) + ": " + formatKb(account.netAvailable()) + " KB/" + formatKb(account.getNetTotal()) + " KB")
    // The price uses the same zero-total guard as the percentage; otherwise it comes from cpuRatio
    // or netRatio.
    txtCpuPrice.text = getString(R.string.price) + ": ${if (account.getCpuTotal().signum() == 0) 0 else account.cpuRatio()} EOS/ms/day"
    txtNetPrice.text = getString(R.string.price) + ": ${if (account.getNetTotal().signum() == 0) 0 else account.netRatio()} KB/ms/day"
    // getRefundRequest must not be null, or this throws after all the labels above are already
    // set.
    account.getRefundRequest()!!.also { refundRequest -> bindRefundTimer(refundRequest) }
  }

  private fun bindRefundTimer(refundRequest: EosAccount.EosRefundRequest) {
    txtCpuRefund.text = "CPU ${refundRequest.cpuAmount} ${channel.nativeTokenSymbol}"
    txtNetRefund.text = "NET ${refundRequest.netAmount} ${channel.nativeTokenSymbol}"
    // endAt is compared in seconds, the timer runs in milliseconds
    val duration = (refundRequest.endAt) - System.currentTimeMillis() / 1000
    // For example, endAt 600 seconds ahead gives duration 600 and a 600000 ms timer. Zero or
    // negative shows the no-refund text and starts no timer.
    if (duration > 0) {
      // Cancelling first keeps repeated loads from leaving two timers that both write tvRefundDate
      // and both reload on finish.
      countDownTimer?.cancel()
      countDownTimer = createCountDownTimer(duration * 1000).start()
    } else {
      tvRefundDate.text = getString(R.string.eos_no_refund)
    }
  }

  private fun createCountDownTimer(millisInFuture: Long): CountDownTimer {
    // Ticks every millisecond to refresh the label. onFinish reloads the account so the refund is
    // rebound from fresh data.
    return object : CountDownTimer(millisInFuture, 1) {
      override fun onFinish() {
        loadAccount()
      }

      override fun onTick(millisUntilFinished: Long) {
        tvRefundDate.text = formatCountdown(millisUntilFinished)
      }
    }
  }

  private fun formatCountdown(millis: Long): String {
    // For example, 3725000 ms gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, shown
    // as 01:02:05. Hours are not capped, so 90000000 ms shows 25.
    val hours = TimeUnit.MILLISECONDS.toHours(millis)
    val minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours)
    val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - (TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes))
    return String.format("End at: \n%02d:%02d:%02d", hours, minutes, seconds)
  }

  private fun loadAccount() {
    rl_loading.show()
    eosApi.getEosAccount { account, error ->
      if (view != null) {
        rl_loading.hide()
        if (account != null) {
          bindAccountInfo(account)
        } else if (error != null) {
          error.showError(childFragmentManager)
        }
      }
    }
  }

  override fun onDestroyView() {
    // Cancelled before super so that onTick and onFinish stop running against the departing view.
    countDownTimer?.cancel()
    super.onDestroyView()
  }

}
