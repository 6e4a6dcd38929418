/*
 * Fills one transaction row from a JalvenoTransaction. setTransaction stores the object, sets
 * dirty bit 0x1 and asks for a rebind. The data binding library later calls executeBindings, which
 * takes and clears the dirty bits under the lock. If bit 0x1 or the full-rebind bit 0x2 was set,
 * it reads the transaction and pushes both coin icons, the time, both amounts and the status into
 * the views. Helpers in JalvenoTransactionUtilsKt and CoinUtilsKt do the formatting and image
 * loading.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.fenbefen.wallet.android.R;

import midas.service.jalveno.JalvenoTransaction;

import app.jalveno.JalvenoTransactionUtilsKt;
import app.order.lending.CoinUtilsKt;

public class ListItemJalvenoTransactionBindingImpl extends ListItemJalvenoTransactionBinding {

  private static final ViewDataBinding.IncludedLayouts sIncludes;
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    // ivTo and ivDetail carry no binding expressions, so they are found by id into slots 7 and 8
    // of the nine-slot array that mapBindings fills; the tagged views take slots 0 to 6.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.ivTo, 7);
    sViewsWithIds.put(R.id.ivDetail, 8);
  }
  private long mDirtyFlags = -1L;
  // views
  private final ConstraintLayout rootLayout;

  public ListItemJalvenoTransactionBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
  }
  private ListItemJalvenoTransactionBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slot order differs from parameter order: for example dateText comes from slot 2 and
    // titleText from slot 6, so a layout change that renumbers the tags must be mirrored here.
    super(bindingComponent, root, 0
        , (ImageView) bindings[8]
        , (ImageView) bindings[1]
        , (ImageView) bindings[3]
        , (ImageView) bindings[7]
        , (TextView) bindings[6]
        , (TextView) bindings[2]
        , (TextView) bindings[5]
        , (TextView) bindings[4]
        );
    // Clearing the tags removes the binding markers once the views have been captured.
    this.leftIcon.setTag(null);
    this.rightIcon.setTag(null);
    this.rootLayout = (ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.titleText.setTag(null);
    this.dateText.setTag(null);
    this.statusText.setTag(null);
    this.amountText.setTag(null);
    setRootTag(root);
    // Starts with the full-rebind bit, so the first executeBindings fills every view even if no
    // transaction is ever set.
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
      // Replaces the flags instead of ORing them, because bit 0x2 alone already makes the mask 0x3
      // match, so every view is redone.
      mDirtyFlags = 0x2L;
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
    // 6 is the variable id for transaction; any other id returns false, which tells the caller the
    // variable does not belong to this layout.
    if (6 == variableId) {
      setTransaction((JalvenoTransaction) variable);
    }
    else {
      variableSet = false;
    }
      return variableSet;
  }

    @Override
    public void setTransaction(JalvenoTransaction Transaction) {
        this.transaction = Transaction;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and zeroing the flags together under the lock means a setter that runs during
        // binding sets a fresh bit and gets its own rebind instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Field Variables
        JalvenoTransaction transaction = this.transaction;
        // Values
        String transactionFormatPayoutAmountTransaction = null;
        String transactionFormatPayinAmountTransaction = null;
        String transactionCurrencyTo = null;
        String transactionCurrencyFrom = null;
        String transactionStatus = null;
        long transactionCreatedAt = 0;
        // End Values Declaration
        if ((dirtyFlags & 0x3L) != 0) {
            // With a null transaction the currencies and status stay null and createdAt stays 0,
            // yet both format helpers are still called with null.
            if (transaction != null) {
                transactionCreatedAt = transaction.getCreatedAt();
                transactionCurrencyTo = transaction.getCurrencyTo();
                transactionStatus = transaction.getStatus();
                transactionCurrencyFrom = transaction.getCurrencyFrom();
            }
            transactionFormatPayoutAmountTransaction = JalvenoTransactionUtilsKt.formatPayoutAmount(transaction);
            transactionFormatPayinAmountTransaction = JalvenoTransactionUtilsKt.formatPayinAmount(transaction);
        }
        // Begin Set Text and Colors
        if ((dirtyFlags & 0x3L) != 0) {
            CoinUtilsKt.loadCoinIcon(this.leftIcon, transactionCurrencyFrom);
            CoinUtilsKt.loadCoinIcon(this.rightIcon, transactionCurrencyTo);
            // titleText shows the creation time, dateText the pay-in amount and amountText the
            // payout amount.
            CoinUtilsKt.setFormattedTime(this.titleText, transactionCreatedAt);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.dateText, transactionFormatPayinAmountTransaction);
            CoinUtilsKt.setFormattedText(this.statusText, transactionStatus);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.amountText, transactionFormatPayoutAmountTransaction);
        }
    }
}
