/*
 * Declares the views and variables of one market row: the market and its price for display, a
 * handler with the row position for clicks, and a sort index, which the subclass turns into view
 * updates and click handling.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.fenbefen.wallet.model.vinex.Market;
import com.fenbefen.wallet.model.vinex.MarketPrice;

import adapter.ItemClickListener;

public abstract class MarketListItemBinding extends ViewDataBinding {
  public final LinearLayout container;

  public final TextView nameText;

  public final TextView priceText;

  protected ItemClickListener handler;

  protected Market market;

  protected Integer position;

  protected MarketPrice price;

  protected Integer sortIndex;

  protected MarketListItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout container, TextView nameText, TextView priceText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.container = container;
    this.nameText = nameText;
    this.priceText = priceText;
  }
}
