/*
 * Shows one market price as plain text, coloured green_1 for a buy and red otherwise. Only
 * setPrice sets a dirty bit (0x2) and requests a rebind. setHandler stores its listener without a
 * rebind, and the position, market and sortIndex setters drop their values. executeBindings checks
 * the mask 0x22, covering price and full rebind, and writes text and colour together.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.fenbefen.wallet.android.R;
import com.fenbefen.wallet.model.vinex.Market;
import com.fenbefen.wallet.model.vinex.MarketPrice;

import java.math.BigDecimal;

import adapter.ItemClickListener;

public class PriceItemBindingImpl extends PriceItemBinding {

  private static final ViewDataBinding.IncludedLayouts sIncludes;
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    sViewsWithIds = null;
  }
  private long mDirtyFlags = -1L;

  public PriceItemBindingImpl(DataBindingComponent bindingComponent, View root) {
    // Two slots: the container is the root at 0, and priceText is at 1.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }
  private PriceItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (LinearLayout) bindings[0]
        , (TextView) bindings[1]
        );
    this.container.setTag(null);
    this.priceText.setTag(null);
    setRootTag(root);
    markAllDirty();
  }

  // The names ViewDataBinding declares for a full rebind and for observable field changes (these
  // rows observe no fields).
  @Override
  public void invalidateAll() {
    markAllDirty();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  public void markAllDirty() {
    synchronized(this) {
      // 0x20 marks a full rebind; together with the price bit 0x2 it forms 0x22, the one mask
      // checked in executeBindings.
      mDirtyFlags = 0x20L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      return mDirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    boolean variableSet = true;
    // Any id this row does not use returns false; ids 1, 5 and 7 return true yet change nothing.
    if (2 == variableId) {
      setHandler((ItemClickListener) variable);
    }
    else if (3 == variableId) {
      setPrice((MarketPrice) variable);
    }
    else if (1 == variableId) {
      setPosition((Integer) variable);
    }
    else if (7 == variableId) {
      setSortIndex((Integer) variable);
    }
    else if (5 == variableId) {
      setMarket((Market) variable);
    }
    else {
      variableSet = false;
    }
      return variableSet;
  }

    public void setHandler(ItemClickListener Handler) {
        this.handler = Handler;
    }
    public void setPrice(MarketPrice Price) {
        this.price = Price;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    public void setPosition(Integer Position) {
    }
    public void setMarket(Market Market) {
    }
    public void setSortIndex(Integer SortIndex) {
    }
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Field Variables
        MarketPrice price = this.price;
        // Values
        BigDecimal pricePrice = null;
        boolean pricePriceIsBuy = false;
        int price_sisRedrl = 0;
        // End Values Declaration
        if ((dirtyFlags & 0x22L) != 0) {
            // A null price leaves isBuy false and the price null, so the text is cleared and
            // coloured red.
            if (price != null) {
                pricePriceIsBuy = price.isBuy();
                pricePrice = price.getPrice();
            }
            if((dirtyFlags & 0x22L) != 0) {
                if(pricePriceIsBuy) {
                    dirtyFlags |= 0x80L;
                }
                else {
                    dirtyFlags |= 0x40L;
                }
            }
            price_sisRedrl = pricePriceIsBuy ? getColorFromResource(priceText, R.color.green_1) : getColorFromResource(priceText, R.color.red);
        }
        // Begin Set Text and Colors
        if ((dirtyFlags & 0x22L) != 0) {
            // toPlainString keeps small or large prices out of exponent form: 0.00000012 shows as
            // 0.00000012 instead of 1.2E-7.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.priceText, pricePrice == null ? null : pricePrice.toPlainString());
            this.priceText.setTextColor(price_sisRedrl);
        }
    }
}
