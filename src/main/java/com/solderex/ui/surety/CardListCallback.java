package com.solderex.ui.surety;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solderex.entities.Card;
import com.solderex.rest.utils.ListResponse;
import com.solderex.rest.utils.SuccessfulCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

class CardListCallback extends SuccessfulCallback<ListResponse<Card>> {

    final GuarantorshipDialog dialog;
    final View submitButton;
    final EditText messageInput;
    final View loadingView;
    final RecyclerView cardList;
    final StickersLayoutManager layoutManager;
    final TextView nameText;
    final TextView messageText;

    CardListCallback(GuarantorshipDialog dialog, View anchor, View submitButton, EditText messageInput, View loadingView, RecyclerView cardList, StickersLayoutManager layoutManager, TextView nameText, TextView messageText) {
        super(anchor);
        this.dialog = dialog;
        this.submitButton = submitButton;
        this.messageInput = messageInput;
        this.loadingView = loadingView;
        this.cardList = cardList;
        this.layoutManager = layoutManager;
        this.nameText = nameText;
        this.messageText = messageText;
    }

    @Override
    protected void onSuccess(ListResponse<Card> response) {
        submitButton.setVisibility(View.VISIBLE);
        messageInput.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        cardList.setVisibility(View.VISIBLE);
        List<Card> cards = new ArrayList<>();
        cards.addAll(Arrays.asList(response.data));
        final CardCarouselAdapter adapter = new CardCarouselAdapter(cards);
        cardList.setAdapter(adapter);

        // select random card
        if (cards.size() > 0) {
            int randomIndex = new Random().nextInt(cards.size());
            cardList.scrollToPosition(randomIndex);
        }

        adapter.setOnItemClickListener(new ScrollToCardListener(this));

        layoutManager.addOnItemSelectionListener(new SelectedCardListener(this, cards));
    }

    @Override
    protected void onFailed(int responseCode) {
        dialog.dismissAllowingStateLoss();
    }
}
