package com.solderex.ui.surety;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.solderex.R;
import com.solderex.entities.Card;
import com.solderex.rest.APIHelper;
import com.solderex.rest.utils.BitmapCallback;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.List;

class CardCarouselAdapter extends RecyclerView.Adapter<CardCarouselAdapter.CardViewHolder> {
    private List<Card> cards = new ArrayList<>();
    private View.OnClickListener itemClickListener;

    public CardCarouselAdapter(List<Card> cards) {
        this.cards.addAll(cards);
    }


    @Override
    public int getItemCount() {
        return cards.size();
    }

    public void setOnItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(final CardViewHolder holder, int position) {
        final Card card = cards.get(position);

        holder.progressBar.setVisibility(View.VISIBLE);

        APIHelper.create(holder.itemView.getContext()).cardImage(card.id).enqueue(
                new BitmapCallback("card_" + card.id + ".png", holder.photo, 0) {
                    @Override
                    protected void onFailed(int responseCode) {
                        super.onFailed(responseCode);
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    protected void onSuccess(ResponseBody response) {
                        super.onSuccess(response);
                        holder.progressBar.setVisibility(View.GONE);
                    }
                });

        holder.itemView.setOnClickListener(itemClickListener);
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_giftable, parent, false);
        return new CardViewHolder(view);
    }

    static class CardViewHolder extends RecyclerView.ViewHolder {
        public ImageView photo;
        public View progressBar;

        public CardViewHolder(final View itemView) {
            super(itemView);

            photo = (ImageView) itemView.findViewById(R.id.imagePhoto);
            progressBar = itemView.findViewById(R.id.layoutProgress);
        }
    }
}
