/*
 * Shows a list of OtPicking rows in a RecyclerView and lets the list be narrowed by address code
 * through the Filterable contract. The adapter keeps two references: originalData, the full list
 * that every filter pass reads, and otList, the rows currently displayed. The constructor and
 * setList point both at the same list, and OtFilter replaces only otList with a new filtered list.
 * Each row binds its fields, hides absent optional values and reports delete taps to the caller's
 * OtPickingListener by position.
 */
package com.ixvovia.mobile.app.warehouse.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.model.OtPicking;

import java.util.ArrayList;
import java.util.List;

public class OtPickingAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Rows currently displayed; after a filter pass this is a new list, separate from
     * originalData.
     */
    private ArrayList<OtPicking> otList;

    /**
     * Source for every filter pass, so a wider query after a narrower one can bring rows back.
     */
    private ArrayList<OtPicking> originalData;
    private OtPickingListener listener;
    /**
     * Fixed at construction, so every row gets the same delete-button visibility.
     */
    private final boolean hideDeleteButton;
    private Filter mFilter = new OtFilter();

    //lista de ot
    public void setList(ArrayList<OtPicking> otList) {
        // Both fields share the caller's list, which drops any filter result in effect; the next
        // filter pass reads from this new list.
        this.otList = otList;
        originalData = otList;
        this.notifyDataSetChanged();
    }

    /**
     * Both list fields start as the same list, so nothing is filtered until a filter result is
     * published.
     */
    public OtPickingAdapter(Context context, ArrayList<OtPicking> otList, OtPickingListener listener, boolean hideDeleteButton) {
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.otList = otList;
        this.originalData = otList;
        this.listener = listener;
        this.hideDeleteButton = hideDeleteButton;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_ot_picking,
                parent, false);
        return new OtViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((OtViewHolder) holder).bind(position, otList.get(position));
    }

    @Override
    public int getItemCount() {
        // Counts the displayed list, so after a filter it reflects only the matching rows.
        return otList.size();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public class OtViewHolder extends RecyclerView.ViewHolder {
        TextView textViewCode, textViewSchema,
                textViewItem, textViewAddressCode, textViewAddress;
        View view;
        ImageButton buttonDelete;

        public OtViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewCode = itemView.findViewById(R.id.textViewCode);
            textViewSchema = itemView.findViewById(R.id.textViewSchema);
            textViewItem = itemView.findViewById(R.id.textViewItem);
            textViewAddressCode = itemView.findViewById(R.id.textViewAddressCode);
            textViewAddress = itemView.findViewById(R.id.textViewAddress);
            buttonDelete = itemView.findViewById(R.id.buttonDelete);
            view = itemView.findViewById(R.id.view);
        }

        /**
         * Each optional field is set VISIBLE or GONE on every bind because a recycled holder keeps
         * the visibility left by its previous row.
         */
        public void bind(final int position, final OtPicking otPicking) {
            textViewItem.setText(otPicking.getUnits());

            if(otPicking.getAddress_code() != null){
                textViewAddressCode.setVisibility(View.VISIBLE);
                textViewAddressCode.setText(otPicking.getAddress_code());
            }else{
                textViewAddressCode.setVisibility(View.GONE);
            }

            if(otPicking.getAddress() != null){
                textViewAddress.setVisibility(View.VISIBLE);
                textViewAddress.setText(otPicking.getAddress());
            }else{
                textViewAddress.setVisibility(View.GONE);
            }
            if(otPicking.getSchema_code() != null){
                textViewSchema.setVisibility(View.VISIBLE);
                textViewSchema.setText(otPicking.getSchema_code());
            }else{
                textViewSchema.setVisibility(View.GONE);
            }
            textViewCode.setText(otPicking.getCode());

            // The click reports the position captured at bind time; the listener decides what to
            // delete.
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDelete(position);
                }
            });
            // This only ever hides the button; because the flag is final and the same for every
            // row, no recycled row needs it made visible again.
            if(hideDeleteButton){
                buttonDelete.setVisibility(View.GONE);
            }

        }
    }


    public interface OtPickingListener {
        void onDelete(int position);
    }

    /**
     * As with android.widget.Filter, performFiltering runs on a worker thread and publishResults
     * on the main thread.
     */
    public class OtFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Log.i("TAG", "performFiltering: " + constraint);
            FilterResults results = new FilterResults();

            // Lower-casing the query and each code makes the match ignore case, e.g. "a-12"
            // matches address code "A-120".
            constraint = constraint.toString().toLowerCase();

            // Reads the full list, not the displayed one.
            final List<OtPicking> list = originalData;

            int count = list.size();
            final ArrayList<OtPicking> nlist = new ArrayList<OtPicking>(count);

            String filterableString;
            OtPicking otPicking = null;

            for (int i = 0; i < count; i++) {
                otPicking = list.get(i);
                // Rows with a null address code are never kept. Any other code contains the empty
                // string, so an empty query keeps every row that has a code, e.g. three rows with
                // one null code give two rows.
                if (otPicking.getAddress_code() != null) {
                    filterableString = otPicking.getAddress_code();
                    if (filterableString.toLowerCase().contains(constraint)) {
                        nlist.add(otPicking);
                    }
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Swaps in the filtered list and redraws; originalData is left as it was.
            otList = (ArrayList<OtPicking>) results.values;
            notifyDataSetChanged();
        }
    }
}
