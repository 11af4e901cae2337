/*
 * Shows containers as a numbered list of their OT values and reports a tap on a row to
 * OnOtAdapterLongClickListener by position. The list is given once at construction and there is no
 * setter. New or removed rows appear only when the caller changes that same list and notifies the
 * adapter, as RecyclerView requires.
 */
package com.ixvovia.mobile.app.warehouse.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.model.Container;

import java.util.ArrayList;

public class OtAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Container> otList;
    private OnOtAdapterLongClickListener mListener;
    private final LayoutInflater mInflater;
    private final Context mContext;

    public OtAdapter(Context context, ArrayList<Container> otList, OnOtAdapterLongClickListener listener) {
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.otList = otList;
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is inflated from list_ot_item without attaching it, leaving placement to
        // RecyclerView.
        return new OtViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_ot_item, parent, false));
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

        TextView mTextViewItem, mTextViewOt;
        View relative_layout;

        public OtViewHolder(View view) {
            super(view);
            mTextViewItem = view.findViewById(R.id.mTextViewItem);
            mTextViewOt = view.findViewById(R.id.mTextViewOt);
            relative_layout = view.findViewById(R.id.relative_layout);

        }

        /**
         * The row number is the position plus one. The OT value is turned into text with
         * String.valueOf before it is shown.
         */
        public void bind(final int position, final Container container) {
            mTextViewItem.setText(String.valueOf(position + 1));
            mTextViewOt.setText(String.valueOf(container.getOt()));

            // Only a plain click is wired here. Despite the interface name, no long-press handler
            // is installed.
            relative_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mListener.onClick(position);
                }

            });
        }
    }

    /**
     * Single-method callback that receives the position captured when the row was bound.
     */
    public interface OnOtAdapterLongClickListener {
        void onClick(int position);

    }

    public interface OnCheckListener {
        void onCheckClick(int position);

    }

}
