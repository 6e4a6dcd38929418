/*
 * Shows a non-cancelable announcement dialog with a title, a message, an optional image and an
 * optional link that opens in a web view. The nested Builder collects the texts, creates the
 * fragment, attaches a PublishSubject to it and shows it. When the fragment's initViews emits on
 * that subject, the Builder fills the views and drops its subscription. The subject must therefore
 * be assigned before show.
 */
package app.announcement

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import app.extensions.gone
import app.extensions.loadImageInto as setImageUrl
import app.setup.AppContextHolder
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseCoroutineFragment
import com.fenbefen.wallet.screen.webview.WebViewActivity
import io.reactivex.disposables.Disposable
import kotlin.jvm.internal.Ref
import io.reactivex.subjects.PublishSubject

class AnnouncementDialog(manager: FragmentManager) : BaseCoroutineFragment() {

  override fun getLayoutId(): Int
    = R.layout.dialog_announcement

  /**
   * Set by Builder.build before the dialog is shown; reading it earlier throws because it is
   * lateinit.
   */
  lateinit var subject: PublishSubject<Boolean>

  class Builder(private val manager: FragmentManager) {
    private var title: String? = null
    private var message: String? = null
    private var image: String? = null
    private var link: String? = null

    fun setTitle(title: String?) = apply { this.title = title }

    fun setMessage(message: String?) = apply { this.message = message }

    fun setImage(image: String?) = apply { this.image = image}

    fun setLink(link: String?) = apply { this.link = link }

    @SuppressLint("CheckResult")
    fun build(): AnnouncementDialog {
      val dialog = AnnouncementDialog(manager)
      // A holder is needed because the subscriber disposes its own subscription, which exists only
      // after subscribe returns; the first emission comes later from initViews, so element is set
      // by then.
      val disposable = Ref.ObjectRef<Disposable>()
      dialog.subject = PublishSubject.create()

      disposable.element = dialog.subject.subscribe { bindDialog(dialog, disposable, it) }
      dialog.show(manager, null)
      return dialog
    }

    @SuppressLint("CheckResult")
    private fun bindDialog(
        dialog: AnnouncementDialog,
        disposable: Ref.ObjectRef<Disposable>,
        isShown: Boolean
    ) {
      val dialogView = dialog.view!!

      // Without a link the cancel button is hidden and the action button only closes the dialog
      if (link?.isEmpty() != false) {
        // A null link makes the check null != false and an empty one gives true, so both take this
        // branch.
        dialogView.findViewById<View>(ViewIds.btn_cancel).gone()
        dialogView.findViewById<Button>(ViewIds.btn_action).setText(R.string.btn_ok)
      }

      dialogView.findViewById<Button>(ViewIds.btn_action).setOnClickListener { onActionClick(dialog, it) }
      dialogView.findViewById<TextView>(ViewIds.tv_title).text = title
      // Turns two-character backslash-n sequences into real line breaks.
      dialogView.findViewById<TextView>(ViewIds.tv_description).text = message?.replace("\\n", "\n")

      image?.let{
        dialogView.findViewById<ImageView>(ViewIds.iv_content).setImageUrl(it)
      }

      dialog.setCancelableOnTouchOutside(false)
      // Unsubscribes after the first binding, so later emissions on the subject bind nothing.
      disposable.element.dispose()
    }

    private fun onActionClick(dialog: AnnouncementDialog, it: View) {
      dialog.dismiss()
      val context: Context = AppContextHolder.getCurrentContext()
      // With a null link the method returns here, so the button only dismisses.
      WebViewActivity.start(context, link ?: return)
    }
  }

  override fun onStart() {
    val window = dialog?.window!!
    val size = Point()

    val display = window.windowManager.defaultDisplay
    display.getSize(size)

    // 85% of the display width; for example, 1080 px gives 918.
    val width = (size.x * 0.85).toInt()
    val height = WindowManager.LayoutParams.WRAP_CONTENT
    window.setLayout(width, height)
    window.setGravity(Gravity.CENTER)
    setCancelableOnTouchOutside(false)
    isCancelable = false

    super.onStart()
  }

  /**
   * Wires the cancel button, then triggers the Builder's binding through the subject.
   */
  override fun initViews() {
    view!!.findViewById<TextView>(ViewIds.btn_cancel).setOnClickListener(::onCancelClick)
    subject.onNext(true)
  }

  private fun onCancelClick(@Suppress("UNUSED_PARAMETER") view: View?) {
    dismiss()
  }
}
