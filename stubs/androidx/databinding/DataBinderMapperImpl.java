// Stands in for the class the data-binding compiler (not run in this build) generates for the app:
// DataBindingUtil asks it for the binding of an inflated layout. It maps the app's data-binding
// layouts to their binding classes (app.ui.binding.*BindingImpl), whose layouts carry the
// compiler's view tags ("layout/<name>_0" on the root, "binding_<n>" on the bound views).
package androidx.databinding;

import android.view.View;
import app.ui.binding.ListItemJalvenoTransactionBindingImpl;
import app.ui.binding.MarketListItemBindingImpl;
import app.ui.binding.OrderLendingItemBindingImpl;
import app.ui.binding.OrderListItemBindingImpl;
import app.ui.binding.PriceItemBindingImpl;
import com.fenbefen.wallet.android.R;

public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.item_order_book) return new MarketListItemBindingImpl(component, view);
        if (layoutId == R.layout.item_last_price) return new PriceItemBindingImpl(component, view);
        if (layoutId == R.layout.item_order_lending) return new OrderListItemBindingImpl(component, view);
        if (layoutId == R.layout.item_last_price_lending) return new OrderLendingItemBindingImpl(component, view);
        if (layoutId == R.layout.list_item_jalveno_transaction) return new ListItemJalvenoTransactionBindingImpl(component, view);
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return views == null || views.length != 1 ? null : getDataBinder(component, views[0], layoutId);
    }

    @Override
    public int getLayoutId(String tag) {
        switch (tag) {
            case "layout/item_order_book_0": return R.layout.item_order_book;
            case "layout/item_last_price_0": return R.layout.item_last_price;
            case "layout/item_order_lending_0": return R.layout.item_order_lending;
            case "layout/item_last_price_lending_0": return R.layout.item_last_price_lending;
            case "layout/list_item_jalveno_transaction_0": return R.layout.list_item_jalveno_transaction;
            default: return 0;
        }
    }

    @Override
    public String convertBrIdToString(int id) {
        switch (id) {
            case 0: return "_all";
            case 1: return "position";
            case 2: return "handler";
            case 3: return "item";
            case 5: return "market";
            case 6: return "transaction";
            case 7: return "sortIndex";
            default: return null;
        }
    }
}
