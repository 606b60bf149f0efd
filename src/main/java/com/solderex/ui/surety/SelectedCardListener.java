package com.solderex.ui.surety;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.solderex.entities.Card;

import java.util.List;

class SelectedCardListener implements CarouselLayoutManager.OnCenterItemSelectionListener {
    final CardListCallback callback;
    final List<Card> cards;

    SelectedCardListener(CardListCallback callback, List<Card> cards) {
        this.callback = callback;
        this.cards = cards;
    }

    @Override
    public void onCenterItemChanged(int position) {
        callback.dialog.selectedCard = cards.get(position);
        callback.nameText.setText(callback.dialog.selectedCard.name);
        callback.messageText.setText(callback.dialog.selectedCard.message);
    }
}
