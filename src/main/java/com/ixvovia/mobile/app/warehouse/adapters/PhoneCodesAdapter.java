/*
 * Shows phone-code strings in a RecyclerView, one row per code with a delete button, and narrows
 * them by substring search. The filter always reads from originalData and publishes its result
 * into list, and list is what getItemCount and onBindViewHolder read, so filtering never loses the
 * full set. On delete the adapter only calls the listener with the code and row position; neither
 * list is changed here.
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

import java.util.ArrayList;
import java.util.List;

public class PhoneCodesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Rows currently shown. This starts as the same list object as originalData and is replaced by
     * a new filtered list each time a filter result is published.
     */
    private ArrayList<String> list;
    private ArrayList<String> originalData;

    private Filter mFilter = new OtFilter();
    private PhoneCodeListener listener;

    public interface PhoneCodeListener{
        void onDelete(String code, int position);
    }


    public PhoneCodesAdapter(Context mContext, ArrayList<String> list, PhoneCodeListener listener) {
        this.mContext = mContext;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
        // Both fields point at one list until the first filter runs.
        this.originalData = list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_code_phone, parent, false);
        return new OtViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((OtViewHolder)holder).bind(position, list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public class OtFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Log.i("TAG", "performFiltering: " + constraint);
            // Matching ignores case and looks for a substring. The constraint must not be null,
            // because toString is called on it. An empty constraint matches every non-null entry,
            // which brings the full list back.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();
            List<String> list = originalData;
            int count = list.size();

            ArrayList<String> nlist = new ArrayList<>();
            String filterableString ;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                // Null entries are skipped for any constraint.
                if (filterableString != null) {
                    if (filterableString.toLowerCase().contains(filterString)) {
                        nlist.add(filterableString);
                    }
                }
            }

            results.values = nlist;
            results.count = nlist.size();
            return results;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // This runs on the UI thread. From here on, the positions passed to the delete
            // listener are indexes into the filtered list, not into originalData.
            list = (ArrayList<String>) results.values;
            notifyDataSetChanged();
        }
    }



    public class OtViewHolder extends RecyclerView.ViewHolder {
        TextView textViewCode;
        View view;
        ImageButton buttonDelete;

        public OtViewHolder(View itemView) {
            super(itemView);
            textViewCode = itemView.findViewById(R.id.textViewCode);
            view = itemView.findViewById(R.id.view);
            buttonDelete = itemView.findViewById(R.id.buttonDelete);
        }

        /**
         * The click reports the code and position captured when this row was bound, not values
         * read again at click time.
         */
        public void bind(int position, String code){
            textViewCode.setText(code);
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDelete(code, position);
                }
            });
        }
    }
}
