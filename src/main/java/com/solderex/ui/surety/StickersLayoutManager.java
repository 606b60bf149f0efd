package com.solderex.ui.surety;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;

/**
 * Horizontal carousel for the whip cards of GuarantorshipDialog.
 */
public class StickersLayoutManager extends CarouselLayoutManager {

    /**
     * This is always horizontal; the class takes no orientation argument.
     */
    public StickersLayoutManager() {
        super(HORIZONTAL);
    }
}
