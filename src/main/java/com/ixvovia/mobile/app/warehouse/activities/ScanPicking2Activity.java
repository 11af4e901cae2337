/*
 * Runs a picking screen where an operator scans labels, and each label is checked by the server
 * before it joins a list of groups. Codes arrive from four places: the hardware scanner broadcast,
 * a camera scan, the Add button and the Enter key. All four go through validateCode, which parses
 * the code with OTHelper and rejects labels already present in any group. It then calls
 * validateOrder, which posts the label to produceOrder; on success the label is appended to a
 * matching group, or a new group is inserted at the top. otPickingGroupList is the state shared
 * with the adapter, and actCount must run after each change to prune empty groups, hand the list
 * back to the adapter and refresh the totals. The scanner receiver is registered in onResume and
 * unregistered in onPause.
 */
package com.ixvovia.mobile.app.warehouse.activities;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvovia.mobile.app.warehouse.CxpBarCode.DataEditing;
import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.Retrofit.ApiUtils;
import com.ixvovia.mobile.app.warehouse.adapters.OtPickingGroupAdapter;
import com.ixvovia.mobile.app.warehouse.dialogs.CustomProgressDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.OtPicking2Dialog;
import com.ixvovia.mobile.app.warehouse.dialogs.SignatureValidationDialog;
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
 * Acts as the listener for scanner results (finishScanner) and for adapter row actions (onDelete,
 * onOpenGroup).
 */
public class ScanPicking2Activity extends AppCompatActivity implements DataEditing.OnfinishScannerListener, OtPickingGroupAdapter.OtPickingListener {

    private static final String TAG = "ScanPickingActivity";

    private Toolbar mToolbar;
    private TextView mTextViewName;
    private EditText mEditTextOt;
    private ImageButton mButtonAdd, mButtonCamera;
    private RecyclerView mRecyclerView;
    private Button buttonFinish;
    private TextView textViewCount, textViewTitle;

    private CustomProgressDialog customProgressDialog;

    private OtPickingGroupAdapter otPickingGroupAdapter;
    /**
     * The adapter is built on this same instance; new groups go in at index 0, so the latest group
     * is listed first, and filterListByDeleted drops groups with no labels.
     */
    private ArrayList<OtPickingGroup> otPickingGroupList = new ArrayList<>();

    /**
     * Broadcast receiver for the hardware scanner; it is created on the first resume and reused on
     * every later resume and pause.
     */
    private DataEditing dataEditing;

    private SearchView searchView;

