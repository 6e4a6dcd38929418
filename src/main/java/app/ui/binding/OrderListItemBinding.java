/*
 * Declares the views of one order list row (container, plus amount, title and rate texts) and its
 * variables: the order shown, a handler with the row position for clicks, and a sort index, all of
 * which the subclass uses to fill views and route clicks.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.fenbefen.wallet.model.vinex.OrderLending;

import adapter.ItemClickListener;

public abstract class OrderListItemBinding extends ViewDataBinding {
  public final LinearLayout container;

  public final TextView amountText;

  public final TextView titleText;

  public final TextView rateText;

  protected ItemClickListener handler;

  protected OrderLending order;

  protected Integer position;

  protected Integer sortIndex;

  protected OrderListItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout container, TextView amountText, TextView titleText, TextView rateText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.container = container;
    this.amountText = amountText;
    this.titleText = titleText;
    this.rateText = rateText;
  }
}
