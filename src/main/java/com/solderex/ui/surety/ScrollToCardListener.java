package com.solderex.ui.surety;

import android.view.View;

class ScrollToCardListener implements View.OnClickListener {

    final CardListCallback callback;

    ScrollToCardListener(CardListCallback callback) {
        this.callback = callback;
    }
    @Override
    public void onClick(View v) {
        callback.cardList.smoothScrollToPosition(callback.cardList.getChildAdapterPosition(v));
    }
}
