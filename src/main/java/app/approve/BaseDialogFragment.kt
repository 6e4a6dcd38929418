/*
 * Base for centered dialogs: it inflates a subclass layout, sizes the window to a share of the
 * display width, clears the window background and keeps the fragment instance across configuration
 * changes.
 */
package app.approve

import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import app.settings.DeviceInfo.dpToPx

abstract class BaseDialogFragment : DialogFragment() {

    protected abstract fun getLayoutId(): Int

    /**
     * Subclasses override this to change the share of display width the dialog may take.
     */
    protected open fun getWidthRatio(): Float = 0.85f

    override fun onStart() {
        // change the size of dialog to widthRatio of window width (at most 400dp), center
        // do it before call super class method
        val window = dialog?.window
        // Without a window there is nothing to size, so only the framework start runs.
        if (window == null) {
            super.onStart()
            return
        }
        val size = Point()
        window.windowManager.defaultDisplay.getSize(size)

        // Width is the smaller of the ratio share and 400 dp. On a 1080 px display with the
        // default 0.85 ratio, 918 px is used whenever dpToPx(400) returns more, such as 1050.
        window.setLayout(
            minOf(
                (size.x * getWidthRatio()).toInt(),
                dpToPx(400)
            ), WindowManager.LayoutParams.WRAP_CONTENT
        )
        window.setGravity(Gravity.CENTER)
        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val window = dialog?.window
        // With a transparent window background, only the inflated layout's own background shows.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(getLayoutId(), container, false)

    override fun onDestroyView() {
        if (dialog != null && retainInstance) {
            dialog?.setDismissMessage(null)
        }
        super.onDestroyView()
    }
}
