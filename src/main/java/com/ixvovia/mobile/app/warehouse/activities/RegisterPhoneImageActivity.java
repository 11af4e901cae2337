/*
 * Lets a user build a list of phone codes for one picking item, photograph the item, upload the
 * photo to S3, and then post the codes and the image name to the server. Codes arrive from the
 * text field, from a ZXing camera scan, or from a hardware scanner broadcast, and all of them pass
 * through the same duplicate check before joining phoneList. The photo's path and the upload's
 * outcome live in fields (currentPhotoPath, image_name, has_image) that the save step reads later.
 * Saving is refused until has_image is true and at least one code is listed. On success the codes
 * are returned to the caller with RESULT_OK.
 */
package com.ixvovia.mobile.app.warehouse.activities;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.ixvovia.mobile.app.warehouse.CxpBarCode.DataEditing;
import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.Retrofit.ApiUtils;
import com.ixvovia.mobile.app.warehouse.adapters.PhoneCodesAdapter;
import com.ixvovia.mobile.app.warehouse.dialogs.CustomProgressDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.MessageDialogFragment;
import com.ixvovia.mobile.app.warehouse.model.OtPicking;
import com.ixvovia.mobile.app.warehouse.utils.CompressHelper;
import com.ixvovia.mobile.app.warehouse.utils.DateUtils;
import com.ixvovia.mobile.app.warehouse.utils.IxvoviaFileUtils;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUtils;
import com.ixvovia.mobile.app.warehouse.utils.UtilS3;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the listener for two sources: the codes adapter calls onDelete when a row is removed,
 * and the scanner receiver calls finishScanner with scanned data.
 */
