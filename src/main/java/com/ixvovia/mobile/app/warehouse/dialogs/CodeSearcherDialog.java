/*
 * Generic search dialog. Subclasses supply the API call for a code (search), the list of T taken
 * from the response body B (found), the text for each row (codeOf), and what happens with the
 * chosen result (onSelected). The trimmed code is sent from the search button or from the
 * keyboard's search or Enter action. A response replaces resultList, which the inner
 * ResultsAdapter renders. The search button is disabled while a request is pending, and callbacks
 * that arrive after the fragment has lost its activity are dropped.
 */
package com.ixvovia.mobile.app.warehouse.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.Retrofit.ApiUtils;
import com.ixvovia.mobile.app.warehouse.Retrofit.RetrofitApi;
import com.ixvovia.mobile.app.warehouse.utils.MessageResponseHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Looks up objects by a typed vehicle code and lists the matches by code. Tapping one reports it
 * and closes the dialog; no match or an error only shows a message.
 */
public abstract class CodeSearcherDialog<T, B> extends DialogFragment {

    /**
     * Shared with ResultsAdapter; cleared on every response and refilled from found().
     */
    private final ArrayList<T> resultList = new ArrayList<>();
    private ResultsAdapter resultsAdapter;
    private EditText editTextCode;
    private Button buttonSearch;

    /** The call that looks up this code. */
    protected abstract Call<B> search(RetrofitApi api, String code);

    /** The matches in the response body, or null. */
    protected abstract List<T> found(B body);

    /**
     * Text shown on the row for this result.
     */
    protected abstract String codeOf(T result);

    /**
     * Called before the dialog dismisses itself.
     */
    protected abstract void onSelected(T result);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, including resultList, across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Committing with state loss allowed lets the dialog be shown after onSaveInstanceState;
        // an IllegalStateException is logged and the dialog is not shown.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Full width with wrapping height, applied in onStart because the dialog window exists by
        // then.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_vehicle_searcher, container, false);
        resultsAdapter = new ResultsAdapter();
        editTextCode = view.findViewById(R.id.editTextCode);
        buttonSearch = view.findViewById(R.id.buttonSearch);
        RecyclerView mRecyclerView = view.findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(resultsAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayout.VERTICAL));

        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchCode();
            }
        });

        editTextCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Soft-keyboard actions arrive with a null event and a hardware Enter arrives with
                // one, so both forms are checked.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    searchCode();
                    return true;
                }
                return false;
            }
        });

        view.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    private void searchCode() {
        String code = editTextCode.getText().toString().trim();
        // An empty code sets a field error and sends no request.
        if (code.isEmpty()) {
            editTextCode.setError("Ingrese un código");
            return;
        }
        // Disabled until a callback runs, so only one search is pending at a time.
        buttonSearch.setEnabled(false);
        search(ApiUtils.obtenerCliente(getActivity(), true), code).enqueue(new Callback<B>() {
            @Override
            public void onResponse(Call<B> call, Response<B> response) {
                // Without an activity the callback returns early, before the button is re-enabled.
                if (getActivity() == null) {
                    return;
                }
                buttonSearch.setEnabled(true);
                // Cleared on any response, so an error status also removes the previous results.
                resultList.clear();
                if (response.isSuccessful()) {
                    // found() runs twice here, so it must return the same list each time.
                    if (response.body() != null && found(response.body()) != null)
                        resultList.addAll(found(response.body()));
                    // A successful but empty result shows a notice.
                    if (resultList.isEmpty())
                        Toast.makeText(getActivity(), "No se encontraron vehículos.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), MessageResponseHelper.getResponseMessage(response.code(), response.errorBody()), Toast.LENGTH_SHORT).show();
                }
                resultsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<B> call, Throwable t) {
                if (getActivity() == null) {
                    return;
                }
                buttonSearch.setEnabled(true);
                // A transport failure leaves the previous results listed.
                Toast.makeText(getActivity(), "Error de conexión", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rows of list_vehicle_item showing each result's code.
     */
    private class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_vehicle_item, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass holds the row.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Captured per bind, so a click reports the result this row shows.
            final T result = resultList.get(position);
            ((TextView) holder.itemView.findViewById(R.id.textViewCode)).setText(codeOf(result));
            holder.itemView.findViewById(R.id.view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelected(result);
                    // Reports the selection first and then closes the dialog.
                    dismissAllowingStateLoss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return resultList.size();
        }
    }
}
