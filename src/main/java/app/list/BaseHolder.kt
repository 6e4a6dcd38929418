package app.list

import android.view.View
import com.jaychang.srv.SimpleViewHolder
import kotlinx.android.extensions.LayoutContainer

/**
 * The holder of a ListItem row. As a LayoutContainer its row's views can be read through the
 * synthetic view properties.
 */
open class BaseHolder(open override val containerView: View) : SimpleViewHolder(containerView), LayoutContainer
