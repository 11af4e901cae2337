/*
 * Lists the pieces of an OT, each a map of string fields, numbering the rows in reverse and
 * coloring each piece's classification. Each row reads the "code" and "clasification" keys from
 * its map. A tap anywhere on the row goes to OnOtContainerClickListener.onDeleteClick with the
 * bind-time position. There is no filter, so setlist just swaps the list and redraws.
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
import java.util.HashMap;

public class OtPiezaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Needed at bind time to resolve color resources.
     */
    private final Context mContext;
    private final LayoutInflater mInflater;
    private ArrayList<HashMap<String,String>> otList;
    private OnOtContainerClickListener mListener;

    //lista de ot
    public void setlist(ArrayList<HashMap<String,String>> otList) {
        this.otList = otList;
        this.notifyDataSetChanged();
    }

    public OtPiezaAdapter(Context context, ArrayList<HashMap<String,String>> otList, OnOtContainerClickListener mListener) {
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.otList = otList;
        this.mListener = mListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_ot_piece_item,
                parent, false);
        return new OtViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((OtViewHolder) holder).bind(position, otList.get(position));
    }

    @Override
    public int getItemCount() {
        return otList.size();
    }

    public class OtViewHolder extends RecyclerView.ViewHolder {
        TextView mTextViewItem,mTextViewOt,mTextViewClasification;
        View relative_layout;


        public OtViewHolder(@NonNull View itemView) {
            super(itemView);

            mTextViewItem = itemView.findViewById(R.id.mTextViewItem);
            mTextViewOt = itemView.findViewById(R.id.mTextViewOt);
            relative_layout = itemView.findViewById(R.id.relative_layout);
            mTextViewClasification = itemView.findViewById(R.id.mTextViewClasification);
        }

        public void bind(final int position, final HashMap<String, String> map) {
            // Numbers rows from the end: with 5 items, position 0 shows 5 and position 4 shows 1.
            mTextViewItem.setText(String.valueOf(OtPiezaAdapter.this.otList.size() - position));
            // String.valueOf turns a missing "code" key into the text "null" instead of throwing.
            mTextViewOt.setText(String.valueOf(map.get("code")));

            // The whole row acts as the delete trigger and reports the position captured at bind
            // time.
            relative_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onDeleteClick(position);
                }
            });

            String clasification = map.get("clasification");
            // Black is the fallback for a missing classification and for any value other than the
            // three named ones, e.g. "Otro" stays black.
            int color = R.color.black_color;
            if (clasification == null){
                // A missing classification shows placeholder text in black.
                clasification = "sin información";
            } else {
                switch (clasification) {
                    case "Documental":
                        color = R.color.blue;
                        break;
                    case "Retención":
                        color = R.color.red;
                        break;
                    case "Libre":
                        color = R.color.green;
                        break;
                }
            }

            mTextViewClasification.setText(clasification);

            // The color is resolved and set on every bind, so a recycled row never keeps the
            // previous piece's color.
            mTextViewClasification.setTextColor(mContext.getResources().getColor(color));

        }
    }


    public interface OnOtContainerClickListener {
        void onDeleteClick(int position);

        void onLongClick(int position);
    }

    public interface OnCheckListener {
        void onCheckClick(int position);
    }
}
