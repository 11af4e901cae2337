/*
 * Lets a user scan box labels one at a time, ask for a box type for each, and send each label to
 * the server's order confirmation call, keeping accepted labels grouped in memory. A code can come
 * from the text field (Add button or Enter key), from the scanner broadcast through finishScanner,
 * or from a camera scan through onActivityResult, and all three routes call validateCode.
 * validateCode parses the code and rejects duplicates. getItemType then opens the box-type dialog
 * with the broadcast receiver unregistered, and validateStatus posts the request and, on success,
 * files the label into otPickingGroupList. That list is the state kept across scans, and while it
 * is non-empty the back button asks before leaving.
 */
package com.ixvovia.mobile.app.warehouse.activities;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.ixvovia.mobile.app.warehouse.CxpBarCode.DataEditing;
import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.Retrofit.ApiUtils;
import com.ixvovia.mobile.app.warehouse.dialogs.CustomProgressDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.EnterClasificationCodeDialogFragment;
import com.ixvovia.mobile.app.warehouse.dialogs.YesNoDialogFragment;
import com.ixvovia.mobile.app.warehouse.model.OtPicking;
import com.ixvovia.mobile.app.warehouse.model.OtPickingGroup;
import com.ixvovia.mobile.app.warehouse.utils.OTHelper;
import com.ixvovia.mobile.app.warehouse.utils.MessageResponseHelper;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the scanner listener so the DataEditing receiver, once registered for its barcode
 * broadcast, hands each decoded value to finishScanner.
 */
public class ShowClasificationActivity extends AppCompatActivity implements DataEditing.OnfinishScannerListener {
    private static final String TAG = "ShowClasificationActivity";

