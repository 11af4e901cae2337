/*
 * Finishes a vehicle's load manifest by collecting a seal code, one or more photos uploaded to an
 * S3 bucket and a QR signature from another user, then posting them with the stored manifest body
 * to the confirm-orders API. A photo goes from the camera into a temporary file, then into a
 * compressed copy, and the copy is uploaded through TransferUtility. Each completed upload appends
 * the file name to imageArrayList, which later becomes the "images" array. Each scanned QR is
 * decrypted, parsed as JSON and accepted only if it comes from a different user and is no more
 * than five whole minutes old. validateAll sends the request only once has_image, has_qr_valid and
 * a non-blank seal code are all in place; a successful response returns RESULT_OK and closes the
 * screen.
 */
package com.ixvovia.mobile.app.warehouse.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.Retrofit.ApiUtils;
import com.ixvovia.mobile.app.warehouse.dialogs.CustomProgressDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.MessageDialogFragment;
import com.ixvovia.mobile.app.warehouse.model.QRObject;
import com.ixvovia.mobile.app.warehouse.utils.CompressHelper;
import com.ixvovia.mobile.app.warehouse.utils.DateUtils;
import com.ixvovia.mobile.app.warehouse.utils.IxvoviaFileUtils;
import com.ixvovia.mobile.app.warehouse.utils.IxvoviaTimeUtils;
import com.ixvovia.mobile.app.warehouse.utils.EncryptAESHelper;
import com.ixvovia.mobile.app.warehouse.utils.ManifestManager;
import com.ixvovia.mobile.app.warehouse.utils.MessageDialogHelper;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUtils;
import com.ixvovia.mobile.app.warehouse.utils.UtilS3;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterDataManifestActivity extends AppCompatActivity {
    private static final String TAG = RegisterDataManifestActivity.class.getSimpleName();
    /**
     * Read from the launching intent's "vehicle_id" extra; it names both the local photo directory
     * and the S3 key prefix.
     */
    private int vehicle_id;
    /**
     * Becomes true after the first upload completes and never goes back to false, so one uploaded
     * photo is enough to pass validateAll.
     */
    private boolean has_image;
    private EditText editTextCode;
    private View viewPicture;
    private CustomProgressDialog customProgressDialog;
    private Button buttonFinish;
    private ImageView imageViewPictureCheck;
    private View viewValidateSignature;
    private ImageView imageViewSignatureCheck;
    /**
     * Absolute path of the file the camera writes into; it is set in takeImage and read back in
     * onActivityResult as the source for compression.
     */
    private String currentPhotoPath;
    private TextView textViewCount;

    private TextView mTextViewName;
    /**
     * File names of completed uploads, in completion order; sent as the "images" array.
     */
    private ArrayList<String> imageArrayList = new ArrayList<>();
    /**
     * Holds only the most recent upload; onDestroy detaches its listener.
     */
    private TransferObserver uploadObserver;
    private TransferUtility transferUtility;
    private Toolbar mToolbar;
    /**
     * Set together with validation_user_id and qr_data only when checkSignatureQR accepts a scan.
     */
    private boolean has_qr_valid;
    private int validation_user_id;
    private String qr_data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_data_manifest);
        vehicle_id = getIntent().getExtras().getInt("vehicle_id");
        editTextCode = findViewById(R.id.editTextCode);
        viewPicture = findViewById(R.id.viewPicture);
        customProgressDialog = new CustomProgressDialog();
        buttonFinish = findViewById(R.id.buttonFinish);
        imageViewPictureCheck = findViewById(R.id.imageViewPictureCheck);
        viewValidateSignature = findViewById(R.id.viewValidateSignature);
        imageViewSignatureCheck = findViewById(R.id.imageViewSignatureCheck);
        textViewCount = findViewById(R.id.textViewCount);
        mTextViewName = findViewById(R.id.mTextViewName);
        mToolbar = findViewById(R.id.toolbar);

        // String.format with "%s" turns a null name into the text "null" instead of throwing.
        mTextViewName.setText(String.format("%s", PreferenceUtils.getFullName()));

        // Installs a VM policy built with no detections enabled, which replaces any policy set
        // earlier for this process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Both check marks stay hidden until a photo upload completes or a signature is accepted.
        imageViewPictureCheck.setVisibility(View.GONE);
        imageViewSignatureCheck.setVisibility(View.GONE);

        // The TransferUtility is kept in a field so saveImageToAws can start uploads later.
        UtilS3 utilS3 = new UtilS3(this);
        transferUtility = utilS3.getTransferUtility();

        viewPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeImage();
            }
        });

        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAll();
            }
        });

        viewValidateSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scanner uses the camera, so it starts only once that permission is granted;
                // otherwise permission is requested with code 1 and the user has to tap again.
                if (ActivityCompat.checkSelfPermission(RegisterDataManifestActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    IntentIntegrator intentIntegrator = new IntentIntegrator(RegisterDataManifestActivity.this);
                    intentIntegrator.setOrientationLocked(true);
                    intentIntegrator.initiateScan();
                } else {
                    ActivityCompat.requestPermissions(RegisterDataManifestActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
                }
            }
        });

        setIxvoviaActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started on every resume so the TransferService that TransferUtility uploads use is
        // running while this screen is shown.
        Intent transferService = new Intent(RegisterDataManifestActivity.this, TransferService.class);
        startService(transferService);
    }

    private void validateAll(){
        // All three are required: a non-blank seal code, at least one uploaded photo and an
        // accepted signature. Otherwise a toast is shown and nothing is sent.
        if(editTextCode.getText().toString().trim().isEmpty() || !has_image || !has_qr_valid){
            Toast.makeText(RegisterDataManifestActivity.this,"Debe registrar datos obligatorios",Toast.LENGTH_SHORT).show();
            return;
        }
        callApiFinish();
    }

    private void setIxvoviaActionBar() {
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // An empty title keeps the toolbar free of the activity label, while the up arrow is
            // handled in onOptionsItemSelected.
            getSupportActionBar().setTitle("");
        }
    }

    private void callApiFinish() {
        customProgressDialog.show(getSupportFragmentManager(),"progress");
        // The uploaded photo names, the seal code, the signer's user id, edit_load and the raw
        // scanned QR text are added to the object returned here before it is posted for the
        // current organization.
        JsonObject manifest = ManifestManager.getInstance().getBodyManifest();

        JsonArray jsonArray = new JsonArray();
        for (String image: imageArrayList
        ) {
            jsonArray.add(image);
        }

        manifest.add("images",jsonArray);
        manifest.addProperty("seal_code",editTextCode.getText().toString().trim());
        manifest.addProperty("validation_user_id",validation_user_id);
        manifest.addProperty("edit_load",true);
        manifest.addProperty("qr_data",qr_data);

        Call<JsonObject> call = ApiUtils.obtenerCliente(this, true).confirmManifestOrders(PreferenceUtils.getOrganizationId(),manifest);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The progress dialog is closed before either branch, so it never stays up after a
                // response.
                customProgressDialog.dismissDialog();
                if (response.isSuccessful()) {
                    Toast.makeText(RegisterDataManifestActivity.this, "Proceso completado.",Toast.LENGTH_SHORT).show();
                    exitActivity();
                } else {
                    try{
                        // The error body is expected to be JSON with a "detail" array of strings;
                        // any other shape throws and falls through to the catch, which shows the
                        // HTTP code instead.
                        String message_error=response.errorBody().string();
                        JSONObject jObjError = new JSONObject(message_error);
                        JSONArray details = jObjError.getJSONArray("detail");
                        // Show at most the first five error details
                        int sizeError  = Math.min(details.length(), 5);
                        String detail = null;
                        StringBuilder stringBuilder=new StringBuilder();
                        // The details are joined with newlines and no trailing separator; for
                        // example, a "detail" array of ["A","B"] becomes "A\nB". If the array is
                        // empty, the dialog shows an empty message.
                        for (int errorI = 0 ; errorI < sizeError ; errorI++){
                            detail = details.getString(errorI);
                            if(errorI == 0){
                                stringBuilder.append(detail);
                            }else{
                                stringBuilder.append( "\n");
                                stringBuilder.append(detail);
                            }
                        }
                        MessageDialogHelper.showDialog("Advertencia",stringBuilder.toString(),getSupportFragmentManager());

                    }catch (JSONException | IOException e){
                        MessageDialogHelper.showDialog("Advertencia","Error "+response.code(),getSupportFragmentManager());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On a network failure the dialog is closed and the user is told of the connection error.
                customProgressDialog.dismissDialog();
                MessageDialogHelper.showDialog("Advertencia", "Error de conexión", getSupportFragmentManager());
            }
        });
    }

    /**
     * Returns RESULT_OK with an empty intent, so the caller learns only that the manifest was
     * confirmed.
     */
    private void exitActivity() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The observer exists only after an upload has started; removing its listener keeps late
        // transfer callbacks from touching this finished activity's views.
        if (uploadObserver != null) {
            uploadObserver.cleanTransferListener();
        }
        super.onDestroy();
    }

    public void takeImage() {
        // The photo file is created on external storage, so both camera and write permissions are
        // checked; if either is missing, both are requested with code 1 and no picture is taken.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The capture intent is sent only when some installed app can handle it; otherwise the
            // tap does nothing.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    // File.createTempFile adds a unique number to the "tmp" prefix and creates the
                    // empty file that the camera then fills through the FileProvider URI.
                    photoFile = createTemporaryFile("tmp", ".jpg", false);
                    currentPhotoPath = photoFile.getAbsolutePath();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    return;
                }
                if (photoFile == null) {
                    return;
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(this,"com.ixvovia.mobile.app.warehouse_prod.provider",
                                photoFile));
                // Asks the camera app for a locked orientation; apps that don't know this extra
                // ignore it.
                takePictureIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    /**
     * Distinct from the scanner's request code, so onActivityResult can route the two results
     * apart.
     */
    static final int REQUEST_TAKE_PHOTO = 2;

    public File createTemporaryFile(String part, String ext, boolean formatDate) throws IOException {
        // Without the permission the method asks for it with code 300 and returns null, which
        // callers must handle.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 300);
            return null;
        } else {
            // Photos are grouped on disk per vehicle and per day, in a folder named after today's
            // date.
            String dir = DateUtils.formatDateddMMyyyy(Calendar.getInstance().getTime());
            File tempDir = IxvoviaFileUtils.getLocalImagesDirManifest(vehicle_id, dir);
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            // With formatDate set, the name is the prefix plus a date string and no file is
            // created yet, whereas the temp-file branch creates one on disk right away.
            if (formatDate) {
                String filename = part + DateUtils.getFormatedDateForImages(this);
                return new File(tempDir, filename + ext);
            } else {
                return File.createTempFile(part, ext, tempDir);
            }
        }
    }

    /*
   This method  receives the data of the activities after finish.
    */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The scanner library returns null here for any request code other than its own, so camera
        // results go to the else branch; a cancelled scan gives a result whose contents are null
        // and is ignored.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if(result.getContents() != null) {
                validateQRsignature(result.getContents());
            }
        } else {
            if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {

                try {
                    // A second, date-named file receives a quality-70 compressed copy of the
                    // camera output, and that copy is what gets uploaded.
                    File file = createTemporaryFile("picture", ".jpg", true);
                    Uri imageUri = Uri.fromFile(CompressHelper.compressImage(70, currentPhotoPath, file.getAbsolutePath(), true, getApplicationContext()));
                    if (imageUri != null) {
                        // Guardar imagen picture
                        saveImageToAws(imageUri);
                    }
                } catch (Exception e) {
                    // Any failure in creating, compressing or uploading is reported to Crashlytics
                    // and its message is shown in a dialog.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MessageDialogFragment.newInstance(getString(R.string.title_dialog_ixvovia), e.getLocalizedMessage(), true, null).show(getSupportFragmentManager(), "message");

                }
            }
            // The superclass is called only for results that are not scans.
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void validateQRsignature(String url){
        // When the scan is refused, checkSignatureQR has already shown the reason, so no state
        // changes here.
        QRObject qrObject = checkSignatureQR(this, url, getSupportFragmentManager());
        if (qrObject != null) {
            has_qr_valid = true;
            validation_user_id = qrObject.getUser_id();
            qr_data = url;
            // Disabling the view lets a screen hold a single accepted signature and stops it being
            // replaced by a later scan.
            viewValidateSignature.setEnabled(false);
            imageViewSignatureCheck.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads a supervisor's signature QR and returns it when accepted; otherwise shows why it is
     * refused and returns null. Also used by SignatureValidationDialog.
     */
    public static QRObject checkSignatureQR(Context context, String url, FragmentManager fragmentManager){
        // The scanned text is expected to be encrypted; a decryption failure, a JSON parse failure
        // and a null parse result all lead to the same "invalid code" dialog.
        String QRDecrypted;
        try {
            QRDecrypted = EncryptAESHelper.decrypt(url);
        }catch (Exception e){
            e.printStackTrace();
            MessageDialogHelper.showDialog(context.getString(R.string.dialog_title_warning), "Codigo inválido.", fragmentManager);
            return null;
        }

        QRObject qrObject = getFromJson(QRDecrypted);
        if (qrObject == null) {
            MessageDialogHelper.showDialog(context.getString(R.string.dialog_title_warning), "Codigo inválido.", fragmentManager);
            return null;
        }

        // A signature from the user who is logged in is refused, so the signer must be someone
        // else; the ids are compared as strings.
        if (String.valueOf(qrObject.getUser_id()).equals(PreferenceUtils.getUserId())) {
            MessageDialogHelper.showDialog(context.getString(R.string.dialog_title_warning), "Firma inválido.", fragmentManager);
        } else {
            if (isValidQR(qrObject)) {
                return qrObject;
            } else {
                MessageDialogHelper.showDialog(context.getString(R.string.dialog_title_warning), "La firma ha expirado.", fragmentManager);
            }
        }
        return null;
    }

    /**
     * Age is measured against the phone's clock from IxvoviaTimeUtils. The timestamp is handed to
     * Date(long), so it is read as milliseconds since the epoch.
     */
    private static boolean isValidQR(QRObject qrObject){
        Date timeServer = IxvoviaTimeUtils.getCellphoneTimeDate();
        Date dateQR = new Date(qrObject.getTimestamp());

        long difference = timeServer.getTime() - dateQR.getTime();
        // Integer division drops partial minutes, so only whole minutes count. For example,
        // 359,000 ms gives 359 s and then 5 min, which passes, while 360,000 ms gives 6 min, which
        // fails. A timestamp ahead of the phone's clock gives a negative difference and passes.
        long differenceMinutes = difference / 1000 / 60;
        if(differenceMinutes > 5){
            return false;
        }
        return true;
    }

    private static QRObject getFromJson(String jsonString){
        Gson gson = new Gson();
        try {
            // Any parse exception becomes null, so callers have a single failure value to check.
            return gson.fromJson(jsonString, QRObject.class);
        }catch (Exception exception){
            return null;
        }
    }

    /**
     * Save image to aws
     *
     * @param imageUri image path
     *
     */
    public void saveImageToAws(Uri imageUri) {
        if (imageUri != null) {

            // The key ends with the local file's name, which is also the value recorded in
            // imageArrayList; for example, a file "pictureX.jpg" is stored under the vehicle's
            // images path followed by "pictureX.jpg".
            final String final_name = imageUri.getLastPathSegment();
            String images_path = IxvoviaFileUtils.getImagesPathManifest(vehicle_id);
            String keyWithImagesPath = images_path + final_name;

            Log.i(TAG,"saveImageToAws: "+keyWithImagesPath);

            final String imagePath = imageUri.getPath();
            final File file = new File(imagePath);
            // The progress dialog stays up until the transfer reports COMPLETED or an error; other
            // states leave it open.
            showProgressDialog();
            uploadObserver = transferUtility.upload(
                    getString(R.string.s3_bucket),
                    keyWithImagesPath,
                    file);

            // Attach a listener to the observer to get state update and progress notifications
            uploadObserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only COMPLETED records the image, so uploads that are paused, cancelled or
                    // still running never count toward has_image.
                    if (state == TransferState.COMPLETED) {
                        dismissProgressDialog();
                        has_image = true;
                        imageArrayList.add(final_name);
                        // The counter shows how many uploads have completed, not how many photos
                        // were taken.
                        textViewCount.setText(String.valueOf(imageArrayList.size()));
                        imageViewPictureCheck.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // Shown here only for logging; for example, 512 of 2048 bytes gives 25. When
                    // bytesTotal is 0, 0/0 gives NaN and the int cast turns it into 0.
                    float percentDonef = ((float) bytesCurrent / (float) bytesTotal) * 100;
                    int percentDone = (int) percentDonef;

                    Log.i(TAG, "ID: " + id + " bytesCurrent: " + bytesCurrent
                            + " bytesTotal: " + bytesTotal + " percentDone: %" + percentDone);
                }

                @Override
                public void onError(int id, Exception ex) {
                    if (getApplicationContext() != null) {
                        Toast.makeText(RegisterDataManifestActivity.this, getString(R.string.error_picture_not_saved), Toast.LENGTH_SHORT).show();
                        dismissProgressDialog();
                        // the file could not uploaded, so we need to remove it from the directory
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            });
        } else {
            // Reached when compression produced no file URI.
            Toast.makeText(this, R.string.error_picture_not_saved, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * show can throw once the activity's state has been saved; the exception is logged and the
     * upload goes on without a dialog.
     */
    private void showProgressDialog() {
        try {
            customProgressDialog.show(getSupportFragmentManager(), "progress");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissProgressDialog() {
        try {
            // dismissAllowingStateLoss lets the transfer callback close the dialog even after the
            // activity's state has been saved.
            customProgressDialog.dismissAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like the back button; the superclass still gets the item
            // afterwards.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
