/*
 * Shows the given text in a popup under its anchor, styled by the style's text colour and
 * background, dismissed on any touch.
 */
package it.sephiroth.android.library.xtooltip;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Stand-in for the xtooltip library, which no registry serves: a popup with the text under its
 * anchor, in the given style's text colour and background, closed by a touch.
 */
public class Tooltip {
    private final PopupWindow popupWindow;
    private final View anchor;

    public enum Gravity {
        BOTTOM
    }

    private Tooltip(Builder builder) {
        this.anchor = builder.anchor;
        TextView textView = new TextView(builder.context);
        textView.setText(builder.textId);
        textView.setPadding(24, 16, 24, 16);
        if (builder.maxWidth > 0) {
            textView.setMaxWidth(builder.maxWidth);
        }
        TypedArray style = builder.context.obtainStyledAttributes(builder.styleId, new int[]{android.R.attr.textColor, android.R.attr.background});
        textView.setTextColor(style.getColor(0, 0xFFFFFFFF));
        textView.setBackground(style.getDrawable(1));
        style.recycle();
        popupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor((view, event) -> {
            popupWindow.dismiss();
            return true;
        });
    }

    /**
     * Parent, gravity and fitToScreen are ignored; xtooltip places the tooltip by gravity, but
     * this stub always drops it below the anchor.
     */
    public void show(View parent, Gravity gravity, boolean fitToScreen) {
        popupWindow.showAsDropDown(anchor);
    }

    public static class Builder {
        private final Context context;
        private View anchor;
        private int textId;
        private int maxWidth;
        private int styleId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchor(View anchor, int xoff, int yoff, boolean follow) {
            this.anchor = anchor;
            return this;
        }

        public Builder text(int textId) {
            this.textId = textId;
            return this;
        }

        public Builder arrow(boolean arrow) {
            return this;
        }

        public Builder closePolicy(ClosePolicy closePolicy) {
            return this;
        }

        public Builder overlay(boolean overlay) {
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder styleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Tooltip create() {
            return new Tooltip(this);
        }
    }
}
