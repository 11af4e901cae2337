/*
 * Lists pending OtPickingGroup rows with a checkbox per group and a tappable row body. Checkbox
 * taps go to onSetChecked and row taps go to onOpenPendingGroup, both with the bind-time position
 * only, so the caller looks the group up in its own list. The checkbox image is taken from the
 * group's checked flag on each bind, and the adapter never changes that flag itself.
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
import com.ixvovia.mobile.app.warehouse.model.OtPickingGroup;

import java.util.ArrayList;

public class PendingOtPickingGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Shown as given, without filtering; positions sent to the listener index this list.
     */
    private ArrayList<OtPickingGroup> otList;
    private PendingOtPickingGroupListener listener;

    public PendingOtPickingGroupAdapter(Context context,
                                        ArrayList<OtPickingGroup> otList, PendingOtPickingGroupListener listener){
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.otList = otList;
        this.listener = listener;
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Shares its row layout with PendingOtPickingAdapter.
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

        public void bind(final int position, final OtPickingGroup otPickingGroup) {
            // The box count is the size of the group's list, e.g. 4 boxes show "Cajas" above "4".
            textViewItem.setText("Cajas\n"+ otPickingGroup.getOtPickingArrayList().size());

            // The address code, schema and code are always shown; only the address can be hidden.
            textViewAddressCode.setText(otPickingGroup.getAddress_code());

            // Visibility is reset on every bind because holders are reused across groups.
            if(otPickingGroup.getAddress() != null){
                textViewAddress.setVisibility(View.VISIBLE);
                textViewAddress.setText(otPickingGroup.getAddress());
            }else{
                textViewAddress.setVisibility(View.GONE);
            }
            textViewSchema.setText(otPickingGroup.getSchema_code());
            textViewCode.setText(otPickingGroup.getCode());

            // Checkbox taps are handled apart from taps on the row view below.
            imageViewCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSetChecked(position);
                }
            });

            // The image comes from the model on each bind, so it follows the flag once the group
            // is rebound.
            if(otPickingGroup.getIs_checked()){
                imageViewCheckbox.setImageResource(R.drawable.ic_check_box_checked);
            }else{
                imageViewCheckbox.setImageResource(R.drawable.ic_check_box_unchecked);

            }

            // The view found as R.id.view opens the group when tapped, passing only the position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOpenPendingGroup(position);
                }
            });

        }
    }

    public interface PendingOtPickingGroupListener{
        void onSetChecked(int position);
        void onOpenPendingGroup(int position);
    }
}
