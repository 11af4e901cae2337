/*
 * Lets the user set a new password. The two entries must match exactly and both must be at least 8
 * characters after trimming before the trimmed value is posted. A successful response returns
 * RESULT_OK to the calling screen and closes this one. An error response is parsed for messages
 * under "message" → "base", which are shown in a dialog. A connection failure shows a toast
 * instead. The screen also shows the app's version name, read from the package manager.
 */
package com.ixvovia.mobile.app.warehouse.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.Retrofit.ApiUtils;
import com.ixvovia.mobile.app.warehouse.dialogs.CustomProgressDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.MessageDialogFragment;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordActivity extends AppCompatActivity {

    private CustomProgressDialog customProgressDialog;

    private EditText editTextPassword1;
    private EditText editTextPassword2;

    private Button buttonChange;
    private TextView textViewVersion;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        bindViews();
    }


    private void bindViews() {
        customProgressDialog = new CustomProgressDialog();

        editTextPassword1 = findViewById(R.id.editTextPassword1);
        editTextPassword2 = findViewById(R.id.editTextPassword2);
        buttonChange = findViewById(R.id.buttonChange);
        textViewVersion = findViewById(R.id.textViewVersion);

        buttonChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Equality is checked on the raw text before trimming, so "abcdefgh " and
                // "abcdefgh" count as a mismatch. The error appears on the first field.
                if (!editTextPassword1.getText().toString().equals(editTextPassword2.getText().toString())) {
                    editTextPassword1.setError("Contraseñas no coinciden");
                } else {
                    // The 8-character minimum is counted on the trimmed value, which is what gets sent.
                    if (editTextPassword1.getText().toString().trim().length() >= 8 && editTextPassword2.getText().toString().trim().length() >= 8) {
                        // cambiar
                        changePassword(editTextPassword1.getText().toString().trim());
                    } else {
                        // This branch runs when either field is shorter than 8 characters after
                        // trimming. For example, "1234567 " trims to 7 characters.
                        editTextPassword1.setError("La contraseña debe ser mayor o igual a 8 digitos");
                    }
                }
            }
        });

        // If the package lookup fails, this stays empty and the label ends in "V-".
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // For example, versionName "1.2.0" gives "Ixvovia \nWarehouse\n\nV-1.2.0".
        textViewVersion.setText("Ixvovia \nWarehouse\n\n"+String.format("V-%s", version));



    }

    private void changePassword(String password) {
        customProgressDialog.show(getSupportFragmentManager(), "progress");

        // The request body is {"password": "<trimmed value>"}, and the value has already passed
        // the length and match checks.
        JsonObject params = new JsonObject();
        params.addProperty("password", password);

        Call<JsonObject> call = ApiUtils.obtenerCliente(ChangePasswordActivity.this,true).changePassword(params);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                // Only a successful status closes the screen. Every other status keeps the user
                // here, with a dialog.
                if (response.isSuccessful()) {
                    // redirect
                    exitActivity();
                } else {
                    String message = "";
                    try {
                        // The expected error shape is {"message":{"base":[...]}}. If either key is
                        // missing, a JSONException is thrown and the message falls back to the
                        // status code.
                        String error = response.errorBody().string();
                        JSONObject jObj = new JSONObject(error);
                        JSONObject jObjMessage = jObj.getJSONObject("message");

                        JSONArray arrError = jObjMessage.getJSONArray("base");
                        for (int i = 0; i < arrError.length(); i++) {
                            // A newline goes between entries but not before the first one, so
                            // ["a","b"] gives "a\nb".
                            if (i != 0) {
                                message += "\n";
                            }
                            message += arrError.getString(i);
                            Log.i("TAG", "onErrorResponse: " + message);
                        }
                    } catch (UnsupportedEncodingException | JSONException e) {
                        // When the body cannot be read or parsed, the dialog shows the status code.
                        message = "Error " + response.code();
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        message = "Error " + response.code();
                    }
                    // The dialog shows either the collected server messages or the status
                    // fallback.
                    MessageDialogFragment.newInstance(getString(R.string.title_dialog_ixvovia), message, true, null).show(getSupportFragmentManager(), "message");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                customProgressDialog.dismissDialog();
                Toast.makeText(ChangePasswordActivity.this, "Error de conexión", Toast.LENGTH_SHORT).show();
            }
        });

    }

    private void exitActivity() {
        // An empty intent with RESULT_OK tells the calling screen that the change succeeded before
        // this screen finishes.
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
