/*
 * Feeds a RecyclerView from a list of store subscription details, one row per entry, in list
 * order. The purchases list is held apart and can be swapped later through setPurchases, which
 * redraws every row. Each bind matches the row's sku against that list to show or hide the owned
 * marker, and a click handler fixed on each holder reports the row's current position.
 */
package ua.in.citybus.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.sumy.R;

/**
 * One row per subscription: its title and price, marked when a purchase owns it. A row tap goes
 * to the listener with the row's position.
 */
public class SubscriptionsAdapter extends RecyclerView.Adapter<SubscriptionsAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final List<SkuDetails> skuDetailsList;
    private final OnItemClickListener listener;
    private List<Purchase> purchases;

    public SubscriptionsAdapter(List<SkuDetails> skuDetailsList, List<Purchase> purchases, OnItemClickListener listener) {
        // A null list becomes an empty one, so getItemCount and onBindViewHolder never read null.
        this.skuDetailsList = skuDetailsList == null ? new ArrayList<>() : skuDetailsList;
        // May stay null; isOwned then treats every subscription as not owned.
        this.purchases = purchases;
        this.listener = listener;
    }

    /**
     * Any row's marker may change with new purchases, so every row is rebound rather than one.
     */
    public void setPurchases(List<Purchase> purchases) {
        this.purchases = purchases;
        notifyDataSetChanged();
    }

    /**
     * Scans the purchases in order and stops at the first whose getSku equals this sku; no
     * purchases or no match gives false.
     */
    private boolean isOwned(String sku) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (sku.equals(purchase.getSku())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subscription, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SkuDetails details = skuDetailsList.get(position);
        holder.title.setText(details.getTitle());
        holder.price.setText(details.getPrice());
        // GONE rather than INVISIBLE, so an unowned row takes no space for the marker.
        holder.active.setVisibility(isOwned(details.getSku()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return skuDetailsList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView price;
        final TextView active;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.subscription_title);
            price = view.findViewById(R.id.subscription_price);
            active = view.findViewById(R.id.subscription_active);
            // Set once per holder; the position is read at click time, so a recycled holder
            // reports the row it now shows.
            view.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // NO_POSITION comes while the row is being removed or before layout, and such
                // clicks are dropped.
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onItemClick(v, position);
                }
            });
        }
    }
}
