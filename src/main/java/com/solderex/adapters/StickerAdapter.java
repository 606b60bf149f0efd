/*
 * Shows market stickers in a RecyclerView. Each row has a title, a price with a white-tinted price
 * icon, and an image fetched from the API when the row is bound. setStickers replaces the list and
 * redraws it, and findStickerBySku searches it by product sku. Tapping a row passes the sticker at
 * that row's adapter position to the optional listener. The second constructor lets a different
 * row layout be used.
 */
package com.solderex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solderex.R;
import com.solderex.entities.market.MarketSticker;
import com.solderex.entities.market.ProductInfo;
import com.solderex.rest.APIHelper;
import com.solderex.rest.utils.BitmapCallback;
import com.solderex.util.BundleHelper;
import com.solderex.util.DisplayFormats;
import com.solderex.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

    /**
     * Used to build the API client for each image request.
     */
    private Context context;
    private List<MarketSticker> stickers = new ArrayList<>();
    private OnStickerClickListener listener;
    private int layoutResId;

    public StickerAdapter(Context context) {
        this(context, R.layout.item_market_sticker);
    }

    /**
     * A custom layout must contain stickerPrice, stickerTitle and stickerImage views, which the
     * view holder looks up by id.
     */
    public StickerAdapter(Context context, int layoutResId) {
        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }

    /**
     * Returns the first sticker whose product sku matches under BundleHelper.isEqual, or null when
     * none does.
     */
    public MarketSticker findStickerBySku(String sku) {
        for (MarketSticker sticker : stickers)
            if (BundleHelper.isEqual(sticker.product.product.sku, sku))
                return sticker;

        return null;
    }

    @Override
    public void onBindViewHolder(StickerViewHolder holder, int position) {
        final MarketSticker sticker = stickers.get(position);

        Logger.log("Binding sticker: " + sticker.id);

        holder.titleText.setText(sticker.text);
        ProductInfo productInfo = sticker.product;
        // Real-currency products show the store price text, or "-" when it is absent; otherwise
        // the sticker's own price is formatted as a number.
        if (productInfo.currency.isReal) {
            holder.priceText.setText(productInfo.product.marketPrice == null ? "-" : productInfo.product.marketPrice);
        } else {
            holder.priceText.setText(DisplayFormats.formatNumber(sticker.price));
        }

        // Index 0 is the left compound drawable; when the layout has none, no tint is applied.
        Drawable[] priceClip = holder.priceText.getCompoundDrawables();
        if(priceClip[0] != null){
            // mutate gives this view its own drawable state, so the white filter does not spread
            // to other views sharing the same drawable resource.
            Drawable priceClipMutable = priceClip[0].mutate();
            priceClipMutable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            holder.priceText.setCompoundDrawablesWithIntrinsicBounds(priceClipMutable, null, null, null);
        }

        // Each bind starts a new asynchronous image request. BitmapCallback gets a per-sticker
        // file name, the target ImageView and blank_sticker as the fallback image.
        APIHelper.create(context).productImage(sticker.id).enqueue(new BitmapCallback("sticker_" + sticker.id + ".png", holder.imageView, R.drawable.blank_sticker));
    }

    public void setOnStickerClickListener(OnStickerClickListener listener) {
        this.listener = listener;
    }

    public void setStickers(List<MarketSticker> stickers) {
        this.stickers.clear();
        this.stickers.addAll(stickers);
        notifyDataSetChanged();
    }

    public interface OnStickerClickListener {
        void onStickerClick(MarketSticker sticker);
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StickerViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
    }

    /**
     * Non-static so the click handler can read the adapter's listener and sticker list.
     */
    public class StickerViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView titleText;
        public TextView priceText;

        public StickerViewHolder(View itemView) {
            super(itemView);

            priceText = (TextView) itemView.findViewById(R.id.stickerPrice);
            titleText = (TextView) itemView.findViewById(R.id.stickerTitle);
            imageView = (ImageView) itemView.findViewById(R.id.stickerImage);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time, so the handler set once per holder stays
                    // correct after the row is recycled for another sticker.
                    if (listener != null)
                        listener.onStickerClick(stickers.get(getAdapterPosition()));
                }
            });
        }
    }
}
