/*
 * Base RecyclerView adapter that shows a list of Entity items followed by one footer row whose
 * visibility can be toggled. Subclasses create and bind item rows through the two abstract
 * methods. This class maps each position to an item or the footer, sends insert notifications and
 * binds the footer itself. The footer row exists only while the list has at least one item.
 */
package com.solderex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.solderex.R;
import com.solderex.entities.Entity;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseEntityAdapter<T extends Entity, G extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected List<T> items = new ArrayList<>();
    private boolean footerVisible = false;

    // one extra item at the end for the footer
    @Override
    public int getItemCount() {
        return items.isEmpty() ? 0 : items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position is the footer (type 1) and position 0 is always an item, e.g.
        // with one item the count is 2 and position 1 is the footer.
        return position == 0 || position != getItemCount() - 1 ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        // Item rows report their entity id as stable id; the footer row reports -1.
        return position == 0 || position != getItemCount() - 1 ? items.get(position).getId() : -1;
    }

    public void addItem(T item) {
        if (item != null) {
            // With 3 items the count goes from 4 to 5, so one row is reported inserted at position
            // 3 and the footer moves to 4.
            int rows = getItemCount();
            items.add(item);
            // The first item brings the footer row with it.
            notifyItemRangeInserted(items.size()-1, getItemCount() - rows);
        }
    }

    public void addItems(List<T> items) {
        if (items != null) {
            int rows = getItemCount();
            this.items.addAll(items);
            // Notifies the inserted range starting at the old size, e.g. 5 existing plus 3 new
            // notifies positions 5-7; into an empty list the footer row is inserted too.
            notifyItemRangeInserted(this.items.size()-items.size(), getItemCount() - rows);
        }
    }

    public int removeItem(T item) {
        // indexOf and remove depend on the entity's equals. No notification is sent here, so the
        // caller must report the returned position, or -1 when the item is absent, to the
        // RecyclerView.
        int position = items.indexOf(item);
        if (position != -1)
            items.remove(item);
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return type == 0 ?
                onCreateItemViewHolder(viewGroup) :
                new FooterViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_footer, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof FooterViewHolder) {
            ((FooterViewHolder) viewHolder).footerView.setVisibility(footerVisible ? View.VISIBLE : View.GONE);
        } else {
            // The unchecked cast depends on onCreateItemViewHolder returning a G for every type 0
            // row.
            onBindViewHolder((G) viewHolder, items.get(position));
        }
    }

    public void setFooterVisible(boolean visible) {
        footerVisible = visible;
        // Rebinds only the last row, which is the footer whenever the list is non-empty.
        notifyItemChanged(getItemCount() - 1);
    }

    public boolean isFooterVisible() {
        return  footerVisible;
    }

    public abstract G onCreateItemViewHolder(ViewGroup viewGroup);
    public abstract void onBindViewHolder(G viewHolder, T item);

    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        public View footerView;

        public FooterViewHolder(View itemView) {
            super(itemView);

            footerView = itemView.findViewById(R.id.listFooter);
        }
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }
}