    /**
     * Accepted labels, grouped through OTHelper.getOtPickingGroup, with new groups inserted at the
     * front. It feeds the duplicate check in validateCode and decides whether leaving needs
     * confirmation.
     */
    private ArrayList<OtPickingGroup> otPickingGroupList;
    /**
     * Taken from the launching intent; appended to the title and sent as custom_2 with every
     * label.
     */
    private String product_line;
    private CustomProgressDialog customProgressDialog;
    /**
     * Created on first registration and then reused, so registerScanner and unregisterScanner act
     * on the same receiver instance.
     */
    private DataEditing dataEditing;
    private Toolbar mToolbar;
    private TextView textViewTitle,mTextViewName;
    private EditText mEditTextOt;
    private ImageButton mButtonAdd,mButtonCamera;
    private TextView textViewCount;
    private Button buttonFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_clasification);
        otPickingGroupList = new ArrayList<>();
        customProgressDialog = new CustomProgressDialog();
        mToolbar=findViewById(R.id.toolbar);
        textViewTitle=findViewById(R.id.textViewTitle);
        mTextViewName=findViewById(R.id.mTextViewName);
        mEditTextOt=findViewById(R.id.mEditTextOt);
        mButtonAdd=findViewById(R.id.mButtonAdd);
        mButtonCamera=findViewById(R.id.mButtonCamera);
        textViewCount=findViewById(R.id.textViewCount);
        buttonFinish=findViewById(R.id.buttonFinish);

        // getExtras() is dereferenced directly, so the activity must be started with extras
        // carrying product_line. The title becomes the layout's title text, a dash and the line;
        // for example "Title" with line A1 shows "Title - A1".
        product_line=getIntent().getExtras().getString("product_line");
        mTextViewName.setText(String.format("%s",PreferenceUtils.getFullName()));

        String title=textViewTitle.getText().toString();
        title+=" - "+product_line;
        textViewTitle.setText(title);

        mButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateCode(mEditTextOt.getText().toString().trim());
            }
        });
        mEditTextOt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the Enter key-down triggers validation, so one press validates once. Other
                // keys return false and reach the field normally.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    validateCode(mEditTextOt.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        mButtonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without camera permission a request is made with code 1.
                // onRequestPermissionsResult clicks this button again once permission is granted,
                // so the scan starts without a second tap.
                if (ActivityCompat.checkSelfPermission(ShowClasificationActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                            ShowClasificationActivity.this,
                            new String[]{Manifest.permission.CAMERA},
                            1);
                } else {
                    // The scan runs as a separate screen whose result comes back through
                    // onActivityResult.
                    IntentIntegrator integrator = new IntentIntegrator(ShowClasificationActivity.this);
                    integrator.setOrientationLocked(true);
                    integrator.initiateScan();
                }
            }
        });
        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishAction();
            }
        });
        setIxvoviaActionBar();
    }

    /**
     * Leaves directly, without the confirmation that onBackPressed shows when groups exist.
     */
    private void finishAction() {
    finish();
    }

    /**
     * Offers another scan session: accepting restarts the screen through setDefaultView, and Salir
     * finishes it.
     */
    private void askContinue() {
        String title = getString(R.string.title_dialog_ixvovia);
        String message = "¿Desea continuar con otro proceso de escaneo?";
        String negativeButton = "Salir";
        String positiveButton = "Aceptar";

        YesNoDialogFragment dialogFragment = YesNoDialogFragment.newInstance(title, message, negativeButton, positiveButton, new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                setDefaultView();
            }

            @Override
            public void onYesNoDialogNegativeClick() {
                finish();
            }

        });
        dialogFragment.show(getSupportFragmentManager(), "yesno");
    }
    /**
     * Restarts the activity with its own intent, so product_line is kept while the grouped list,
     * the field and the receiver start fresh.
     */
    private void setDefaultView() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
    /**
     * Empty input is ignored without a message. The field first shows the raw code, then the
     * parsed complete code, so the user sees the form that is checked and sent.
     */
    private void validateCode(final String barcode) {
        if (barcode.isEmpty()) return;
        mEditTextOt.setText(barcode);
        // A null result means the code could not be read as a label, and nothing further happens.
        final OtPicking otPicking = OTHelper.getOtPicking(barcode,false);

        if (otPicking == null) {
            Toast.makeText(this, "Código invalido.", Toast.LENGTH_SHORT).show();
            return;
        }
        mEditTextOt.setText(otPicking.getComplete_code());
//          Validar si esta duplicado la etiqueta.
        if(OTHelper.checkIsDuplicatedInGroups(otPicking,otPickingGroupList)){
            Toast.makeText(this, "La etiqueta " + otPicking.getComplete_code() + " ya fue insertada.", Toast.LENGTH_SHORT).show();
            return;
        }
       // Nothing is sent yet; the request waits for the box type from the dialog.
       getItemType(otPicking);
    }
    /**
     * Asks for the box type before anything is sent. Entering a type continues to validateStatus,
     * and dismissing the dialog re-registers the scanner.
     */
    private void getItemType(final OtPicking otPicking) {

        EnterClasificationCodeDialogFragment.newInstance("Ingrese el tipo de caja", null, null, new EnterClasificationCodeDialogFragment.EnterCodeDialogListener() {
            @Override
            public void onDialogPositiveClick(String item_type) {
                validateStatus(otPicking,item_type);
            }

            @Override
            public void onDissmissClasificationDialog() {
                registerScanner();
            }
        }).show(getSupportFragmentManager(), "");
        // Unregistering while the dialog is open stops new scans from starting a second label
        // during type entry; the dialog's dismiss callback registers the receiver again.
        unregisterScanner();

    }
    /**
     * Builds a one-element orders array for this label, with its codes, units, product line as
     * custom_2, the entered item_type and the QR data, adds schema_id, and posts it to
     * confirmOrders for the stored organization. The progress dialog stays up until either
     * callback closes it.
     */
    private void validateStatus(final OtPicking otPicking, final String item_type) {
        customProgressDialog.show(getSupportFragmentManager(), "progress");

        JsonObject data = new JsonObject();


        JsonArray array = new JsonArray();

        JsonObject jsonObjectItem = new JsonObject();
        jsonObjectItem.addProperty("code",otPicking.getCode());
        jsonObjectItem.addProperty("address_code",otPicking.getAddress_code());
        jsonObjectItem.addProperty("schema_code",otPicking.getSchema_code());
        jsonObjectItem.addProperty("complete_code",otPicking.getComplete_code());
        jsonObjectItem.addProperty("units",otPicking.getUnits());
        jsonObjectItem.addProperty("custom_2",this.product_line);
        jsonObjectItem.addProperty("item_type",item_type);
        jsonObjectItem.addProperty("qr_data",otPicking.getQr_data());

        array.add(jsonObjectItem);
        data.add("orders", array);


        data.addProperty("schema_id", PreferenceUtils.getSchemaId());


        Call<JsonObject> call = ApiUtils.obtenerCliente(this, true).confirmOrders(PreferenceUtils.getOrganizationId(),data);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                // A 2xx reply still needs success true in the body; otherwise
                // MessageResponseHelper turns the status and body into the shown message.
                if (response.isSuccessful()) {
                    JsonObject jsonObject = response.body();

                    // A label is added only when success is true. Otherwise the server's message is
                    // shown and the code stays in the field.
                    if (jsonObject.get("success").getAsBoolean()) {
                        // address_1, item_id and units are each read only when both data and that
                        // field are non-null JSON; units stays 0 if absent.
                        if (!jsonObject.get("data").isJsonNull()
                                && !jsonObject.get("data").getAsJsonObject().get("address_1").isJsonNull()
                        ) {
                            otPicking.setAddress(jsonObject.get("data").getAsJsonObject().get("address_1").getAsString());
                        }

                        if ((!jsonObject.get("data").isJsonNull()
                                && !jsonObject.get("data").getAsJsonObject().get("item_id").isJsonNull()
                        )) {
                            otPicking.setId(jsonObject.get("data").getAsJsonObject().get("item_id").getAsInt());

                        }
                        int units = 0;
                        if ((!jsonObject.get("data").isJsonNull()
                                && !jsonObject.get("data").getAsJsonObject().get("units").isJsonNull()
                        )) {
                            units = jsonObject.get("data").getAsJsonObject().get("units").getAsInt();

                        }
                        // If a matching group exists, the label joins it and takes that group's
                        // address. Otherwise a new group is built from the label's address code,
                        // schema code, code and the server's units, and inserted at index 0 so the
                        // newest group comes first.
                        OtPickingGroup otPickingGroup = OTHelper.getOtPickingGroup(otPicking, otPickingGroupList);
                        if (otPickingGroup != null) {
                            otPicking.setAddress(otPickingGroup.getAddress());
                            otPickingGroup.getOtPickingArrayList().add(otPicking);
                        }
                        else {
                            otPickingGroup = new OtPickingGroup(otPicking.getAddress_code()
                                    , otPicking.getSchema_code()
                                    , otPicking.getCode()
                                    , units);
                            otPickingGroup.setAddress(otPicking.getAddress());
                            otPickingGroup.getOtPickingArrayList().add(otPicking);
                            otPickingGroupList.add(0, otPickingGroup);
                        }
                        // Clearing the field readies it for the next scan; on any failure the code
                        // stays for a retry.
                        mEditTextOt.setText("");
                        Toast.makeText(ShowClasificationActivity.this, "Exito, continúe.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ShowClasificationActivity.this, MessageResponseHelper.getResponseMessage(response.code(), jsonObject), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // For non-2xx replies the error body's message field is shown. If the body is
                    // not JSON or has no message, the fallback stays, for example "Error 500".
                    String error = "Error " + response.code();
                    try {
                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                        error = jsonObject.getString("message");
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(ShowClasificationActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure closes the progress dialog and says so. The label is not added.
                customProgressDialog.dismissDialog();
                Toast.makeText(ShowClasificationActivity.this, "Error de conexión", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setIxvoviaActionBar() {
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while the screen is in the foreground; onPause removes
        // it again.
        registerScanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterScanner();
    }
    /**
     * Any exception from registration is printed and swallowed, so a failure leaves broadcast
     * scanning off instead of crashing the screen.
     */
    private void registerScanner() {
        try {
            if (dataEditing == null) dataEditing = new DataEditing(this, false);
            registerReceiver(dataEditing, new IntentFilter(DataEditing.ACTION_BARCODE_DATA));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * That happens, for example, when onPause follows the unregister done while the type dialog is
     * open, and the catch absorbs it.
     */
    private void unregisterScanner() {
        try {
            if (dataEditing != null) unregisterReceiver(dataEditing);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finishScanner(String value) {
        // Broadcast scans go through the same validation as typed codes.
        validateCode(value);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not from the scanner, and those go
        // to the superclass. Null contents means the scan was cancelled, so nothing is validated.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() == null) return;
            validateCode(result.getContents());
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches the camera request. On a grant, performClick reruns the camera listener,
        // which now finds the permission and starts the scan. An empty results array does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Habilite permisos para continuar.", Toast.LENGTH_SHORT).show();
                    } else {
                        mButtonCamera.performClick();
                    }
                }
            }
        }
    }
    @Override
    public void onBackPressed() {
        // With at least one accepted group, leaving needs confirmation; with none, back behaves
        // normally.
        if (otPickingGroupList.size() > 0) {
            askUserToLeave();
        }
        else{
            super.onBackPressed();
        }

    }

    private void askUserToLeave() {
        String message = "Está en medio de una operación.\n¿Desea salir?";
        String negativeButton = getString(R.string.cancel);
        String positiveButton = getString(R.string.accept);
        YesNoDialogFragment.newInstance(getString(R.string.dialog_title_warning), message, negativeButton, positiveButton, new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                // Calls the superclass directly so this override's group check is skipped and the
                // activity leaves.
                ShowClasificationActivity.super.onBackPressed();
            }

            @Override
            public void onYesNoDialogNegativeClick() {

            }

        }).show(getSupportFragmentManager(), "yesno");
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes through onBackPressed, so it gets the same confirmation.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
