/*
 * Shows OT strings in rows numbered in descending order and reports a long press on a row to the
 * listener with that row's position. The constructor's list is kept by reference and there is no
 * setter. Any change to the rows has to be made in that list, followed by a notify call on this
 * adapter.
 */
package com.ixvovia.mobile.app.warehouse.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvovia.mobile.app.warehouse.R;

import java.util.ArrayList;

public class StringOTAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private ArrayList<String> otList;
    private OnOtAdapterLongClickListener mListener;

    public StringOTAdapter(Context mContext, ArrayList<String> list, OnOtAdapterLongClickListener mListener) {
        this.mContext = mContext;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.otList = list;
        this.mListener = mListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_ot_item, parent, false);
        return new OtViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((OtViewHolder)holder).bind(position, otList.get(position));
    }

    @Override
    public int getItemCount() {
        return otList.size();
    }

    public interface  OnOtAdapterLongClickListener{
        void onLongClick(int position);
    }

    public interface OnCheckListener{
        void onCheckClick(int position);
    }

    public class OtViewHolder extends RecyclerView.ViewHolder {
        TextView mTextViewItem;
        TextView mTextViewOt;
        View relative_layout;

        public OtViewHolder(View itemView) {
            super(itemView);
            mTextViewItem = itemView.findViewById(R.id.mTextViewItem);
            mTextViewOt = itemView.findViewById(R.id.mTextViewOt);
            relative_layout = itemView.findViewById(R.id.relative_layout);
        }

        public void bind(int position,String ot){
            // Numbers count down from the list size: with four items, positions 0 to 3 show 4, 3,
            // 2 and 1. The size is read at bind time, so inserting an item needs a full refresh to
            // renumber the other rows.
            mTextViewItem.setText(String.valueOf(otList.size() - position));
            mTextViewOt.setText(String.valueOf(ot));
            relative_layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                        mListener.onLongClick(position);
                    // Returning true consumes the long press, so no regular click is delivered
                    // after it.
                    return true;
                }
            });
        }


    }

}
