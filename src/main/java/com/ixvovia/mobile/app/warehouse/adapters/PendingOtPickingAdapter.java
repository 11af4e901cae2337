/*
 * Lists pending OtPicking rows, each with a checkbox image that mirrors the item's checked flag. A
 * tap on the checkbox only reports the bind-time position to PendingOtPickingListener. The adapter
 * never changes the flag itself, so the image changes only after the item is updated and rebound.
 * The list is given once, at construction, and is shown unfiltered.
 */
package com.ixvovia.mobile.app.warehouse.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.model.OtPicking;

import java.util.ArrayList;

public class PendingOtPickingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<OtPicking> otList;
    private PendingOtPickingListener listener;

    public PendingOtPickingAdapter(Context context,
                                   ArrayList<OtPicking> otList, PendingOtPickingListener listener){
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.otList = otList;
        this.listener = listener;
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Uses the same row layout as PendingOtPickingGroupAdapter.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_ot__pending_picking_group,
                parent,false);
        return new OtViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((OtViewHolder)holder).bind(position, otList.get(position));
    }

    @Override
    public int getItemCount() {
        return otList.size();
    }

    public class OtViewHolder extends RecyclerView.ViewHolder {
        TextView textViewCode, textViewSchema,
                textViewItem, textViewAddressCode, textViewAddress;
        ImageView imageViewCheckbox;
        View view;
        public OtViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewCode = itemView.findViewById(R.id.textViewCode);
            textViewSchema = itemView.findViewById(R.id.textViewSchema);
            textViewItem = itemView.findViewById(R.id.textViewItem);
            textViewAddressCode = itemView.findViewById(R.id.textViewAddressCode);
            textViewAddress = itemView.findViewById(R.id.textViewAddress);
            imageViewCheckbox = itemView.findViewById(R.id.imageViewCheckbox);
            view = itemView.findViewById(R.id.view);
        }

        public void bind(final int position, final OtPicking otPicking) {
            // Shows the box label above the unit value, e.g. a unit value of 2 shows "Caja" above
            // "2".
            textViewItem.setText("Caja\n" + otPicking.getUnits());

            // The address code and schema code are set directly and never hidden, unlike the
            // address, so a null value leaves the view empty.
            textViewAddressCode.setText(otPicking.getAddress_code());

            // Only the address toggles visibility, and it is reset on every bind because holders
            // are reused.
            if(otPicking.getAddress() != null){
                textViewAddress.setVisibility(View.VISIBLE);
                textViewAddress.setText(otPicking.getAddress());
            }else{
                textViewAddress.setVisibility(View.GONE);
            }

            textViewSchema.setText(otPicking.getSchema_code());

            textViewCode.setText(otPicking.getCode());

            // Reports the position captured when this row was bound.
            imageViewCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSetChecked(position);
                }
            });

            // The drawable is chosen from the model on every bind, so the image always matches the
            // item's current flag.
            if(otPicking.getIs_checked()){
                imageViewCheckbox.setImageResource(R.drawable.ic_check_box_checked);
            }else{
                imageViewCheckbox.setImageResource(R.drawable.ic_check_box_unchecked);

            }

        }
    }

    public interface PendingOtPickingListener{
        void onSetChecked(int position);
    }
}
