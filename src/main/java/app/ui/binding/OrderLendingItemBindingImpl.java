/*
 * Binds one lending order row. Only setOrder marks a dirty bit (0x2) and asks for a rebind.
 * setHandler just stores its listener, and the position, market and sortIndex setters drop their
 * values, although setVariable still reports them as set. executeBindings reads the order's type
 * and interest, then picks green with an increase icon for type 10 and red with a decrease icon
 * otherwise.
 */
package app.ui.binding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.fenbefen.wallet.android.R;
import com.fenbefen.wallet.model.vinex.Market;
import com.fenbefen.wallet.model.vinex.OrderLending;

import java.math.BigDecimal;

import adapter.ItemClickListener;

public class OrderLendingItemBindingImpl extends OrderLendingItemBinding {

  private static final ViewDataBinding.IncludedLayouts sIncludes;
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    sViewsWithIds = null;
  }
  private long mDirtyFlags = -1L;

  public OrderLendingItemBindingImpl(DataBindingComponent bindingComponent, View root) {
    // Four tagged views fill slots 0 to 3: container is the root in slot 0, followed by icon,
    // amountText and changeText.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }
  private OrderLendingItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (ImageView) bindings[1]
        , (LinearLayout) bindings[0]
        , (TextView) bindings[2]
        , (TextView) bindings[3]
        );
    this.icon.setTag(null);
    this.container.setTag(null);
    this.amountText.setTag(null);
    this.changeText.setTag(null);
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
      // 0x20 is the full-rebind bit and 0x2 the order bit; the only mask in use, 0x22, covers
      // both.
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
    // Ids 1, 5 and 7 are accepted and return true, but their setters keep nothing, so binding them
    // changes no view.
    if (2 == variableId) {
      setHandler((ItemClickListener) variable);
    }
    else if (3 == variableId) {
      setOrder((OrderLending) variable);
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

    /**
     * Stores the listener without a dirty bit or rebind, because executeBindings never reads it.
     */
    public void setHandler(ItemClickListener Handler) {
        this.handler = Handler;
    }
    public void setOrder(OrderLending Order) {
        this.order = Order;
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
        OrderLending order = this.order;
        // Values
        int orderType = 0;
        BigDecimal orderInterest = null;
        boolean orderTypeEqualsClusteringTypeIncome = false;
        String pricePriceOrderInterestPlainString = null;
        Drawable icon_sisrcsiconIncreaseiconDecrease = null;
        int changeText_sisRedgreen1red = 0;
        int amountText_sisRedgreen1red = 0;
        // End Values Declaration
        if ((dirtyFlags & 0x22L) != 0) {
            // A null order leaves type 0 and interest null, which gives the red colours, the
            // decrease icon and no change text.
            if (order != null) {
                orderType = order.getType();
                orderInterest = order.getInterest();
            }
            // Type 10 is the only income case; any other value, including the default 0, counts as
            // a decrease.
            orderTypeEqualsClusteringTypeIncome = orderType == 10;
            if((dirtyFlags & 0x22L) != 0) {
                if(orderTypeEqualsClusteringTypeIncome) {
                    dirtyFlags |= 0x80L;
                    dirtyFlags |= 0x200L;
                }
                else {
                    dirtyFlags |= 0x40L;
                    dirtyFlags |= 0x100L;
                }
                if(orderTypeEqualsClusteringTypeIncome) {
                    dirtyFlags |= 0x800L;
                }
                else {
                    dirtyFlags |= 0x400L;
                }
            }
            // toPlainString avoids exponent notation, so an interest held as 1E+3 shows as 1000.
            pricePriceOrderInterestPlainString = (orderInterest == null) ? null : orderInterest.toPlainString();
            amountText_sisRedgreen1red = orderTypeEqualsClusteringTypeIncome ? getColorFromResource(amountText, R.color.green_1) : getColorFromResource(amountText, R.color.red);
            icon_sisrcsiconIncreaseiconDecrease = androidx.appcompat.content.res.AppCompatResources.getDrawable(icon.getContext(), orderTypeEqualsClusteringTypeIncome ? R.drawable.ic_increase : R.drawable.ic_decrease);
            changeText_sisRedgreen1red = orderTypeEqualsClusteringTypeIncome ? getColorFromResource(changeText, R.color.green_1) : getColorFromResource(changeText, R.color.red);
        }
        // Begin Set Text and Colors
        if ((dirtyFlags & 0x22L) != 0) {
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.icon, icon_sisrcsiconIncreaseiconDecrease);
            // This binding sets only the colour of amountText, never its text.
            this.amountText.setTextColor(amountText_sisRedgreen1red);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.changeText, pricePriceOrderInterestPlainString);
            this.changeText.setTextColor(changeText_sisRedgreen1red);
        }
    }
}
