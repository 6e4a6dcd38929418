// Stand-in for Android Simple Tooltip (io.github.douglasjunior.android-simple-tooltip): SimpleTooltip and its Builder.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A tooltip as a plain PopupWindow next to the anchor: the text in a TextView (or in the given
 * content layout's text view), in the builder's colours and padding. No arrow is drawn.
 */
public class SimpleTooltip {
    private final Builder builder;
    private PopupWindow popup;
    private View content;

    private SimpleTooltip(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        final View anchor = builder.anchorView;
        if (anchor == null || anchor.getWindowToken() == null) return;
        View content = content();
        View found = builder.contentLayout != 0 ? content.findViewById(builder.textViewId) : content;
        TextView textView = found instanceof TextView ? (TextView) found : null;
        if (textView != null) {
            textView.setText(builder.text);
            if (builder.textColor != null) textView.setTextColor(builder.textColor);
        }
        content.setPadding(builder.padding, builder.padding, builder.padding, builder.padding);
        if (builder.backgroundColor != null) content.setBackgroundColor(builder.backgroundColor);

        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, builder.focusable);
        popup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popup.setOutsideTouchable(builder.dismissOnOutsideTouch);
        if (builder.dismissOnInsideTouch) {
            content.setOnClickListener(v -> dismiss());
        }
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Only TOP places the tooltip above the anchor, moved up by both heights (a 48 px anchor
        // and 30 px content give -78); other gravities show it below, unlike the library, which
        // also places it at the start, end or centre.
        int yOffset = builder.gravity == Gravity.TOP
                ? -(anchor.getHeight() + content.getMeasuredHeight())
                : 0;
        popup.showAsDropDown(anchor, 0, yOffset);
    }

    /** The tooltip's view: the content layout, inflated once, or a plain text view. */
    private View content() {
        if (content == null) {
            content = builder.contentLayout != 0
                    ? LayoutInflater.from(builder.context).inflate(builder.contentLayout, null)
                    : new TextView(builder.context);
        }
        return content;
    }

    /** A view of the content layout, as the library finds it before the tooltip shows. */
    public <T extends View> T findViewById(int id) {
        return content().findViewById(id);
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        if (popup != null && popup.isShowing()) popup.dismiss();
        popup = null;
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int gravity = Gravity.BOTTOM;
        private boolean dismissOnOutsideTouch = true;
        private boolean dismissOnInsideTouch = true;
        private boolean focusable;
        private Integer backgroundColor;
        private Integer textColor;
        private int padding;
        private int contentLayout;
        private int textViewId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text == null ? "" : text;
            return this;
        }

        public Builder text(int textRes) {
            return text(context.getString(textRes));
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismiss) {
            this.dismissOnOutsideTouch = dismiss;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismiss) {
            this.dismissOnInsideTouch = dismiss;
            return this;
        }

        public Builder focusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder arrowColor(int color) {
            return this;
        }

        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        /**
         * Ignored here: no overlay is laid over the screen, unlike the library, whose overlay is
         * dark unless this is true.
         */
        public Builder transparentOverlay(boolean transparent) {
            return this;
        }

        /**
         * Ignored here, unlike the library, where a modal tooltip keeps touches outside it from
         * reaching the views below.
         */
        public Builder modal(boolean modal) {
            return this;
        }

        /** A dimension resource, as the library takes it. */
        public Builder padding(int dimenRes) {
            this.padding = context.getResources().getDimensionPixelSize(dimenRes);
            return this;
        }

        public Builder padding(float px) {
            this.padding = (int) px;
            return this;
        }

        public Builder arrowHeight(float height) {
            return this;
        }

        /** The arrow is not drawn here (see above); kept for the callers that ask for it. */
        public Builder showArrow(boolean show) {
            return this;
        }

        public Builder arrowWidth(float width) {
            return this;
        }

        public Builder contentView(int layoutRes, int textViewId) {
            this.contentLayout = layoutRes;
            this.textViewId = textViewId;
            return this;
        }

        /** The content layout, its text (if any) in android.R.id.text1, as the library's default. */
        public Builder contentView(int layoutRes) {
            return contentView(layoutRes, android.R.id.text1);
        }

        /**
         * Ignored: the tooltip stays still, unlike the library's animated one, which bobs beside
         * its anchor.
         */
        public Builder animated(boolean animated) {
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
