/*
 * Shows a list of cards, one per dataset position. Each card shows a View the
 * DataForAdapterCategoryDetails dataset has already built, plus that position's text from
 * getSmartDate. The dataset's count sets how many cards there are, and getSmartDate must have at
 * least that many entries, or binding throws. Each holder's options button is registered for the
 * context menu of the hosting Activity, so the Context passed in must be an Activity.
 */
package com.galtania.healthdiary.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtania.healthdiary.R;
import com.galtania.healthdiary.dataobject.DataForAdapterCategoryDetails;

public class AdapterCategoryDetails extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private DataForAdapterCategoryDetails mDataset;
    private Context context;

    public AdapterCategoryDetails(DataForAdapterCategoryDetails myDataset, Context context) {
        this.mDataset = myDataset;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.inflatable_cat_details_card_view_item, parent, false);
        return new ViewHolderItem(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolderItem) {
            final ViewHolderItem viewHolderItem = (ViewHolderItem) holder;
            // A recycled holder still holds the view from the position it showed before, so the
            // container is emptied first.
            viewHolderItem.containerForValues.removeAllViews();

            View view = mDataset.getView(position);
            // The dataset hands out a single View instance per position, and Android rejects
            // adding a view that already has a parent. If the view is still attached to another
            // card, it is detached from that card first, and the parent is cast to LinearLayout.
            if(view != null && view.getParent() != null){
                ((LinearLayout)view.getParent()).removeView(view);
            }
            viewHolderItem.containerForValues.addView(view);
            viewHolderItem.mSmartTime.setText(mDataset.getSmartDate().get(position));

        }
    }


    @Override
    public int getItemCount() {
        return mDataset.getCount();
    }


    class ViewHolderItem extends RecyclerView.ViewHolder {
        public LinearLayout containerForValues;
        public TextView mSmartTime;

        /**
         * The Activity cast and the context-menu registration run once per holder when it is
         * created, not on each rebind.
         */
        public ViewHolderItem(View v) {
            super(v);
            containerForValues = (LinearLayout) v.findViewById(R.id.card_view_main_container_for_values);
            mSmartTime = (TextView) v.findViewById(R.id.smart_time);
            ((Activity) context).registerForContextMenu(v.findViewById(R.id.card_view_options_button));
        }
    }
}
