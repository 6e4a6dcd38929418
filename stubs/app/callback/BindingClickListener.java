// Stands in for the click-listener class the data-binding compiler (not run in this build)
// generates for bindings with an onClick expression: it hands a click to its binding with the
// id of the view's listener source.
package app.callback;

import android.view.View;

public final class BindingClickListener implements View.OnClickListener {
    public interface OnViewClickListener {
        void onViewClick(int sourceId, View view);
    }

    private final OnViewClickListener listener;
    private final int sourceId;

    public BindingClickListener(OnViewClickListener listener, int sourceId) {
        this.listener = listener;
        this.sourceId = sourceId;
    }

    @Override
    public void onClick(View view) {
        listener.onViewClick(sourceId, view);
    }
}