public class RegisterPhoneImageActivity extends AppCompatActivity implements PhoneCodesAdapter.PhoneCodeListener, DataEditing.OnfinishScannerListener {
    private final static String TAG = RegisterPhoneImageActivity.class.getSimpleName();
    private EditText editTextCode;
    private ArrayList<String> phoneList = new ArrayList<>();
    private PhoneCodesAdapter adapter;
    private RecyclerView recyclerView;
    private Button buttonSave;
    private ImageButton buttonAdd, buttonCamera;
    private Toolbar mToolbar;
    private TextView mTextViewName;
    private View viewPicture;
    private CustomProgressDialog customProgressDialog;
    private TransferUtility transferUtility;
    /**
     * True when the item arrives already marked as having a phone image, or once an upload reports
     * COMPLETED; finishAction refuses to save while it is false.
     */
    private boolean has_image;
    private TransferObserver uploadObserver;
    private String currentPhotoPath;
    private DataEditing dataEditing;
    /**
     * image_name is the uploaded file's last path segment and is sent in the request; it stays
     * null if the item already had an image and no new photo was taken here.
     */
    private String product_line, image_name;
    private ImageView imageViewPictureCheck;
    private OtPicking otPicking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_phone_image);

        // The "item" extra must be present, since its flag and codes are read at once and a
        // missing extra would throw here.
        otPicking = getIntent().getParcelableExtra("item");
        if (otPicking.getHas_phone_image())
            has_image = true;
        // The item's own codes seed the list; a saved instance state, when present, replaces them
        // below.
        phoneList = otPicking.getPhone_codes();
        // Recreated while the camera app was in front: the codes and the photo path come back.
        if (savedInstanceState != null) {
            phoneList = savedInstanceState.getStringArrayList("phone_codes");
            currentPhotoPath = savedInstanceState.getString("photo_path");
        }
        customProgressDialog = new CustomProgressDialog();
        product_line = getIntent().getExtras().getString("product_line");
        // A VmPolicy built with no detections replaces any VM policy in force, so no VM violations
        // are detected or penalised from here on.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // bindViews must run after has_image and phoneList are set, because it hides the check
        // mark and builds the adapter from them.
        bindViews();
        transferUtility = new UtilS3(this).getTransferUtility();
        mTextViewName.setText(String.format("%s", PreferenceUtils.getFullName()));
        setIxvoviaActionBar();
    }

    private void bindViews() {
        buttonAdd = findViewById(R.id.buttonAdd);
        recyclerView = findViewById(R.id.recyclerView);
        buttonSave = findViewById(R.id.buttonSave);
        buttonCamera = findViewById(R.id.buttonCamera);
        mToolbar = findViewById(R.id.toolbar);
        mTextViewName = findViewById(R.id.mTextViewName);
        viewPicture = findViewById(R.id.viewPicture);
        imageViewPictureCheck = findViewById(R.id.imageViewPictureCheck);
        editTextCode = findViewById(R.id.editTextCode);
        // The check mark only shows when an image is already registered; a completed upload makes
        // it visible later.
        if (!has_image)
            imageViewPictureCheck.setVisibility(View.GONE);
        adapter = new PhoneCodesAdapter(this, phoneList, this);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // Tapping the picture area opens the camera for the item photo, not for barcode scanning.
        viewPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takeImage();
            }
        });

        buttonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without camera permission the click only asks for it and returns, so the user
                // must tap again after granting to start a scan.
                if (ActivityCompat.checkSelfPermission(RegisterPhoneImageActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(RegisterPhoneImageActivity.this,
                            new String[]{Manifest.permission.CAMERA},
                            1);
                    return;
                }
                IntentIntegrator intentIntegrator = new IntentIntegrator(RegisterPhoneImageActivity.this);
                intentIntegrator.setOrientationLocked(true);
                intentIntegrator.initiateScan();
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishAction();
            }
        });
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateCode(editTextCode.getText().toString().trim());
            }
        });

        // Only ACTION_DOWN of Enter is handled, so the matching key-up does not add the code a
        // second time; returning true consumes the key.
        editTextCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    validateCode(editTextCode.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Only the emptiness check trims; the duplicate check compares the string as given, so typed
     * codes (trimmed by the callers) and scanned codes (passed as received) match exactly. For
     * example, with "A1" listed, scanning "A1" shows the toast and adds nothing.
     */
    private void validateCode(String code) {
        if (code.trim().isEmpty())
            return;
        if (phoneList.contains(code)) {
            Toast.makeText(this, "El c\u00f3digo " + code + " ya fue insertado.", Toast.LENGTH_SHORT).show();
            return;
        }
        addCodeToList(code);
    }

    private void addCodeToList(String code) {
        phoneList.add(code);
        editTextCode.setText("");
        actCount();
    }


    /**
     * The adapter is redrawn after every add or delete so the list view follows phoneList.
     */
    private void actCount() {
        adapter.notifyDataSetChanged();
    }

    private void finishAction() {
        // Both conditions must hold: an empty list or a missing image shows the toast and sends
        // nothing.
        if (!has_image || phoneList.size() == 0) {
            Toast.makeText(this, "Debe registrar los c\u00f3digos y una imagen.", Toast.LENGTH_SHORT).show();
            return;
        }
        callApiRegisterPhoneCode(phoneList);
    }

    /**
     * Builds a body of the form {"orders":[{code, address_code, schema_code, complete_code, units,
     * custom_2: product_line, image_name, item_content_code: [codes]}], "schema_id": ...} with
     * exactly one order taken from the current item.
     */
    private void callApiRegisterPhoneCode(ArrayList<String> phoneList) {
        final JsonObject requestBody = new JsonObject();
        final JsonArray orders = new JsonArray();
        final JsonObject orderObject = new JsonObject();
        orderObject.addProperty("code", otPicking.getCode());
        orderObject.addProperty("address_code", otPicking.getAddress_code());
        orderObject.addProperty("schema_code", otPicking.getSchema_code());
        orderObject.addProperty("complete_code", otPicking.getComplete_code());
        orderObject.addProperty("units", otPicking.getUnits());
        orderObject.addProperty("custom_2", product_line);
        orderObject.addProperty("image_name", image_name);
        JsonArray phone_codes = new JsonArray();
        for (String code : phoneList)
            phone_codes.add(code);
        orderObject.add("item_content_code", phone_codes);

        orders.add(orderObject);
        requestBody.add("orders", orders);
        requestBody.addProperty("schema_id", PreferenceUtils.getSchemaId());
        customProgressDialog.show(getSupportFragmentManager(), "progress");
        // The request goes out under the stored organization id; the progress dialog shown just
        // above is closed in both callbacks.
        ApiUtils.obtenerCliente(this, true)
                .produceOrder(PreferenceUtils.getOrganizationId(), requestBody)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        customProgressDialog.dismissDialog();
                        if (response.isSuccessful()) {
                            finishActivityResult();
                        } else {
                            // A non-2xx reply shows the error body's "message" value; if the body
                            // cannot be read or parsed, the fallback stays, e.g. a 400 with a
                            // non-JSON body shows "Error 400".
                            String msg = "Error " + response.code();
                            try {
                                JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                msg = jsonObject.getString("message");
                            } catch (JSONException | IOException e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(RegisterPhoneImageActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // A network failure closes the dialog and says so. The list is kept, so the
                        // user can press save again.
                        customProgressDialog.dismissDialog();
                        Toast.makeText(RegisterPhoneImageActivity.this, "Error de conexión", Toast.LENGTH_SHORT).show();
                    }
                });
    }


    /**
     * Hands the final code list back to the caller under "codes" and closes the screen.
     */
    private void finishActivityResult() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("codes", phoneList);
        setResult(RESULT_OK, resultIntent);
        finish();
    }


    private void setIxvoviaActionBar() {
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
    }

    public void takeImage() {
        // Once the item has a phone image, taking another photo is blocked; a completed upload
        // sets this flag too.
        if (otPicking.getHas_phone_image())
            return;
        // Both camera and storage permission are needed; if either is missing, both are requested
        // and the user must tap again.
        if (ActivityCompat.checkSelfPermission(RegisterPhoneImageActivity.this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(RegisterPhoneImageActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(RegisterPhoneImageActivity.this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
            return;
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // The path is kept in a field, and in the saved state, because the camera result
                // carries no file location. onActivityResult compresses from it.
                photoFile = createTemporaryFile("tmp", ".jpg", false);
                currentPhotoPath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(this, R.string.error_picture_not_saved, Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // FileProvider throws IllegalArgumentException if no provider with this authority
                // is declared, so the string must match the app's provider entry.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.ixvovia.mobile.app.warehouse_prod.provider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Extra asking the camera app to keep its orientation locked while the photo is
                // taken.
                takePictureIntent.putExtra("android.intent.extra.screenOrientation",
                        ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                startActivityForResult(takePictureIntent, 2);
            }
        }
    }

    /**
     * Files go into a per-item, per-day directory that is created on demand. With formattedName
     * false, File.createTempFile inserts a random number between prefix and suffix, such as
     * tmp12345.jpg, so repeated photos do not collide.
     */
    public File createTemporaryFile(String part, String ext, boolean formattedName) throws IOException {
        String currentDate = DateUtils.formatDateddMMyyyy(Calendar.getInstance().getTime());
        File tempDir = IxvoviaFileUtils.getLocalImagesDirPhonePicking2(otPicking.getId(), currentDate);
        if (!tempDir.exists())
            tempDir.mkdirs();
        if (formattedName) {
            String formattedFileName = part + DateUtils.getFormatedDateForImages(this);
            return new File(tempDir, formattedFileName + ext);
        }
        return File.createTempFile(part, ext, tempDir);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ZXing returns null for request codes other than its own, which routes the camera's code
        // 2 to the else branch; a cancelled scan gives a non-null result with null contents and is
        // ignored.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                editTextCode.setText(result.getContents());
                validateCode(result.getContents());
            }
        } else {
            // A cancelled photo (any result other than RESULT_OK) leaves currentPhotoPath unused
            // and uploads nothing.
            if (requestCode == 2 && resultCode == RESULT_OK) {
                try {
                    int photoScale = 70;
                    // The compressed copy goes to a new named file, while currentPhotoPath still
                    // points at the camera's temporary file.
                    String finalDestinationFile = createDestinationFilePath("warehouse_produce", ".jpg");
                    // Uri.fromFile throws if the compressor returns null, and that lands in the
                    // catch below, which logs to Crashlytics and shows the message in a dialog.
                    final Uri pathAsUri = Uri.fromFile(
                            CompressHelper.compressImage(
                                    photoScale,
                                    currentPhotoPath,
                                    finalDestinationFile,
                                    true,
                                    getApplicationContext()
                            )
                    );
                    if (pathAsUri != null) {
                        saveImageToAws(pathAsUri);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MessageDialogFragment.newInstance(getString(R.string.title_dialog_ixvovia), e.getLocalizedMessage(), true, null)
                            .show(getSupportFragmentManager(), "message");
                }
            }
            // super is only called for non-ZXing results, since scan results are fully handled
            // above.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void saveImageToAws(final Uri pathAsUri) {
        if (pathAsUri == null) {
            Toast.makeText(this, R.string.error_picture_not_saved, Toast.LENGTH_SHORT).show();
            return;
        }
        // The S3 key is the item's image prefix followed by the compressed file's name, and that
        // same name becomes image_name in the save request.
        String amazonFileName = pathAsUri.getLastPathSegment();
        String s3reference = IxvoviaFileUtils.getImagesPathPhonePicking2(otPicking.getId()) + amazonFileName;
        Log.i(TAG, "saveImageToAws: " + s3reference);
        String realFilePath = pathAsUri.getPath();
        final File uploadingFile = new File(realFilePath);
        // image_name is set when the upload starts, so a failed upload leaves it set while
        // has_image stays false and saving stays blocked.
        image_name = amazonFileName;
        showProgressDialog();
        uploadObserver = transferUtility.upload(getString(R.string.s3_bucket), s3reference, uploadingFile);
        uploadObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED updates state; the flag, check mark and item marker all change
                // together, enabling save and blocking a second photo.
                if (state == TransferState.COMPLETED) {
                    Toast.makeText(RegisterPhoneImageActivity.this, R.string.s3_upload_success, Toast.LENGTH_SHORT).show();
                    dismissProgressDialog();
                    has_image = true;
                    imageViewPictureCheck.setVisibility(View.VISIBLE);
                    otPicking.setHas_phone_image(true);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Percent is the float ratio times 100, cast down: 512 of 2048 bytes logs 25; a
                // zero total gives NaN, which the cast turns into 0.
                Log.i(TAG, "ID: " + id + " bytesCurrent: " + bytesCurrent + " bytesTotal: " + bytesTotal + " percentDone: %" + (int) (((float) bytesCurrent / (float) bytesTotal) * 100));
            }

            @Override
            public void onError(int id, Exception ex) {
                // On failure the compressed local copy is deleted, so a retry needs a new photo.
                if (getApplicationContext() != null) {
                    dismissProgressDialog();
                    Toast.makeText(RegisterPhoneImageActivity.this,
                            getString(R.string.error_picture_not_saved),
                            Toast.LENGTH_SHORT).show();
                    if (uploadingFile.exists())
                        uploadingFile.delete();
                }
            }
        });
    }

    /**
     * The directory string is joined to the name with no separator added, so the result only lies
     * inside that directory when the string ends with one.
     */
    private String createDestinationFilePath(String destinationPrefix, String extension) {
        String currentDate = DateUtils.formatDateddMMyyyy(Calendar.getInstance().getTime());
        String destinationDirPath = IxvoviaFileUtils.getLocalImagesDirPhonePicking2String(otPicking.getId(), currentDate);
        String formattedFileName = destinationPrefix + "_" + DateUtils.getFormatedDateForImagesPhone(this);
        String destinationFileName = formattedFileName + extension;
        File destinationDir = new File(destinationDirPath);
        if (!destinationDir.exists())
            destinationDir.mkdirs();
        return destinationDirPath + destinationFileName;
    }

    @Override
    public void onDelete(String code, int position) {
        // Removes the first entry equal to the code; since duplicates are rejected on entry, that
        // is the tapped row.
        phoneList.remove(code);
        actCount();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the codes and the camera file path across recreation; onCreate reads both keys
        // back.
        outState.putStringArrayList("phone_codes", phoneList);
        outState.putString("photo_path", currentPhotoPath);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Started on every resume so the transfer service is running for the transfer utility's
        // uploads.
        startService(new Intent(this, TransferService.class));
        registerScanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterScanner();
    }

    /**
     * The receiver is built once and reused; it is registered here and unregistered in onPause, so
     * hardware scans only arrive while the screen is in front.
     */
    private void registerScanner() {
        if (dataEditing == null)
            dataEditing = new DataEditing(this, false);
        registerReceiver(dataEditing, new IntentFilter(DataEditing.ACTION_BARCODE_DATA));
    }

    /**
     * Relies on register having run in onResume, since unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private void unregisterScanner() {
        if (dataEditing != null)
            unregisterReceiver(dataEditing);
    }

    @Override
    public void finishScanner(String data) {
        editTextCode.setText(data);
        validateCode(data);
    }

    @Override
    protected void onDestroy() {
        // Detaches the upload listener so a late transfer callback cannot reach the views of a
        // destroyed activity.
        if (uploadObserver != null)
            uploadObserver.cleanTransferListener();
        super.onDestroy();

    }

    private void showProgressDialog() {
        try {
            // Showing can fail, for example after state is saved; the exception is only printed
            // and the upload still proceeds.
            customProgressDialog.show(getSupportFragmentManager(), "progress");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissProgressDialog() {
        try {
            // Upload callbacks may arrive after the state is saved, so dismissal allows state loss
            // instead of throwing.
            customProgressDialog.dismissAllowingStateLoss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like Back; the result of super is still returned.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
