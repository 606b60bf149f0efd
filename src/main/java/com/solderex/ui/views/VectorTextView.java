/*
 * Sets compound drawables on a text view from four custom attributes, one for each side.
 * Constructors that receive attributes call applyDrawables. It reads the styleable array, builds a
 * drawable for each attribute present, applies all four at once and recycles the array.
 */
package com.solderex.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;

import com.solderex.R;

@SuppressWarnings("unused")
public class VectorTextView extends AppCompatTextView {

    public VectorTextView(Context context) {
        // With no AttributeSet there is nothing to read, so this constructor sets no drawables.
        super(context);
    }

    public VectorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDrawables(context, attrs);
    }

    public VectorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyDrawables(context, attrs);
    }

    void applyDrawables(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VectorTextView);

            Drawable drawableLeft, drawableRight, drawableBottom, drawableTop;
            // Sides whose attribute is absent stay null, and a null side shows no drawable.
            drawableLeft = drawableRight = drawableBottom = drawableTop = null;
            // From API 21 the TypedArray loads drawables directly. Below that each drawable is
            // resolved from its resource id through AppCompatResources.getDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawableLeft = a.getDrawable(R.styleable.VectorTextView_drawableLeftCompat);
                drawableRight = a.getDrawable(R.styleable.VectorTextView_drawableRightCompat);
                drawableBottom = a.getDrawable(R.styleable.VectorTextView_drawableBottomCompat);
                drawableTop = a.getDrawable(R.styleable.VectorTextView_drawableTopCompat);
            } else {
                // -1 marks an attribute that is not set, so getDrawable is called only for sides
                // that name a resource.
                int drawableLeftResId = a.getResourceId(R.styleable.VectorTextView_drawableLeftCompat, -1);
                int drawableRightResId = a.getResourceId(R.styleable.VectorTextView_drawableRightCompat, -1);
                int drawableBottomResId = a.getResourceId(R.styleable.VectorTextView_drawableBottomCompat, -1);
                int drawableTopResId = a.getResourceId(R.styleable.VectorTextView_drawableTopCompat, -1);

                if (drawableLeftResId != -1) {
                    drawableLeft = AppCompatResources.getDrawable(context, drawableLeftResId);
                }

                if (drawableRightResId != -1) {
                    drawableRight = AppCompatResources.getDrawable(context, drawableRightResId);
                }

                if (drawableBottomResId != -1) {
                    drawableBottom = AppCompatResources.getDrawable(context, drawableBottomResId);
                }

                if (drawableTopResId != -1) {
                    drawableTop = AppCompatResources.getDrawable(context, drawableTopResId);
                }
            }

            // The argument order is left, top, right, bottom, which differs from the order the
            // variables are declared in.
            setCompoundDrawablesWithIntrinsicBounds(drawableLeft, drawableTop, drawableRight, drawableBottom);

            // Recycling comes after the last read from the array. Reading from it after recycle is
            // not allowed.
            a.recycle();
        }
    }

}
