/*
 * Declares the views of one transaction row and the transaction it shows, leaving setTransaction
 * and the actual view updates to a subclass. The two static methods attach a binding for the
 * list_item_jalveno_transaction layout to a view that already exists, through the data binding
 * library's default component.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenbefen.wallet.android.R;

import midas.service.jalveno.JalvenoTransaction;

public abstract class ListItemJalvenoTransactionBinding extends ViewDataBinding {
  public final ImageView leftIcon;

  public final ImageView rightIcon;

  public final TextView titleText;

  public final TextView dateText;

  public final TextView statusText;

  public final TextView amountText;

  protected JalvenoTransaction transaction;

  protected ListItemJalvenoTransactionBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView ivDetail, ImageView leftIcon, ImageView rightIcon,
      ImageView ivTo, TextView titleText, TextView dateText, TextView statusText,
      TextView amountText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.leftIcon = leftIcon;
    this.rightIcon = rightIcon;
    this.titleText = titleText;
    this.dateText = dateText;
    this.statusText = statusText;
    this.amountText = amountText;
  }

  public abstract void setTransaction(JalvenoTransaction transaction);

  /**
   * Takes a row view that is already inflated and passes it to bind with the default component; it
   * does no inflating itself.
   */
  public static ListItemJalvenoTransactionBinding inflate(View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ListItemJalvenoTransactionBinding bind(View view, Object component) {
    return (ListItemJalvenoTransactionBinding)ViewDataBinding.bind(component, view, R.layout.list_item_jalveno_transaction);
  }
}
