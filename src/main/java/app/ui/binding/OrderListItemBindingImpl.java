/*
 * Binds one order row and forwards its clicks. setOrder, setHandler, setPosition and setSortIndex
 * each store their value, set a dirty bit and request a rebind, while setMarket drops its value.
 * executeBindings shows the order's formatted amount, formatted interest and term. It colours the
 * amount and the progress tint green for type 10 and red otherwise, and sets progress from
 * sortIndex. Clicks on container reach onViewClick, which hands the current order and position to
 * the handler.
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
import com.fenbefen.wallet.model.vinex.OrderLending;

import app.callback.BindingClickListener;
import adapter.ItemClickListener;

public class OrderListItemBindingImpl extends OrderListItemBinding implements BindingClickListener.OnViewClickListener {

  private static final ViewDataBinding.IncludedLayouts sIncludes;
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    sViewsWithIds = null;
  }
  private long mDirtyFlags = -1L;
  // views
  private final FrameLayout progressFrame;
  private final ProgressBar progressBar;
  // listeners
  private final View.OnClickListener clickListener;

  public OrderListItemBindingImpl(DataBindingComponent bindingComponent, View root) {
    // Six slots: progressFrame is the root at 0, followed by progressBar, container, amountText,
    // titleText and rateText at 1 to 5.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }
  private OrderListItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (LinearLayout) bindings[2]
        , (TextView) bindings[3]
        , (TextView) bindings[4]
        , (TextView) bindings[5]
        );
    this.container.setTag(null);
    this.progressFrame = (FrameLayout) bindings[0];
    this.progressFrame.setTag(null);
    this.progressBar = (ProgressBar) bindings[1];
    this.progressBar.setTag(null);
    this.amountText.setTag(null);
    this.titleText.setTag(null);
    this.rateText.setTag(null);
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
      // Bits: 0x1 order, 0x2 handler, 0x4 position, 0x8 sortIndex, 0x20 full rebind. The masks
      // 0x21, 0x20 and 0x28 all include 0x20, so this bit alone redoes every view.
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
    // Ids 3, 2, 1, 7 and 5 map to order, handler, position, sortIndex and market; id 5 returns
    // true even though setMarket keeps nothing.
    if (3 == variableId) {
      setOrder((OrderLending) variable);
    }
    else if (2 == variableId) {
      setHandler((ItemClickListener) variable);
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
            // The handler and position bits match no mask in executeBindings; the click path reads
            // both fields when the row is tapped.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    public void setMarket(Market Market) {
    }
    public void setOrder(OrderLending Order) {
        this.order = Order;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(3);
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
        // orderTermString and orderType are declared before the lock block, but they are set only
        // when the order bit or the full-rebind bit is present.
        String orderTermString = null;
        int orderType = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Field Variables
        OrderLending order = this.order;
        Integer sortIndex = this.sortIndex;
        // Values
        String orderFormattedAmountOrderFormattedAmount = null;
        String orderFormattedInterestOrderFormattedInterest = null;
        int order_sisTerm = 0;
        boolean orderTypeEqualsClusteringTypeIncome = false;
        int amountText_sisRedgreen1red = 0;
        int progressBar_sisRedgreen1red = 0;
        // End Values Declaration
        if ((dirtyFlags & 0x21L) != 0) {
            // The formatted amount and interest come from methods on the order, which is also
            // passed in as the argument; with a null order both texts stay null.
            if (order != null) {
                order.getFormattedAmount(order);
                orderFormattedAmountOrderFormattedAmount = order.getFormattedAmount(order);
                order.getFormattedInterest(order);
                orderFormattedInterestOrderFormattedInterest = order.getFormattedInterest(order);
            }
            if (order != null) {
                order_sisTerm = order.getTerm();
                orderType = order.getType();
            }
            // Concatenation turns the term into text: a term of 12 gives 12, and a null order
            // gives 0.
            orderTermString = "" + order_sisTerm + "";
            // Only type 10 counts as income and is shown green; other types, including the default
            // 0 for a null order, are red.
            orderTypeEqualsClusteringTypeIncome = orderType == 10;
            if((dirtyFlags & 0x21L) != 0) {
                if(orderTypeEqualsClusteringTypeIncome) {
                    dirtyFlags |= 0x80L;
                }
                else {
                    dirtyFlags |= 0x40L;
                }
                if(orderTypeEqualsClusteringTypeIncome) {
                    dirtyFlags |= 0x200L;
                }
                else {
                    dirtyFlags |= 0x100L;
                }
            }
            amountText_sisRedgreen1red = orderTypeEqualsClusteringTypeIncome ? getColorFromResource(amountText, R.color.green_1) : getColorFromResource(amountText, R.color.red);
            progressBar_sisRedgreen1red = orderTypeEqualsClusteringTypeIncome ? getColorFromResource(progressBar, R.color.green_1) : getColorFromResource(progressBar, R.color.red);
        }
        // Begin Set OnClick Handler
        if ((dirtyFlags & 0x20L) != 0) {
            // Attached only in a full rebind, since the listener built with source id 1 calls
            // onViewClick, which reads order, handler and position itself at click time and does
            // not check mSourceId.
            this.container.setOnClickListener(this.clickListener);
        }
        if ((dirtyFlags & 0x28L) != 0) {
            // A null sortIndex is unboxed to 0.
            this.progressBar.setProgress(ViewDataBinding.safeUnbox(sortIndex));
        }
        // Begin Set Text and Colors
        if ((dirtyFlags & 0x21L) != 0) {
            // The tint call needs API 21; below that, only the amount colour changes.
            if(getBuildSdkInt() >= 21) {
                this.progressBar.setProgressTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(progressBar_sisRedgreen1red));
            }
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.amountText, orderFormattedAmountOrderFormattedAmount);
            this.amountText.setTextColor(amountText_sisRedgreen1red);
            // titleText carries the formatted interest, and rateText carries the term string built
            // above.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, orderFormattedInterestOrderFormattedInterest);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.rateText, orderTermString);
        }
    }
    // Listener Stub Implementations
    @Override
    public final void onViewClick(int mSourceId, View callbackArg_0) {
      // localize variables for thread safety
      ItemClickListener handler = this.handler;
      OrderLending order = this.order;
      Integer position = this.position;
      // A tap with no handler set does nothing; order and position are passed on as they are and
      // may be null.
      boolean handler_sisNull = (handler != null);
      if (handler_sisNull) {
        handler.onItemClick(order, position);
      }
    }
}
