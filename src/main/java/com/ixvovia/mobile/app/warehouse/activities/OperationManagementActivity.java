/*
 * Shows a list of operations passed in by the launching intent and lets the user start an
 * operation that has not started or finish one that has. A tap on a row reaches onClickOperation
 * through the adapter's listener, which picks a confirmation dialog from the operation's current
 * status. Confirming sends the new status id and a timestamp to the server for the stored
 * organization id. A success response writes the returned status onto the item and redraws the
 * list, or else a toast shows the server's info or error message. The intent must carry the
 * "operations" and "name" extras, which onCreate reads before any view is bound.
 */
package com.ixvovia.mobile.app.warehouse.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.Retrofit.ApiUtils;
import com.ixvovia.mobile.app.warehouse.adapters.OperationAdapter;
import com.ixvovia.mobile.app.warehouse.dialogs.CustomProgressDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.YesNoDialogFragment;
import com.ixvovia.mobile.app.warehouse.model.Operation;
import com.ixvovia.mobile.app.warehouse.utils.DateUtils;
import com.ixvovia.mobile.app.warehouse.utils.MessageResponseHelper;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUtils;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OperationManagementActivity extends AppCompatActivity implements OperationAdapter.OnPickupListener {

    /**
     * Passed to the adapter and changed in place by updateOperation, which then calls
     * notifyDataSetChanged so the row shows the new status.
     */
    private ArrayList<Operation> list;

    private Toolbar mToolbar;
    private TextView textViewTitle, textViewDetails;
    private Button buttonFinish;

    /**
     * Title text, taken from the intent's "name" extra.
     */
    private String name;

    private RecyclerView mRecyclerView;
    private OperationAdapter adapter;
    /**
     * One progress dialog reused for every update: shown before each request and dismissed in both
     * the response and failure callbacks.
     */
    private CustomProgressDialog customProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation_management);

        // Both extras must be read before bindViews, because bindViews sets the title from name
        // and builds the adapter on list.
        list = getIntent().getParcelableArrayListExtra("operations");
        name = getIntent().getExtras().getString("name");


        bindViews();
        setIxvoviaActionBar();
    }

    private void bindViews() {
        mRecyclerView = findViewById(R.id.recyclerView);

        customProgressDialog = new CustomProgressDialog();
        mToolbar = findViewById(R.id.toolbar);

        textViewTitle = findViewById(R.id.textViewTitle);
        textViewDetails = findViewById(R.id.textViewDetails);
        buttonFinish = findViewById(R.id.buttonFinish);

        textViewTitle.setText(name);
        // Details and the finish button stay hidden; the button's listener would only close this
        // activity.
        textViewDetails.setVisibility(View.GONE);
        buttonFinish.setVisibility(View.GONE);

        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperationManagementActivity.this.finish();
            }
        });

        setRecyclerView();
    }

    private void setRecyclerView() {
        // This activity is both the context and the tap listener the adapter calls back.
        adapter = new OperationAdapter(this, list, this);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    private void setIxvoviaActionBar() {
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The toolbar title is cleared because textViewTitle already shows the name.
            getSupportActionBar().setTitle("");
        }
    }



    @Override
    public void onClickOperation(Operation operation, int position) {

        // Only the not-started and started statuses open a dialog; a tap on an operation with any
        // other status, such as finished, does nothing.
        if(operation.getOperation_status_id() == Operation.OPERATION_STATUS_NOT_STARTED) {

            askInitOperation(operation);



        } else if(operation.getOperation_status_id() == Operation.OPERATION_STATUS_STARTED) {

            askFinishOperation(operation);
        }
    }

    private void askFinishOperation(final Operation operation) {
        // The question names the operation's type so the user can tell which row was tapped.
        String message = "¿Está seguro de finalizar esta operación?\n\n" + operation.getOperation_type().getName();
        String positiveBtnText = "Finalizar";
        String negativeBtnText = "Cancelar";
        YesNoDialogFragment.newInstance(getString(R.string.dialog_title), message, negativeBtnText, positiveBtnText, new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogPositiveClick(DialogFragment dialog) {

                // Only the positive button sends a request; cancelling leaves the operation as it
                // was.
                updateOperation(operation, Operation.OPERATION_STATUS_FINISHED);
            }

            @Override
            public void onYesNoDialogNegativeClick() {

            }
        }).show(getSupportFragmentManager(), "yesno");
    }

    private void askInitOperation(final Operation operation) {
        String message = "¿Está seguro de iniciar esta operación?\n\n" + operation.getOperation_type().getName();
        String positiveBtnText = "Iniciar";
        String negativeBtnText = "Cancelar";
        YesNoDialogFragment.newInstance(getString(R.string.dialog_title), message, negativeBtnText, positiveBtnText, new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogPositiveClick(DialogFragment dialog) {

                // Moves a not-started operation to started once the user confirms.
                updateOperation(operation, Operation.OPERATION_STATUS_STARTED);

            }

            @Override
            public void onYesNoDialogNegativeClick() {

            }
        }).show(getSupportFragmentManager(), "yesno");
    }

    private void updateOperation(final Operation operation, int newstatus) {
        // Shown before the request is built and sent, so the user sees progress at once.
        customProgressDialog.show(getSupportFragmentManager(), "");

        JsonObject parameters = new JsonObject();
        JsonObject operation_pod = new JsonObject();

        // The request body takes the form {"operation_pod": {"new_operation_status_id": n,
        // "timestamp": ms}}.
        operation_pod.addProperty("new_operation_status_id", newstatus);
        operation_pod.addProperty("timestamp", DateUtils.getTimeInMillis());

        parameters.add("operation_pod", operation_pod);

        // The request path carries the stored organization id and the operation id; enqueue runs
        // it in the background and delivers the result to the callbacks below.
        Call<JsonObject> callAsync = ApiUtils.obtenerCliente(getApplicationContext(),true)
                .updateOperation(PreferenceUtils.getOrganizationId(), operation.getId(), parameters);
        callAsync.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> callAsync, Response<JsonObject> response) {
                // dismissAllowingStateLoss avoids an exception if the activity's state was saved
                // while the request was pending.
                customProgressDialog.dismissAllowingStateLoss();

                if (response.isSuccessful()){
                    JsonObject responseObject = response.body();



                    // A success body is read as message.new_status and message.info. If new_status
                    // differs from the item's status, the change took effect: for example, a
                    // started item sent to finished comes back as finished and is redrawn. If it
                    // matches, nothing changed and the info text is shown instead.
                    if(responseObject.get("message").getAsJsonObject().get("new_status").getAsInt() != operation.getOperation_status_id()) {
                        operation.setOperation_status_id(responseObject.get("message").getAsJsonObject().get("new_status").getAsInt());
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getApplicationContext(), responseObject.get("message").getAsJsonObject().get("info").getAsString(), Toast.LENGTH_SHORT).show();


                    }



                }else{
                    // For a non-2xx code, the helper builds the message shown from the status code
                    // and the error body.
                    String errorMessage = MessageResponseHelper.getResponseMessage(response.code(), response.errorBody());
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> callAsync, Throwable t) {
                // A network failure closes the progress dialog and tells the user, and the item
                // keeps its old status.
                customProgressDialog.dismissAllowingStateLoss();
                Toast.makeText(getApplicationContext(), "Error de conexión", Toast.LENGTH_SHORT).show();

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow acts like the back button.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
