/*
 * Feeds a list of CardData into grid items, each showing a title string resource, an icon resource
 * and the card's own click listener. The adapter keeps a list of its own: setData copies items
 * into it, and the add, insert and remove methods change that list and then notify RecyclerView,
 * either of the affected rows or of a full refresh.
 */
package com.torsazo.companion;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import speech.sdk.CardData;

public class RecycleGridAdapter extends RecyclerView.Adapter<RecycleGridAdapter.ItemViewHolder> {
    /**
     * The adapter's own list; callers' lists are never held, so later changes to them don't reach
     * the grid.
     */
    private List<CardData> mData = new ArrayList<>();
    /**
     * Used only to turn title resource ids into strings in onBindViewHolder.
     */
    private Context mCtx;

    public RecycleGridAdapter(@NonNull Context ctx) {
        mCtx = ctx;
    }

    /**
     * A null list just clears the grid.
     */
    public void setData(List<CardData> data) {
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void addData(CardData data) {
        mData.add(data);
        notifyItemInserted(mData.size() - 1);
    }

    /**
     * The insert shifts every row from location to the end, so those rows are rebound too. A
     * location outside 0..size throws from ArrayList.add.
     */
    public void insertData(int location, CardData data) {
        mData.add(location, data);
        notifyItemInserted(location);
        notifyItemRangeChanged(location, mData.size() - location);
    }

    /**
     * Removes the first element equal to data and refreshes the whole grid, even when nothing
     * matched.
     */
    public void removeData(CardData data) {
        mData.remove(data);
        notifyDataSetChanged();
    }

    public boolean contains(CardData data) {
        return mData.contains(data);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.wear_grid_content_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.mContainer.setOnClickListener(mData.get(position).onClickListener);
        holder.mTitleTv.setText(mCtx.getString(mData.get(position).titleResId));
        holder.mIconIv.setImageResource(mData.get(position).iconResId);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        View mContainer;
        TextView mTitleTv;
        ImageView mIconIv;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mContainer = itemView;
            mTitleTv = (TextView) itemView.findViewById(R.id.title);
            mIconIv = (ImageView) itemView.findViewById(R.id.icon);
        }
    }
}
