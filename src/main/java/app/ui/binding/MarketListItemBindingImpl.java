/*
 * Binds one market row and forwards its clicks. Each setter stores its value, sets its own dirty
 * bit and requests a rebind. executeBindings then updates only the views whose masks meet the bits
 * it took, with bit 0x20 standing for a full rebind. A click on container reaches onViewClick,
 * which passes the current price and position to the handler. Because handler and position are
 * read only at click time, their bits 0x1 and 0x4 trigger no view update.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.fenbefen.wallet.android.R;
import com.fenbefen.wallet.model.vinex.Market;
import com.fenbefen.wallet.model.vinex.MarketPrice;

import app.callback.BindingClickListener;
import adapter.ItemClickListener;

public class MarketListItemBindingImpl extends MarketListItemBinding implements BindingClickListener.OnViewClickListener {

  private static final ViewDataBinding.IncludedLayouts sIncludes;
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    sViewsWithIds = null;
  }
  /**
   * Starts with every bit set; the constructor's markAllDirty then narrows the value to 0x20.
   */
  private long mDirtyFlags = -1L;
  // views
  private final FrameLayout progressFrame;
  private final ProgressBar progressBar;
  // listeners
  private final View.OnClickListener clickListener;

  public MarketListItemBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }
  private MarketListItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (LinearLayout) bindings[2]
        , (TextView) bindings[4]
        , (TextView) bindings[3]
        );
    this.container.setTag(null);
    this.progressFrame = (FrameLayout) bindings[0];
    this.progressFrame.setTag(null);
    this.progressBar = (ProgressBar) bindings[1];
    this.progressBar.setTag(null);
    this.nameText.setTag(null);
    this.priceText.setTag(null);
    setRootTag(root);
    // listeners
    this.clickListener = new BindingClickListener(this, 1);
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
      // Bit layout: 0x1 handler, 0x2 price, 0x4 position, 0x8 sortIndex, 0x10 market, 0x20
      // everything. Every mask in executeBindings includes 0x20, so this single bit redoes all
      // views.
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
    // Ids 1, 2, 3, 5 and 7 map to position, handler, price, market and sortIndex; a value of the
    // wrong type for a known id fails the cast with ClassCastException.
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

    public void setPosition(Integer Position) {
        this.position = Position;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    public void setHandler(ItemClickListener Handler) {
        this.handler = Handler;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    public void setPrice(MarketPrice Price) {
        this.price = Price;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    public void setMarket(Market Market) {
        this.market = Market;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    public void setSortIndex(Integer SortIndex) {
        this.sortIndex = SortIndex;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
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
        Integer sortIndex = this.sortIndex;
        Market market = this.market;
        // Values
        boolean pricePriceIsBuy = false;
        String marketPricePriceMarket = null;
        String marketPricePriceMarket2 = null;
        int progressBar_sisRedpriceText_sisRedgreen1red = 0;
        int progressBar_sisRedgreen1red = 0;
        // End Values Declaration
        if ((dirtyFlags & 0x32L) != 0) {
            // The outer mask 0x32 combines price, market and full rebind because the formatted
            // texts depend on both price and market; colours depend on price alone, hence the
            // inner 0x22.
            if ((dirtyFlags & 0x22L) != 0) {
                // A null price leaves isBuy false, so the row falls back to the red colours and
                // both texts stay null.
                if (price != null) {
                    pricePriceIsBuy = price.isBuy();
                }
                if((dirtyFlags & 0x22L) != 0) {
                    if(pricePriceIsBuy) {
                        dirtyFlags |= 0x80L;
                    }
                    else {
                        dirtyFlags |= 0x40L;
                    }
                    if(pricePriceIsBuy) {
                        dirtyFlags |= 0x200L;
                    }
                    else {
                        dirtyFlags |= 0x100L;
                    }
                }
                // Each colour is resolved through its own view's context; isBuy true gives green_1
                // and false gives red.
                progressBar_sisRedgreen1red = pricePriceIsBuy ? getColorFromResource(progressBar, R.color.green_1) : getColorFromResource(progressBar, R.color.red);
                progressBar_sisRedpriceText_sisRedgreen1red = pricePriceIsBuy ? getColorFromResource(priceText, R.color.green_1) : getColorFromResource(priceText, R.color.red);
            }
            if (price != null) {
                // nameText receives the quantity and priceText the price, both formatted for the
                // current market, which is still null if setMarket was never called.
                marketPricePriceMarket = price.formatPrice(market);
                marketPricePriceMarket2 = price.formatQuantity(market);
            }
        }
        // Begin Set OnClick Handler
        if ((dirtyFlags & 0x20L) != 0) {
            // The BindingClickListener built with source id 1 routes container clicks to
            // onViewClick. It is attached only in a full rebind because it reads handler, price
            // and position itself at click time.
            this.container.setOnClickListener(this.clickListener);
        }
        if ((dirtyFlags & 0x28L) != 0) {
            // safeUnbox turns a null sortIndex into 0, so the bar shows progress 0 until an index
            // is set.
            this.progressBar.setProgress(ViewDataBinding.safeUnbox(sortIndex));
        }
        // Begin Set Text and Colors
        if ((dirtyFlags & 0x22L) != 0) {
            // setProgressTintList exists only from API 21, so on older devices the bar keeps its
            // default colour while priceText still changes colour.
            if(getBuildSdkInt() >= 21) {
                this.progressBar.setProgressTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(progressBar_sisRedgreen1red));
            }
            this.priceText.setTextColor(progressBar_sisRedpriceText_sisRedgreen1red);
        }
        if ((dirtyFlags & 0x32L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.nameText, marketPricePriceMarket2);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.priceText, marketPricePriceMarket);
        }
    }
    // Listener Stub Implementations
    @Override
    public final void onViewClick(int mSourceId, View callbackArg_0) {
      // localize variables for thread safety
      ItemClickListener handler = this.handler;
      MarketPrice price = this.price;
      Integer position = this.position;
      // With no handler set, the click is ignored; price and position are passed on as they are
      // and may be null.
      boolean handler_sisNull = (handler != null);
      if (handler_sisNull) {
        handler.onItemClick(price, position);
      }
    }
}
