/*
 * Declares one price row, a container and a price text, holding the price to show and a click
 * handler for the subclass to keep.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.fenbefen.wallet.model.vinex.MarketPrice;

import adapter.ItemClickListener;

public abstract class PriceItemBinding extends ViewDataBinding {
  public final LinearLayout container;

  public final TextView priceText;

  protected ItemClickListener handler;

  protected MarketPrice price;

  protected PriceItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout container, TextView priceText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.container = container;
    this.priceText = priceText;
  }
}
