/*
 * Stand-in for com.rd.PageIndicatorView (PageIndicatorView 1.0.x), which the build cannot fetch.
 * One dot per page of a ViewPager, the current page's dot filled white. The ViewPager is given by
 * the XML attribute app:piv_viewPager (declared in stubs/res/values/attrs_stubs.xml) and looked up
 * among the parents once the view is attached to a window.
 */
package com.rd;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Draws one dot per adapter page of a ViewPager. The pager comes either from setViewPager or, on
 * attach, from the nearest ancestor that finds a ViewPager under the piv_viewPager id. Page and
 * adapter changes trigger a redraw.
 */
public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private int viewPagerId = NO_ID;
    private ViewPager viewPager;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        spacing = 8 * density;

        // Only piv_viewPager is read. The library's colour, radius and animation attributes have
        // no effect here, and the dots stay at a fixed 3dp radius, 8dp apart.
        if (attrs != null) {
            // The attribute is looked up by name, so this class needs no R of its own.
            int attrId = context.getResources().getIdentifier("piv_viewPager", "attr", context.getPackageName());
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attrId});
            viewPagerId = a.getResourceId(0, NO_ID);
            a.recycle();
        }
    }

    /**
     * Follows the pages and the current page of this pager.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        pager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(ViewPager pager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
                requestLayout();
                invalidate();
            }
        });
        requestLayout();
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null || viewPagerId == NO_ID)
            return;

        ViewParent parent = getParent();
        while (parent instanceof View) {
            View found = ((View) parent).findViewById(viewPagerId);
            if (found instanceof ViewPager) {
                setViewPager((ViewPager) found);
                return;
            }
            parent = parent.getParent();
        }
    }

    private int getCount() {
        if (viewPager == null || viewPager.getAdapter() == null)
            return 0;
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        int width = getPaddingLeft() + getPaddingRight()
                + (int) Math.ceil(count * 2 * radius + Math.max(0, count - 1) * spacing);
        int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * radius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int count = getCount();
        if (count == 0)
            return;

        float total = count * 2 * radius + (count - 1) * spacing;
        float x = (getWidth() - total) / 2f + radius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int selected = viewPager.getCurrentItem();

        for (int i = 0; i < count; i++) {
            paint.setColor(i == selected ? Color.WHITE : 0x66FFFFFF);
            canvas.drawCircle(x, y, radius, paint);
            x += 2 * radius + spacing;
        }
    }
}
