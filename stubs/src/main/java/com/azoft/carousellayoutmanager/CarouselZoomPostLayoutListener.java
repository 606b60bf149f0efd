/*
 * Stand-in for com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener
 * (CarouselLayoutManager 1.2.x): side items are drawn smaller than the centre one.
 */
package com.azoft.carousellayoutmanager;

import android.view.View;

public class CarouselZoomPostLayoutListener implements CarouselLayoutManager.PostLayoutListener {

    @Override
    public void transformChild(View child, float itemPositionToCenterDiff) {
        float scale = 1f - 0.3f * Math.min(1f, Math.abs(itemPositionToCenterDiff));
        child.setScaleX(scale);
        child.setScaleY(scale);
    }
}
