/*
 * Lists containers for load reception, each row showing a 1-based number, the container's OT and
 * its container type. setlist replaces the list reference and redraws every row. A tap on a row
 * reports its position through onDeleteClick, and that position indexes the list the adapter
 * currently holds.
 */
package com.ixvovia.mobile.app.warehouse.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.model.Container;

import java.util.ArrayList;

public class OtContainerLoadReceptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Container> otList;
    private OnOtContainerLoadClickListener mListener;
    private final LayoutInflater mInflater;
    private final Context mContext;

    /**
     * Keeps the caller's list reference rather than a copy, then rebinds all rows.
     */
    public void setlist(ArrayList<Container> otList){
        this.otList = otList;
        this.notifyDataSetChanged();
    }
    public OtContainerLoadReceptionAdapter(Context context, ArrayList<Container> otList, OnOtContainerLoadClickListener listener) {
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.otList = otList;
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is inflated from list_ot_container_loadreception_item without attaching it,
        // because RecyclerView attaches rows itself.
        return new OtViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_ot_container_loadreception_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((OtViewHolder)holder).bind(position, otList.get(position));

    }

    @Override
    public int getItemCount() {
        return otList.size();
    }

    public class OtViewHolder extends RecyclerView.ViewHolder {

        TextView mTextViewItem, mTextViewOt, mTextViewType;
        ImageButton buttonDelete;
        View relative_layout;

        public OtViewHolder(View view) {
            super(view);
            mTextViewItem = view.findViewById(R.id.mTextViewItem);
            mTextViewOt = view.findViewById(R.id.mTextViewOt);
            buttonDelete = view.findViewById(R.id.buttonDelete);
            mTextViewType = view.findViewById(R.id.mTextViewType);
            relative_layout = view.findViewById(R.id.relative_layout);

        }

        public void bind(final int position, final Container container) {
            // Numbering starts at 1, so position 0 shows 1. Unlike the master-guide view, no guide
            // code is read here.
            mTextViewItem.setText(String.valueOf(position + 1));
            mTextViewOt.setText(String.valueOf(container.getOt()));
            mTextViewType.setText(container.getContainer_type());

            // The delete callback fires on a tap anywhere in the row layout, not on buttonDelete.
            relative_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mListener.onDeleteClick(position);
                }

            });

        }
    }

    /**
     * Callback that receives the position the row had at bind time.
     */
    public interface OnOtContainerLoadClickListener {
        void onDeleteClick(int position);
    }

}
