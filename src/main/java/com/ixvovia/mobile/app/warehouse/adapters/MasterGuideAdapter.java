/*
 * Shows master guides in a RecyclerView, one row per guide with its 1-based row number, its code
 * and a checkbox that reflects its status. The adapter keeps a reference to the caller's list, and
 * setlist swaps that reference and rebinds every row. Each bind installs listeners that report the
 * row's position to one OnOtAdapterLongClickListener. The host resolves that position against the
 * same list it handed to the adapter.
 */
package com.ixvovia.mobile.app.warehouse.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.model.MasterGuide;

import java.util.ArrayList;

public class MasterGuideAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<MasterGuide> masterGuides;
    private OnOtAdapterLongClickListener mListener;
    private final LayoutInflater mInflater;
    private final Context mContext;

    /**
     * Stores the given list reference rather than copying its items, then redraws every row. Later
     * edits the caller makes to that list appear only on the next rebind.
     */
    public void setlist(ArrayList<MasterGuide> masterGuides){
        this.masterGuides = masterGuides;
        this.notifyDataSetChanged();
    }
    public MasterGuideAdapter(Context context, ArrayList<MasterGuide> masterGuides, OnOtAdapterLongClickListener listener) {
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.masterGuides = masterGuides;
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated from list_master_guide_item without attaching it to the parent,
        // because RecyclerView attaches rows itself.
        return new OtViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_master_guide_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((OtViewHolder)holder).bind(position, masterGuides.get(position));

    }

    @Override
    public int getItemCount() {
        return masterGuides.size();
    }

    public class OtViewHolder extends RecyclerView.ViewHolder {

        TextView mTextViewItem, mTextViewOt;
        View relative_layout;
        CheckBox checkbox;

        public OtViewHolder(View view) {
            super(view);
            mTextViewItem = view.findViewById(R.id.mTextViewItem);
            mTextViewOt = view.findViewById(R.id.mTextViewOt);
            relative_layout = view.findViewById(R.id.relative_layout);
            checkbox = view.findViewById(R.id.checkbox);

        }

        /**
         * The row number is the position plus one, so the first guide shows 1.
         */
        public void bind(final int position, MasterGuide masterGuide) {
            mTextViewItem.setText(String.valueOf(position + 1));
            mTextViewOt.setText(masterGuide.getCode());

            // Status 2 ticks the box and any other status clears it. Both branches are needed
            // because a recycled holder may still carry the previous guide's checked state.
            if(masterGuide.getStatus_id() == 2){
                checkbox.setChecked(true);
            }else{
                checkbox.setChecked(false);
            }

            // Returning true consumes the long press, so the row's plain click listener does not
            // also fire for the same gesture.
            relative_layout.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    mListener.onLongClick(position);
                    return true;
                }

            });
            relative_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mListener.onClick(position);
                }

            });

            // A tap on the checkbox reports the same onClick as a tap on the row. The box toggles
            // itself on the tap, and its state is set again from the status on the next bind.
            checkbox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mListener.onClick(position);
                }

            });
        }
    }

    /**
     * Both methods receive the position that was captured when the row was bound.
     */
    public interface OnOtAdapterLongClickListener {
        void onLongClick(int position);
        void onClick(int position);

    }

    public interface OnCheckListener {
        void onCheckClick(int position);

    }

}
