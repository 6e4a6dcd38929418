/*
 * Base for bottom sheet dialogs: it wraps each subclass's content layout inside one shared sheet
 * layout that has a close control, and keeps the fragment instance across configuration changes.
 */
package app.approve

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fenbefen.wallet.android.R
import app.setup.ViewIds

abstract class BaseBottomSheetDialog : BottomSheetDialogFragment() {

    protected abstract val contentLayoutId: Int

    private fun onCloseClicked(view: View) = dismiss()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(ViewIds.tvClose).setOnClickListener(::onCloseClicked)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_base_bottom_sheet, container, false)
        val flContent = view.findViewById<FrameLayout>(R.id.flContent)
        // The subclass layout uses flContent as its parent for layout params, but is attached
        // through addView because attachToRoot is false.
        flContent.addView(inflater.inflate(contentLayoutId, flContent, false))
        return view
    }

    override fun onDestroyView() {
        if (dialog != null && retainInstance) {
            // Clearing the dismiss message stops the retained dialog from being dismissed when its
            // view is torn down during a configuration change.
            dialog?.setDismissMessage(null)
        }
        super.onDestroyView()
    }
}
