/*
 * Declares the views of one lending order row (an icon, the container, and amount and change
 * texts) together with its handler and order variables, which the subclass turns into an increase
 * or decrease icon and a coloured interest value.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.fenbefen.wallet.model.vinex.OrderLending;

import adapter.ItemClickListener;

public abstract class OrderLendingItemBinding extends ViewDataBinding {
  public final ImageView icon;

  public final LinearLayout container;

  public final TextView amountText;

  public final TextView changeText;

  protected ItemClickListener handler;

  protected OrderLending order;

  protected OrderLendingItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView icon, LinearLayout container, TextView amountText, TextView changeText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.icon = icon;
    this.container = container;
    this.amountText = amountText;
    this.changeText = changeText;
  }
}
