/*
 * Shows market cards in a RecyclerView, each row with the card's title, background colour and
 * price, and passes taps to an optional listener. setCards replaces the whole list and redraws it.
 * findCardBySku looks a card up by its product's sku. onBindViewHolder fills the CardViewHolder
 * views inflated from item_market_card.
 */
package com.solderex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.solderex.R;
import com.solderex.entities.market.MarketCard;
import com.solderex.entities.market.ProductInfo;
import com.solderex.util.BundleHelper;
import com.solderex.util.DisplayFormats;

import java.util.ArrayList;
import java.util.List;

public class MarketCardAdapter extends RecyclerView.Adapter<MarketCardAdapter.CardViewHolder> {

    public interface OnCardClickListener {
        void onCardClick(MarketCard card);
    }

    /**
     * setCards copies into this list rather than keeping the caller's list.
     */
    protected List<MarketCard> cards = new ArrayList<>();

    private OnCardClickListener listener;

    @Override
    public int getItemCount() {
        return cards.size();
    }

    /**
     * Linear scan returning the first card whose product sku equals the given one under
     * BundleHelper.isEqual, or null when none matches or the list is empty.
     */
    public MarketCard findCardBySku(String sku) {
        for (MarketCard card : cards)
            if (BundleHelper.isEqual(card.product.product.sku, sku))
                return card;

        return null;
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        final MarketCard card = cards.get(position);

        // card.color is a colour resource id, resolved against the row's own context.
        holder.cardView.setCardBackgroundColor(androidx.core.content.ContextCompat.getColor(holder.itemView.getContext(), card.color));

        holder.titleText.setText(card.text);
        ProductInfo productInfo = card.product;
        // Real-currency products show the store's price text, or "-" when it is missing; other
        // products show creditsPrice as a formatted number.
        if (productInfo.currency.isReal) {
            holder.priceText.setText(productInfo.product.marketPrice == null ? "-" : productInfo.product.marketPrice);
        } else {
            holder.priceText.setText(DisplayFormats.formatNumber(card.creditsPrice));
        }

        // The listener field is read at tap time, so a listener set after binding still gets taps.
        // A new handler is set on each bind, so a recycled row reports the card it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onCardClick(card);
            }
        });
    }

    public void setOnCardClickListener(OnCardClickListener listener) {
        this.listener = listener;
    }

    public void setCards(List<MarketCard> cards) {
        this.cards.clear();
        this.cards.addAll(cards);
        notifyDataSetChanged();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new MarketCardAdapter.CardViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_market_card, viewGroup, false));
    }

    public static class CardViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView titleText;
        public TextView priceText;
        public CardView cardView;

        public CardViewHolder(View itemView) {
            super(itemView);

            this.cardView = (CardView) itemView.findViewById(R.id.cardView);
            this.priceText = (TextView) itemView.findViewById(R.id.priceText);
            this.titleText = (TextView) itemView.findViewById(R.id.titleText);
            this.imageView = (ImageView) itemView.findViewById(R.id.imageView);
        }
    }
}
