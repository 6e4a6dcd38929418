/*
 * Spinner-style adapter of plain strings. It picks pro or regular layouts for both the selected
 * view and the dropdown rows, and writes each string into the row's tvName.
 */
package app.order.lending

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import app.config.AppFlags
import com.fenbefen.wallet.android.R

/**
 * Resource id 0 is passed to ArrayAdapter because both view methods are overridden and inflate
 * their own layouts.
 */
class DropDownAdapter(
    context: Context,
    objects: List<String>
) : ArrayAdapter<String>(context, 0, objects) {

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // Choose dropdown layout dynamically
        val layoutId = if (AppFlags.isProUser()) {
            R.layout.item_drop_source_dropdow_pro
        } else {
            R.layout.item_drop_source_dropdow
        }

        // A reused convertView keeps the layout it was first inflated with, even if the pro flag
        // has changed since then.
        val view = convertView ?: LayoutInflater.from(context).inflate(layoutId, parent, false)
        view.findViewById<TextView>(R.id.tvName).text = getItem(position)
        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // Choose main selected view layout dynamically
        val layoutId = if (AppFlags.isProUser()) {
            R.layout.item_drop_source_main_pro
        } else {
            R.layout.item_drop_source_main
        }

        val view = convertView ?: LayoutInflater.from(context).inflate(layoutId, parent, false)
        // getItem(position) supplies the string at that index of objects.
        view.findViewById<TextView>(R.id.tvName).text = getItem(position)
        return view
    }
}
