/*
 * Login screen that authenticates against the API, stores the session in PreferenceUtils and
 * routes the user onward. A click sends the trimmed credentials and a list of role ids. A
 * successful reply stores the user, the token and the first role's organization, role, transfer
 * flag and actions. It then either forces a password change or fetches the organization's schemas.
 * One schema is picked automatically and several open a chooser; after the schema id is stored,
 * supervisor roles without a signature must register one first. Every completed path ends in
 * setConnected, which marks the session connected and replaces the task with the menu.
 */
package com.ixvovia.mobile.app.warehouse.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.Retrofit.ApiUtils;
import com.ixvovia.mobile.app.warehouse.activities.ChangePasswordActivity;
import com.ixvovia.mobile.app.warehouse.activities.RegisterSignatureActivity;
import com.ixvovia.mobile.app.warehouse.dialogs.ChooseSchemaDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.CustomProgressDialog;
import com.ixvovia.mobile.app.warehouse.model.ActionV2;
import com.ixvovia.mobile.app.warehouse.model.Schema;
import com.ixvovia.mobile.app.warehouse.model.SchemaResponse;
import com.ixvovia.mobile.app.warehouse.model.responses.ActionsV2Response;
import com.ixvovia.mobile.app.warehouse.utils.MessageDialogHelper;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFragment extends AppCompatActivity {

    /**
     * Request codes that let onActivityResult tell the signature screen's result from the
     * password-change screen's result.
     */
    private static final int REQUEST_CODE_SIGNATURE = 500;
    private static final int REQUEST_CODE_CHANGE_PASSWORD = 501;
    private Button logInButton;
    private EditText mEditUsername;

    private EditText mEditPassword;

    private CustomProgressDialog customProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_login);
        logInButton = findViewById(R.id.logInButton);
        customProgressDialog = new CustomProgressDialog();
        mEditUsername = findViewById(R.id.edit_username);
        mEditPassword = findViewById(R.id.edit_password);

        logInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields must be non-blank after trimming, otherwise the click does nothing;
                // the keyboard is hidden before the request starts.
                if (!mEditUsername.getText().toString().trim().isEmpty() && !mEditPassword.getText().toString().trim().isEmpty()) {
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    callLoginApi(mEditUsername.getText().toString().trim(), mEditPassword.getText().toString().trim());
                }
            }
        });

        TextView mTextViewVersion = findViewById(R.id.mTextViewVersion);
        // Stays empty if the package lookup fails, so the label then ends in "V-".
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mTextViewVersion.setText("Acme " + "\nWarehouse\n\n" + String.format("V-%s", versionName));
    }

    /**
     * Builds the body {"user":{"email","password"},"role_id":[three PreferenceUtils role
     * constants]} and sends it together with the current time in milliseconds as a string. The
     * progress dialog shown here is dismissed on every branch of this request, or later in
     * getSchemas.
     */
    private void callLoginApi(String email, String password) {
        customProgressDialog.show(getSupportFragmentManager(), "progress");
        JsonObject userParam = new JsonObject();
        JsonObject userBody = new JsonObject();
        userBody.addProperty("email", email);
        userBody.addProperty("password", password);
        userParam.add("user", userBody);
        JsonArray roleIds = new JsonArray();
        roleIds.add(PreferenceUtils.ROLE_DEPOSIT_OPERATOR);
        roleIds.add(PreferenceUtils.ROLE_DEPOSIT_SUPERVISOR);
        roleIds.add(PreferenceUtils.ROLE_TRANSPORT_SUPERVISOR);

        userParam.add("role_id", roleIds);
        Call<JsonObject> call = ApiUtils.obtenerCliente(getApplicationContext(), false).login(getString(R.string.api_login), String.valueOf(System.currentTimeMillis()), userParam);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject body = response.body();
                    // A successful HTTP reply can still carry success false; that case shows the
                    // server's message, or a fallback when the message is absent or JSON null.
                    if (body.get("success").getAsBoolean()) {
                        JsonObject userObject = body.get("user").getAsJsonObject();
                        PreferenceUtils.setEmail(userObject.get("email").getAsString());
                        PreferenceUtils.setPassword(password);
                        PreferenceUtils.setUserId(userObject.get("id").getAsString());
                        PreferenceUtils.setFullName(userObject.get("full_name").getAsString());
                        PreferenceUtils.setAuthToken(body.get("auth_token").getAsJsonObject().get("token").getAsString());
                        JsonArray rolesArray = body.get("roles").getAsJsonArray();
                        // Only the first role entry supplies the organization, role, transfer flag
                        // and actions; any later entries are ignored.
                        PreferenceUtils.setOrganizationId(rolesArray.get(0).getAsJsonObject().get("organization_id").getAsString());
                        PreferenceUtils.setRoleId(rolesArray.get(0).getAsJsonObject().get("role_id").getAsInt());
                        PreferenceUtils.setIsTransfer(rolesArray.get(0).getAsJsonObject().get("is_transfer").getAsBoolean());
                        JsonArray actions = rolesArray.get(0).getAsJsonObject().get("actions").getAsJsonArray();
                        // An empty actions array stores an empty list, so the module settings are
                        // overwritten on every successful login.
                        if (actions != null && actions.size() > 0) {
                            ArrayList<String> actionsList = new ArrayList<>();
                            for (int i = 0; i < actions.size(); i++) {
                                actionsList.add(actions.get(i).getAsString());
                            }
                            PreferenceUtils.setModuleSettings(actionsList);
                        } else {
                            PreferenceUtils.setModuleSettings(new ArrayList<>());
                        }
                        // save actions v2
                        if (rolesArray.get(0).getAsJsonObject().get("actions_v2") != null) {
                            Type actionsV2Type = new TypeToken<List<ActionV2>>() {}.getType();
                            // Gson maps the array into ActionV2 objects through the TypeToken.
                            // When actions_v2 is absent, an empty ActionsV2Response is stored
                            // instead, so this value is also always overwritten.
                            JsonArray actionsV2Array = rolesArray.get(0).getAsJsonObject().get("actions_v2").getAsJsonArray();
                            Gson gson = new Gson();
                            ArrayList<ActionV2> actionsV2List = gson.fromJson(actionsV2Array, actionsV2Type);
                            ActionsV2Response actionsV2Response = new ActionsV2Response();
                            actionsV2Response.setActions_v2(actionsV2List);
                            PreferenceUtils.setActionsV2Response(actionsV2Response);
                        } else {
                            ActionsV2Response actionsV2Response = new ActionsV2Response();
                            actionsV2Response.setActions_v2(new ArrayList<>());
                            PreferenceUtils.setActionsV2Response(actionsV2Response);
                        }
                        // The flag counts only when it is present, not JSON null, and true. In
                        // that case the flow stops here and resumes in onActivityResult, which
                        // asks the user to log in again.
                        if (body.get("require_change_password") != null && !body.get("require_change_password").isJsonNull() && body.get("require_change_password").getAsBoolean()) {
                            // abrir pantalla para cambiar la contraseña
                            customProgressDialog.dismissDialog();
                            openChangePasswordActivity();
                        } else {
                            customProgressDialog.setText("Buscando informacion...");
                            // The user object is passed on only for the two supervisor roles. For
                            // other roles it stays null, and saveSchemaAndSetConnected then skips
                            // the signature check.
                            JsonObject userSignatureJsonObject = null;
                            // roles 23 y 24 necesitan los datos de la firma del usuario
                            if (
                                    PreferenceUtils.getRoleId() == PreferenceUtils.ROLE_DEPOSIT_SUPERVISOR ||
                                            PreferenceUtils.getRoleId() == PreferenceUtils.ROLE_TRANSPORT_SUPERVISOR) {
                                userSignatureJsonObject = userObject;
                            }
                            getSchemas(userSignatureJsonObject);
                        }
                    } else {
                        customProgressDialog.dismissAllowingStateLoss();
                        String message = body.get("message") != null && !body.get("message").isJsonNull() ? body.get("message").getAsString() : "No se pudo iniciar sesión";
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // For a non-2xx reply, the error body is parsed as JSON for its "message". A
                    // body that cannot be read or parsed falls back to a generic toast.
                    customProgressDialog.dismissAllowingStateLoss();
                    try {
                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                        String message = jsonObject.getString("message");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "No se pudo iniciar sesión", Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "No se pudo iniciar sesión", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Transport failures, such as no connection, end here; the stored preferences are
                // left untouched.
                Toast.makeText(getApplicationContext(), "Error de conexión", Toast.LENGTH_SHORT).show();
                customProgressDialog.dismissAllowingStateLoss();
            }
        });
    }

    private void openChangePasswordActivity() {
        Intent intent = new Intent(getApplicationContext(), ChangePasswordActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD);
    }

    /**
     * Lists schemas for the organization id stored during login, so this runs only after that
     * step. The dialog is dismissed before either outcome is handled. If the error body cannot be
     * parsed, only the stack trace is printed and no toast appears.
     */
    private void getSchemas(JsonObject userJsonObject) {
        Call<SchemaResponse> call = ApiUtils.obtenerCliente(getApplicationContext(), true).getSchemas(PreferenceUtils.getOrganizationId());
        call.enqueue(new Callback<SchemaResponse>() {
            @Override
            public void onResponse(Call<SchemaResponse> call, Response<SchemaResponse> response) {
                customProgressDialog.dismissDialog();
                if (response.isSuccessful() && response.body() != null) {
                    showSchemaSelector(response.body().getSchemas(), userJsonObject);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                        String message = jsonObject.getString("message");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<SchemaResponse> call, Throwable t) {
                customProgressDialog.dismissDialog();
                Toast.makeText(getApplicationContext(), t.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showSchemaSelector(ArrayList<Schema> schemas, JsonObject userSignatureJsonObject) {
        // A single schema is chosen without asking. Any other count, including zero, opens the
        // chooser, whose callback runs the same save step with the same user object.
        if (schemas.size() == 1) {
            saveSchemaAndSetConnected(schemas.get(0), userSignatureJsonObject);
        } else {
            ChooseSchemaDialog.newInstance(
                    schemas,
                    schema -> saveSchemaAndSetConnected(schema, userSignatureJsonObject)
            ).show(getSupportFragmentManager(), "choose");
        }
    }

    private void saveSchemaAndSetConnected(Schema schema, JsonObject userSignatureJsonObject) {
        PreferenceUtils.setSchemaId(schema.getId());
        // has_signature is read only for supervisors. When it is false they go to
        // RegisterSignatureActivity, and only a RESULT_OK from that screen connects the session.
        if (userSignatureJsonObject != null && !userSignatureJsonObject.get("has_signature").getAsBoolean()) {
            Intent intent = new Intent(getApplicationContext(), RegisterSignatureActivity.class);
            startActivityForResult(intent, REQUEST_CODE_SIGNATURE);
        } else {
            setConnected();
        }
    }

    private void gotoMenu() {
        Intent intent = new Intent(this, OptionsMenuFragment.class);
        // NEW_TASK together with CLEAR_TASK starts the menu in a fresh task, so back navigation
        // cannot return to this login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void setConnected() {
        // The connected flag is written before navigation, so it is already set when the menu
        // opens.
        PreferenceUtils.setConnected(true);
        gotoMenu();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results from either screen leave the user here, and setConnected is
        // not called.
        if (requestCode == REQUEST_CODE_SIGNATURE && resultCode == Activity.RESULT_OK) {
            setConnected();
        } else if (requestCode == REQUEST_CODE_CHANGE_PASSWORD && resultCode == Activity.RESULT_OK) {
            showMessagePasswordSuccess();
        }
    }

    private void showMessagePasswordSuccess() {
        MessageDialogHelper.showDialog(
                getString(R.string.dialog_title),
                "Contraseña ha sido cambiada con exito, debes iniciar sesión con tu nueva contraseña.",
                getSupportFragmentManager());

        // Clearing the password field means the user must type the new password; nothing here logs
        // in again automatically.
        mEditPassword.setText("");
    }
}
