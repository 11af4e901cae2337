/*
 * Lists containers with their OT, master guide code and container type. Rows are numbered in
 * reverse, so the first row carries the highest number. setlist swaps the backing list and redraws
 * every row. A tap anywhere on a row reports its position through onDeleteClick, and that position
 * indexes the list the adapter currently holds.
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

public class OtContainerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Container> otList;
    private OnOtContainerClickListener mListener;
    private final LayoutInflater mInflater;
    private final Context mContext;

    /**
     * Redrawing every row matters here, because each row's displayed number depends on the list
     * size. A partial update would leave untouched rows with stale numbers.
     */
    public void setlist(ArrayList<Container> otList){
        this.otList = otList;
        this.notifyDataSetChanged();
    }
    public OtContainerAdapter(Context context, ArrayList<Container> otList, OnOtContainerClickListener listener) {
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.otList = otList;
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is inflated from list_ot_container_item without attaching it, so RecyclerView
        // can place it.
        return new OtViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_ot_container_item, parent, false));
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

        TextView mTextViewItem, mTextViewOt, mTextViewGuide, mTextViewType;
        ImageButton buttonDelete;
        View relative_layout;

        public OtViewHolder(View view) {
            super(view);
            mTextViewItem = view.findViewById(R.id.mTextViewItem);
            mTextViewOt = view.findViewById(R.id.mTextViewOt);
            buttonDelete = view.findViewById(R.id.buttonDelete);
            mTextViewGuide = view.findViewById(R.id.mTextViewGuide);
            mTextViewType = view.findViewById(R.id.mTextViewType);
            relative_layout = view.findViewById(R.id.relative_layout);

        }

        public void bind(final int position, final Container container) {
            // The number is the list size minus the position. With 5 containers, position 0 shows
            // 5 and position 4 shows 1.
            mTextViewItem.setText(String.valueOf(otList.size()-position));
            mTextViewOt.setText(String.valueOf(container.getOt()));
            // The master guide's code is read directly, so every container shown must have a
            // master guide.
            mTextViewGuide.setText(container.getMaster_guide().getCode());
            mTextViewType.setText(container.getContainer_type());

            // The delete callback is attached to the whole row layout, not to buttonDelete.
            relative_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mListener.onDeleteClick(position);
                }

            });

        }
    }

    /**
     * Receives the position the row had when it was bound.
     */
    public interface OnOtContainerClickListener {
        void onDeleteClick(int position);
    }

    public interface OnCheckListener {
        void onCheckClick(int position);

    }

}
