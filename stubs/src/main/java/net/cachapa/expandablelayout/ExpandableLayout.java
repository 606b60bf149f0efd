/*
 * Stand-in for net.cachapa.expandablelayout.ExpandableLayout (ExpandableLayout 2.x), which the
 * build cannot fetch. It shows or hides its content at once: expanded is VISIBLE, collapsed is
 * GONE; the animate flags are accepted but nothing is animated. XML attribute app:el_expanded
 * (declared in stubs/res/values/attrs_stubs.xml) sets the initial state, collapsed by default.
 */
package net.cachapa.expandablelayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {
    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        boolean expand = false;
        if (attrs != null) {
            // The attribute is looked up by name, so this class needs no R of its own.
            int attrId = context.getResources().getIdentifier("el_expanded", "attr", context.getPackageName());
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attrId});
            expand = a.getBoolean(0, false);
            a.recycle();
        }
        setExpanded(expand, false);
    }

    public void expand() {
        setExpanded(true, true);
    }

    public void collapse() {
        setExpanded(false, true);
    }

    public void collapse(boolean animate) {
        setExpanded(false, animate);
    }

    public void setExpanded(boolean expand, boolean animate) {
        setVisibility(expand ? VISIBLE : GONE);
    }
}
