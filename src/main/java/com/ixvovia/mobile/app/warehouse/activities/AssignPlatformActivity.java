/*
 * Shows one vehicle code and the platforms passed in the launching intent as radio buttons, then
 * sends the chosen platform to the server. onCreate reads the intent extras before bindViews,
 * because bindViews fills the title and details text and builds one radio button per platform from
 * those values. The finish button stays hidden until a button is checked. Its click maps the
 * checked view id back to a platform and enqueues the assignment call. A progress dialog covers
 * the request, and it is dismissed in both callbacks.
 */
package com.ixvovia.mobile.app.warehouse.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.Retrofit.ApiUtils;
import com.ixvovia.mobile.app.warehouse.dialogs.CustomProgressDialog;
import com.ixvovia.mobile.app.warehouse.model.Platform;
import com.ixvovia.mobile.app.warehouse.utils.MessageResponseHelper;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUtils;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AssignPlatformActivity extends AppCompatActivity {
    private CustomProgressDialog customProgressDialog;

    private Toolbar mToolbar;
    private TextView textViewTitle;
    private TextView textViewDetails;
    private Button buttonFinish;

    private RadioGroup radioGroup;

    private int vehicle_id;
    private String vehicle_code;
    private String name;

    /**
     * Filled from the "platforms" extra. Each entry becomes one radio button, and the list is
     * searched again by id when the user confirms.
     */
    private ArrayList<Platform> platformList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_platform);

        // These values must be read before bindViews, which iterates platformList and shows
        // vehicle_code.
        if (getIntent().getExtras() != null) {
            vehicle_id = getIntent().getExtras().getInt("vehicle_id");
            vehicle_code = getIntent().getExtras().getString("vehicle_code");
            platformList = getIntent().getParcelableArrayListExtra("platforms");
        }

        name = getIntent().getExtras().getString("name");

        bindViews();

        setIxvoviaActionBar();


    }


    private void bindViews() {
        customProgressDialog = new CustomProgressDialog();

        mToolbar = findViewById(R.id.toolbar);

        textViewTitle = findViewById(R.id.textViewTitle);
        textViewDetails = findViewById(R.id.textViewDetails);

        buttonFinish = findViewById(R.id.buttonFinish);

        textViewTitle.setText(name);

        // For example, vehicle code "V12" gives "Vehículo: \nV12", with the label on one line and
        // the code below it.
        String textDetails = "Vehículo: \n" + vehicle_code;

        textViewDetails.setText(textDetails);

        // Kept hidden so that a tap on the button normally comes with a checked radio button.
        buttonFinish.setVisibility(View.GONE);

        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAction();
            }
        });

        radioGroup = findViewById(R.id.radioGroup);

        // One radio button per platform, using the platform id as the view id
        for(Platform platform : platformList) {
            RadioButton rdbtn = new RadioButton(this);
            rdbtn.setText(platform.getName());
            rdbtn.setId(platform.getId());
            rdbtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            radioGroup.addView(rdbtn);
        }
        // The checked id is ignored here, so any selection reveals the button, and nothing hides
        // it again.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> buttonFinish.setVisibility(View.VISIBLE));

    }

    private void setIxvoviaActionBar() {
        // The title is cleared because the screen shows its own title in textViewTitle.
        setSupportActionBar(mToolbar);
        if(getSupportActionBar() !=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
    }


    private void finishAction() {
        int selectedId = radioGroup.getCheckedRadioButtonId();
        // A value of -1 is RadioGroup's answer when no button is checked, and then no request is
        // sent.
        if (selectedId != -1) {
            Platform platform = getPlatformById(selectedId);
            callApiAssignPlatform(platform);
        }
    }

    private void callApiAssignPlatform(final Platform platform) {
        customProgressDialog.show(getSupportFragmentManager(), "progress");

        // The request carries the organization id from preferences and the chosen platform id.
        Call<JsonObject> call = ApiUtils.obtenerCliente(this,true).putAssignPlatform(PreferenceUtils.getOrganizationId(), platform.getId());


        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();

                // A successful status causes no further action on this screen. Only a non-success
                // status produces a toast, with its text built from the status code and the error
                // body.
                if (!response.isSuccessful()) {
                    // error solicitud
                    String message_error = MessageResponseHelper.getResponseMessage(response.code(), response.errorBody());
                    Toast.makeText(AssignPlatformActivity.this, message_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure hides the progress dialog and tells the user.
                customProgressDialog.dismissDialog();
                Toast.makeText(AssignPlatformActivity.this, "Error de conexión", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * This is a linear scan that returns the first platform with a matching id, or null if none
     * matches. It works because bindViews used each platform id as its radio button's view id.
     */
    private Platform getPlatformById(int id) {
        for(Platform platform : platformList) {
            if(platform.getId() == id) {
                return platform;
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in setIxvoviaActionBar, acts like the back button. The
        // superclass is still called afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