    /**
     * Comes from the launching intent; it is shown in the title, sent as custom_2 with every label
     * and passed to the group dialog.
     */
    private String product_line;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_picking2);

        customProgressDialog = new CustomProgressDialog();

        textViewTitle = findViewById(R.id.textViewTitle);
        mToolbar = findViewById(R.id.toolbar);
        mTextViewName = findViewById(R.id.mTextViewName);
        mEditTextOt = findViewById(R.id.mEditTextOt);
        mButtonAdd = findViewById(R.id.mButtonAdd);
        mButtonCamera = findViewById(R.id.mButtonCamera);
        textViewCount = findViewById(R.id.textViewCount);
        mRecyclerView = findViewById(R.id.mRecyclerView);
        buttonFinish = findViewById(R.id.buttonFinish);
        searchView = findViewById(R.id.searchView);

        // The launching intent is expected to carry the "product_line" and "name" extras.
        product_line = getIntent().getExtras().getString("product_line");
        String actionName = getIntent().getExtras().getString("name");

        // Because the adapter gets this list instance, changes made here show up after setlist or
        // notifyDataSetChanged.
        otPickingGroupAdapter = new OtPickingGroupAdapter(ScanPicking2Activity.this, otPickingGroupList, this, false);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(otPickingGroupAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(ScanPicking2Activity.this, DividerItemDecoration.VERTICAL));

        mTextViewName.setText(String.format("%s", PreferenceUtils.getFullName()));

        textViewTitle.setText(actionName + " - " + product_line);

        // OnClick
        mButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Add button, the Enter key, the camera and the hardware scanner all send the
                // code through validateCode, so they share the same parsing and duplicate rules.
                validateCode(mEditTextOt.getText().toString().trim());
            }
        });

        // Listener cuando presiona enter en el campo de texto.
        mEditTextOt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one Enter press validates once even though the
                // key also sends ACTION_UP; returning true consumes the key, so the field's
                // default handling does not run.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    validateCode(mEditTextOt.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        // Abrir camara.
        mButtonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without camera permission, the request uses code 1; onRequestPermissionsResult
                // clicks this button again when the permission is granted, which then reaches the
                // else branch.
                if (ActivityCompat.checkSelfPermission(ScanPicking2Activity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(ScanPicking2Activity.this, new String[]{Manifest.permission.CAMERA}, 1);
                else {
                    IntentIntegrator intentIntegrator = new IntentIntegrator(ScanPicking2Activity.this);
                    // The scanned text comes back through onActivityResult.
                    intentIntegrator.setOrientationLocked(true);
                    intentIntegrator.initiateScan();
                }
            }
        });

        // Terminar.
        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAction();
            }
        });

        // On Query Listener.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submit is left to the default handling, because filtering already happens on
                // every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                filterOrderList(s);
                return true;
            }
        });
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the collapsed search view expands it so the operator can
                // type.
                searchView.setIconified(false);
            }
        });

        // On the empty starting list this shows "0 Grupo(s), 0 Caja(s)".
        actCount();
        setIxvoviaActionBar();
    }

    /**
     * If the text field is already enabled, this only shows a toast. Otherwise the field is
     * enabled only inside the signature dialog's onScanData callback; the userId and qrData it
     * receives are not examined here.
     */
    private void checkSignatureSupervisorEnableManual() {
        if (mEditTextOt.isEnabled()) {
            Toast.makeText(this, "Ingreso manual habilitado.", Toast.LENGTH_SHORT).show();
        } else {
            DialogFragment dialogFragment = SignatureValidationDialog.newInstance("Habilitar ingreso manual de códigos, para continuar necesita la aprobación del supervisor.", "", new SignatureValidationDialog.SignatureDialogListener() {
                @Override
                public void onScanData(int userId, String qrData) {
                    mEditTextOt.setEnabled(true);
                    Toast.makeText(ScanPicking2Activity.this, "Ingreso manual habilitado.", Toast.LENGTH_SHORT).show();
                }
            });
            dialogFragment.show(getSupportFragmentManager(), "signature");
        }
    }

    /**
     * Filtrar la lista de grupos con el texto del cuadro de busqueda.
     */
    private void filterOrderList(String s) {
        // Filtering goes through the adapter's Filter; otPickingGroupList itself is not changed,
        // so the counts ignore the search text.
        otPickingGroupAdapter.getFilter().filter(s);
    }

    /**
     * Termino el proceso.
     */
    private void finishAction() {
        // Closes the screen at once, without the confirmation that a back press asks for when
        // groups exist.
        finish();
    }

    /**
     * Preguntar si desea continuar el escaneo o salir.
     */
    private void askContinue() {
        // "Salir" is the negative button and closes the screen; "Aceptar" is the positive button
        // and restarts it through setDefaultView.
        DialogFragment dialogFragment = YesNoDialogFragment.newInstance(getString(R.string.title_dialog_ixvovia), "¿Desea continuar con otro proceso de escaneo?", "Salir", "Aceptar", new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                setDefaultView();
            }

            @Override
            public void onYesNoDialogNegativeClick() {
                ScanPicking2Activity.this.finish();
            }
        });

        dialogFragment.show(getSupportFragmentManager(), "yesno");
    }

    private void setDefaultView() {
        // Relaunching with the same intent keeps the "product_line" and "name" extras while
        // discarding every scanned group, because that state lives only in this instance.
        Intent myIntent = getIntent();
        finish();
        startActivity(myIntent);
    }

    private void validateCode(String code) {
        // A blank entry, such as Enter on an empty field, is ignored without a message.
        if (code.isEmpty())
            return;

        // The field first shows the raw code and is then overwritten with the normalized complete
        // code when parsing succeeds, so the operator sees what will be sent.
        mEditTextOt.setText(code);
        // A null result means the code could not be parsed, which leads to "Código invalido.".
        OtPicking otPicking = OTHelper.getOtPicking(code, false);
        if (otPicking != null) {
            mEditTextOt.setText(otPicking.getComplete_code());

            // Si no esta duplicado.
            if (!OTHelper.checkIsDuplicatedInGroups(otPicking, otPickingGroupList))
                validateOrder(otPicking);
            else
                Toast.makeText(this, "La etiqueta " + otPicking.getComplete_code() + " ya fue insertada.", Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(this, "Código invalido.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends one label per request, in the form {"orders":[item],"schema_id":...}; the label is
     * added to the list only if the server reports success.
     */
    private void validateOrder(final OtPicking otPicking) {

        // Crear el json para empaque.
        JsonObject jObjectPacking = new JsonObject();
        JsonArray packsJsonArray = new JsonArray();
        JsonObject itemPack = new JsonObject();
        itemPack.addProperty("code", otPicking.getCode());
        itemPack.addProperty("address_code", otPicking.getAddress_code());
        itemPack.addProperty("schema_code", otPicking.getSchema_code());
        itemPack.addProperty("complete_code", otPicking.getComplete_code());
        itemPack.addProperty("units", otPicking.getUnits());
        // The product line chosen for this screen travels with every label in the custom_2 field.
        itemPack.addProperty("custom_2", product_line);
        itemPack.addProperty("qr_data", otPicking.getQr_data());

        // Agregar.
        packsJsonArray.add(itemPack);

        jObjectPacking.add("orders", packsJsonArray);
        jObjectPacking.addProperty("schema_id", PreferenceUtils.getSchemaId());

        // The progress dialog is dismissed in both onResponse and onFailure, so it closes on every
        // outcome.
        customProgressDialog.show(getSupportFragmentManager(), "progress");
        ApiUtils.obtenerCliente(ScanPicking2Activity.this, true).produceOrder(PreferenceUtils.getOrganizationId(), jObjectPacking).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull  Response<JsonObject> response) {
                customProgressDialog.dismissDialog();

                if (response.isSuccessful() && response.body() != null) {
                    JsonObject responseBody = response.body();
                    // When success is false, the toast text comes from MessageResponseHelper,
                    // using the HTTP code and the response body.
                    if (responseBody.get("success").getAsBoolean()) {

                        // units stays 0 when data or units is JSON null, and it is used only when
                        // a new group is created.
                        int units = 0;
                        // Nombre de la ubicacion origen.
                        if (!responseBody.get("data").isJsonNull() && !responseBody.get("data").getAsJsonObject().get("address_1").isJsonNull()) {
                            otPicking.setAddress(responseBody.get("data").getAsJsonObject().get("address_1").getAsString());
                        }
                        // Id del item.
                        if (!responseBody.get("data").isJsonNull() && !responseBody.get("data").getAsJsonObject().get("item_id").isJsonNull()) {
                            otPicking.setId(responseBody.get("data").getAsJsonObject().get("item_id").getAsInt());
                        }
                        // Unidades.
                        if (!responseBody.get("data").isJsonNull() && !responseBody.get("data").getAsJsonObject().get("units").isJsonNull()) {
                            units = responseBody.get("data").getAsJsonObject().get("units").getAsInt();
                        }

                        // When a matching group exists, the label takes that group's address, so
                        // every label in a group shows the same address; otherwise a new group is
                        // built from the label's address_code, schema_code and code, plus the
                        // server's units.
                        OtPickingGroup otPickingGroup = OTHelper.getOtPickingGroup(otPicking, otPickingGroupList);
                        if (otPickingGroup != null) {
                            otPicking.setAddress(otPickingGroup.getAddress());
                            otPickingGroup.getOtPickingArrayList().add(otPicking);
                        } else {
                            otPickingGroup = new OtPickingGroup(otPicking.getAddress_code(), otPicking.getSchema_code(), otPicking.getCode(), units);
                            otPickingGroup.setAddress(otPicking.getAddress());
                            otPickingGroup.getOtPickingArrayList().add(otPicking);
                            // Inserting at 0 and then scrolling to position 0 brings the newest
                            // group into view.
                            otPickingGroupList.add(0, otPickingGroup);
                        }

                        // Clearing the field readies it for the next scan; actCount then re-sends
                        // the list to the adapter and updates the totals.
                        mEditTextOt.setText("");
                        mRecyclerView.smoothScrollToPosition(0);
                        actCount();

                        Toast.makeText(ScanPicking2Activity.this, "Exito, continúe.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ScanPicking2Activity.this, MessageResponseHelper.getResponseMessage(response.code(), responseBody), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The default text "Error <code>" is replaced by the "message" field of a JSON
                    // error body; for example, a 404 whose body is not JSON or has no "message"
                    // shows "Error 404".
                    String errorMessage = "Error " + response.code();
                    try {
                        errorMessage = (new JSONObject(response.errorBody().string())).getString("message");
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(ScanPicking2Activity.this, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                customProgressDialog.dismissDialog();
                // The label is not added, but the field still holds its complete code, so the
                // operator can retry with Add.
                Toast.makeText(ScanPicking2Activity.this, "Error de conexión", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setIxvoviaActionBar() {
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The toolbar title is cleared because textViewTitle already shows the action name and
            // the product line.
            getSupportActionBar().setTitle("");
        }
    }

    /**
     * Contar los grupos y las cajas escaneadas.
     */
    private void actCount() {
        // Groups are pruned first so that both the adapter and the totals skip empty groups; for
        // example, groups holding 3, 2 and 0 labels show "2 Grupo(s), 5 Caja(s)".
        filterListByDeleted();
        otPickingGroupAdapter.setlist(otPickingGroupList);

        int total = 0;

        for (OtPickingGroup otPickingGroup : otPickingGroupList) {
            if (otPickingGroup.getOtPickingArrayList() != null && otPickingGroup.getOtPickingArrayList().size() > 0) {
                total += otPickingGroup.getOtPickingArrayList().size();
            }
        }

        textViewCount.setText(otPickingGroupList.size() + " Grupo(s), " + total + " Caja(s)");
    }

    /**
     * Descartar elementos con 0 ot.
     */
    private void filterListByDeleted() {
        // Copying, clearing and then calling addAll keeps the same list instance that the adapter
        // holds, rather than swapping in a new one.
        ArrayList<OtPickingGroup> tmpList = new ArrayList<>();
        for (OtPickingGroup otPickingGroup : otPickingGroupList) {
            if (otPickingGroup.getOtPickingArrayList().size() != 0) {
                tmpList.add(otPickingGroup);
            }
        }
        otPickingGroupList.clear();
        otPickingGroupList.addAll(tmpList);
    }

    ////////////////////////////////////////////// HELPERS ///////////////////////////////////////////////////////

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is active only while the screen is in the foreground, so scanner broadcasts
        // sent while it is paused do not reach it.
        registerScanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterScanner();
    }

    private void registerScanner() {
        if (dataEditing == null) {
            dataEditing = new DataEditing(this, false);
        }
        // The receiver was built with this activity as its listener and hears only
        // ACTION_BARCODE_DATA broadcasts.
        this.registerReceiver(dataEditing, new IntentFilter(
                DataEditing.ACTION_BARCODE_DATA));
    }

    private void unregisterScanner() {
        // The null guard skips unregistering when no receiver has been created.
        if (dataEditing != null) {
            this.unregisterReceiver(dataEditing);
        }
    }

    @Override
    public void finishScanner(String scannerData) {
        // Hardware scanner data takes the same validation path as typed input.
        validateCode(scannerData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result means the activity result did not come from the ZXing scan, so it goes to
        // super; a cancelled scan gives null contents and is ignored.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                validateCode(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the camera button; an empty grantResults array is ignored.
        if (requestCode == 1 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // performClick runs the camera listener again, which now finds the permission
                // granted and starts the scan.
                mButtonCamera.performClick();
            } else {
                Toast.makeText(this, "Habilite permisos para continuar.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //////////////////////////////////////////// HELPERS //////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        // With at least one group, a back press asks for confirmation; with an empty list, the
        // screen closes directly.
        if (otPickingGroupList.size() > 0)
            askUserToLeave();
        else
            super.onBackPressed();
    }

    private void askUserToLeave() {
        DialogFragment dialogFragment = YesNoDialogFragment.newInstance(getString(R.string.dialog_title_warning), "Está en medio de una operación.\n¿Desea salir?", getString(R.string.cancel), getString(R.string.accept), new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                // Calling super directly skips this class's override, so the confirmation is not
                // asked a second time.
                ScanPicking2Activity.super.onBackPressed();
            }

            @Override
            public void onYesNoDialogNegativeClick() {
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "yesno");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow goes through onBackPressed so it gets the same confirmation; both cases
        // still reach the super call below.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            // This menu item comes from menu__module_common and starts the supervisor approval for
            // manual entry.
            case R.id.action_enable_field:
                checkSignatureSupervisorEnableManual();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showDialogDelete(final int position) {
        // The group is captured before the dialog opens, so removal targets that object even if
        // the list changes while the dialog is shown.
        final OtPickingGroup group = otPickingGroupList.get(position);
        // The message shows the group code and how many labels the group holds.
        DialogFragment dialogFragment = YesNoDialogFragment.newInstance("Ixvovia", "¿Esta seguro de eliminar el código " + otPickingGroupList.get(position).getCode() + "?\nTotal: " + otPickingGroupList.get(position).getOtPickingArrayList().size(), "Cancelar", "Aceptar", new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                // Removal is local only and makes no server call; actCount then refreshes the
                // adapter and the totals.
                otPickingGroupList.remove(group);
                actCount();
            }

            @Override
            public void onYesNoDialogNegativeClick() {
            }
        });

        dialogFragment.show(getSupportFragmentManager(), "yesno");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu__module_common, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelete(OtPickingGroup otPickingGroup, int position) {
        // Only the position is used; showDialogDelete looks the group up again in
        // otPickingGroupList.
        showDialogDelete(position);
    }

    @Override
    public void onOpenGroup(OtPickingGroup otPickingGroup, int position) {
        // The dialog receives the group object itself; on dismiss with a change the list is only
        // redrawn, so the totals and the pruning of empty groups wait until the next actCount.
        DialogFragment dialogFragment = OtPicking2Dialog.newInstance(otPickingGroup, product_line, new OtPicking2Dialog.OtPickingDialogListener() {
            @Override
            public void onDialogDismiss(boolean dataChange) {
                if (dataChange) {
                    otPickingGroupAdapter.notifyDataSetChanged();
                }
            }
        });

        dialogFragment.show(getSupportFragmentManager(), "dialog");
    }
}
