/*
 * Adds horizontal spacing between RecyclerView items, with double the spacing before the first
 * item and after the last.
 */
package com.solderex.decorations;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Example with spacing 8 and three items: the left offsets are 16, 8 and 8, and only the
        // last item gets a right offset, of 16. A single item gets 16 on both sides.
        int itemPosition = parent.getChildAdapterPosition(view);
        int width_spacing;
        int current_width_spacing = spacing;
        if(itemPosition == 0){
            width_spacing = current_width_spacing * 2;
            // A sole item is the last one too.
            if(parent.getAdapter().getItemCount() == 1){
                outRect.right = current_width_spacing * 2;
            }
        }else if(itemPosition == (parent.getAdapter().getItemCount() - 1)){
            outRect.right = current_width_spacing * 2;
            width_spacing = current_width_spacing;
        }else{
            width_spacing = current_width_spacing;
        }
        outRect.left = width_spacing;
    }
}
