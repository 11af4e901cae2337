/*
 * Runs one checklist inspection for a vehicle: it fetches the organization's checklist index,
 * auto-loads the only checklist or lets the user pick one, and shows its sections in a list
 * through FormListAdapter. The adapter reports row actions back through the listener methods here,
 * which write answers into the Form objects and refresh the list. Photos and signatures are saved
 * under a per-vehicle dated folder, uploaded with TransferUtility, and their file names are
 * recorded on the form once the upload completes. Accept or Reject checks required answers, asks
 * for confirmation, then posts the visible sections and shows any route returned.
 */
package com.ixvovia.mobile.app.warehouse.activities;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.Retrofit.ApiUtils;
import com.ixvovia.mobile.app.warehouse.adapters.FormListAdapter;
import com.ixvovia.mobile.app.warehouse.dialogs.CustomProgressDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.EnterCodeDialogFragment;
import com.ixvovia.mobile.app.warehouse.dialogs.MessageDialogFragment;
import com.ixvovia.mobile.app.warehouse.dialogs.RegisterSignatureDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.YesNoDialogFragment;
import com.ixvovia.mobile.app.warehouse.model.Checklist.ChecklistIndexResponde;
import com.ixvovia.mobile.app.warehouse.model.Checklist.ChecklistResponse;
import com.ixvovia.mobile.app.warehouse.model.Checklist.ChecklistResult;
import com.ixvovia.mobile.app.warehouse.model.Checklist.Checklists;
import com.ixvovia.mobile.app.warehouse.model.Checklist.Form;
import com.ixvovia.mobile.app.warehouse.model.Checklist.Option;
import com.ixvovia.mobile.app.warehouse.model.Checklist.Section;
import com.ixvovia.mobile.app.warehouse.model.Checklist.ValueResponse;
import com.ixvovia.mobile.app.warehouse.utils.CompressHelper;
import com.ixvovia.mobile.app.warehouse.utils.DateUtils;
import com.ixvovia.mobile.app.warehouse.utils.IxvoviaFileUtils;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUtils;
import com.ixvovia.mobile.app.warehouse.utils.UtilS3;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the adapter's listener, so every tap on a row's controls arrives in one of the
 * onFormList callbacks below, which mutate the tapped Form and call notifyDataSetChanged.
 */
public class FormActivity extends AppCompatActivity
        implements FormListAdapter.FormListAdapterListener{

    /**
     * Built once in onCreate from UtilS3 and shared by both upload methods.
     */
    private TransferUtility transferUtility;
    private FormListAdapter formListAdapter;

    /**
     * Stays null until getInfoChecklist succeeds; sendFormToServer fills its sections,
     * criticality, vehicle and approval flag just before posting it.
     */
    private Checklists currentChecklist;
    /**
     * getInfoChecklist enables both buttons once a checklist has been loaded.
     */
    private Button buttonAccept;
    private Button buttonReject;

    /**
     * The same list instance is handed to the adapter, so it is only ever cleared and refilled in
     * place, never reassigned, or the adapter would keep showing the old list.
     */
    private ArrayList<Section> sectionArrayList = new ArrayList<>();
    /**
     * Every section of the loaded checklist, hidden conditional ones included; visibility flags
     * are set on these Section objects and filterSectionList derives the shown list from them.
     */
    private ArrayList<Section> originalSectionArrayList = new ArrayList<>();
    private LinearLayoutManager mLayoutManager;
    private TextView textViewTitle;
    private CustomProgressDialog customProgressDialog;
    private TextView mTextViewName;
    private Toolbar toolbar;
    /**
     * Observer of the most recent upload, or null when none is pending; the lifecycle methods
     * attach and detach uploadListener through it.
     */
    private TransferObserver uploadObserver;
    private TransferListener uploadListener;
    /**
     * Read from the launching intent; it picks the local image folder, the upload key prefix, the
     * value posted with the checklist, and is passed on to VideoActivity.
     */
    private int vehicle_id;
    ListView listView;
    /**
     * Request code for VideoActivity, checked in onActivityResult.
     */
    static final int REQUEST_VIDEO_CAPTURE = 1;
    /**
     * Request code for the camera intent and also for every permission request made here.
     */
    private static int REQUEST_TAKE_PHOTO = 700;
    /**
     * Full-size camera output that onActivityResult compresses into a separate file.
     */
    private String currentPhotoPath;
    /**
     * Form that receives the next camera or video result; it is set right before either activity
     * is launched, because onActivityResult has no other way to know which row asked.
     */
    private Form currentForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);
        // Installs a VM policy built with no detections, so no VM-wide StrictMode checks are
        // active for the rest of the process.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // getInt returns 0 when the extra is absent; the extras bundle itself is expected to be
        // present.
        vehicle_id = getIntent().getExtras().getInt("vehicle_id");
        String name = getIntent().getExtras().getString("name");
        listView = findViewById(R.id.listView);
        listView.setDivider(null);
        customProgressDialog = new CustomProgressDialog();
        toolbar = findViewById(R.id.toolbar);
        mTextViewName = findViewById(R.id.mTextViewName);
        textViewTitle = findViewById(R.id.textViewTitle);
        textViewTitle.setText(name);
        buttonAccept = findViewById(R.id.buttonAccept);
        buttonReject = findViewById(R.id.buttonReject);
        // Both buttons go through the same validation and confirmation; only the is_approving flag
        // differs and it travels on to the posted checklist.
        buttonAccept.setOnClickListener(view -> {
            checkValidations(true);
        });

        buttonReject.setOnClickListener(view -> {
            checkValidations(false);
        });

        // The list is still empty here; the adapter first shows rows after getInfoChecklist fills
        // it.
        formListAdapter = new FormListAdapter(this, 0, sectionArrayList, this);
        listView.setAdapter(formListAdapter);
        transferUtility = new UtilS3(this).getTransferUtility();
        mTextViewName.setText(String.format("%s", PreferenceUtils.getFullName()));
        setIxvoviaActionBar();
        // Starts the loading chain: index request, then chooser or direct load, then the full
        // checklist.
        getinfoChecklistIndex();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // TransferUtility uploads are carried out through this service, so it is started each time
        // the activity comes back to the front.
        startService(new Intent(this, TransferService.class));
        // onPause cleared the upload's listener. It is set again, and a state the upload reached
        // meanwhile is passed on, so a completion while paused still records the file.
        if (uploadObserver != null) {
            uploadObserver.setTransferListener(uploadListener);
            uploadListener.onStateChanged(uploadObserver.getId(), uploadObserver.getState());
        }
    }

    private void setIxvoviaActionBar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title is blanked because textViewTitle, set from the intent and later from the
            // checklist, carries the name instead.
            getSupportActionBar().setTitle("");
        }
    }


    /**
     * Requests the checklist index for the stored organization id, which must parse as an integer
     * or parseInt throws before the call is made.
     */
    private void getinfoChecklistIndex() {
        customProgressDialog.show(getSupportFragmentManager(), "progress");
        int organization_id = Integer.parseInt(PreferenceUtils.getOrganizationId());
        Call<ChecklistResponse> call = ApiUtils.obtenerCliente(this, true).getFormIndex(organization_id, "WH");
        call.enqueue(new Callback<ChecklistResponse>() {
            @Override
            public void onResponse(Call<ChecklistResponse> call, Response<ChecklistResponse> response) {
                customProgressDialog.dismissDialog();
                if (response.isSuccessful()) {
                    // A missing body, a null list or an empty list all count as no checklist: the
                    // user sees a toast and the activity ends with RESULT_OK.
                    if (response.body() != null && response.body().getChecklists() != null && response.body().getChecklists().size() != 0) {
                        showDialogItemsChecklist(response.body());
                    } else {
                        Toast.makeText(FormActivity.this, getString(R.string.no_checklist), Toast.LENGTH_SHORT).show();
                        exitActivity();
                    }
                } else {
                    // On an HTTP error the activity stays open with an empty list and both actions
                    // unusable until a checklist loads.
                    Toast.makeText(FormActivity.this, "Error " + response.code(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ChecklistResponse> call, Throwable t) {
                // Network failures only close the progress dialog and log; no message is shown to
                // the user.
                customProgressDialog.dismissDialog();
                t.printStackTrace();
            }
        });
    }

    /**
     * Walks only the visible sections, so required questions inside hidden conditional sections
     * are not checked. Each type is checked in the field it stores its answer in: boolean needs
     * value_bool, select and select_multiple need value_options, and text, integer, float, date
     * and time need value_text; other types pass even when required. The first unanswered required
     * question shows a message and stops; for example a required boolean left untouched blocks
     * both Accept and Reject.
     */
    private void checkValidations(boolean is_approving) {
        for (Section section : sectionArrayList) {
            if (section.getForms() != null) {
                for (Form form : section.getForms()) {
                    if(form.isRequired()) {
                        if(form.getForm_type().equals("boolean")) {
                            if(form.getValue() == null || form.getValue().getValue_bool() == null) {
                                showMessage(getString(R.string.title_dialog_ixvovia), "Faltan preguntas por responder");
                                return;
                            }
                        } else if (form.getForm_type().equals("select") || form.getForm_type().equals("select_multiple")) {
                            if(form.getValue() == null || form.getValue().getValue_options() == null) {
                                showMessage(getString(R.string.title_dialog_ixvovia), "Faltan preguntas por responder");
                                return;
                            }
                        } else if (form.getForm_type().equals("text") || form.getForm_type().equals("integer") || form.getForm_type().equals("float") ||
                        form.getForm_type().equals("date") || form.getForm_type().equals("time")) {
                            if(form.getValue() == null || form.getValue().getValue_text() == null) {
                                showMessage(getString(R.string.title_dialog_ixvovia), "Faltan preguntas por responder");
                                return;
                            }
                        }
                    }
                }
            }
        }
        // Reached only when every required question of a checked type has an answer.
        askRejectOrAcceptDialog(is_approving);
    }

    /**
     * Builds the confirmation text and button label from the chosen action; only the positive
     * button sends the form, and cancelling leaves everything as it was.
     */
    private void askRejectOrAcceptDialog(final boolean is_approving) {
        String message  ;
        String button_right;
        if(is_approving) {
            message = "¿Está seguro de aprobar el formulario?";
            button_right = "Aprobar";
        } else {
            message = "¿Está seguro de rechazar el formulario?";
            button_right = "Rechazar";
        }
        YesNoDialogFragment newFragment = YesNoDialogFragment.newInstance(getString(R.string.dialog_title),
                message, "Cancelar", button_right, new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        sendFormToServer(is_approving);
                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {

                    }
                });
        newFragment.show(getSupportFragmentManager(), "yesno");
    }

    /**
     * The steps must stay in this order: sections are written first because checkCriticality reads
     * them back from currentChecklist.
     */
    private void sendFormToServer(boolean is_approving) {
        customProgressDialog.show(getSupportFragmentManager(), "progress");
        int organization_id = Integer.parseInt(PreferenceUtils.getOrganizationId());
        // Only the currently visible sections are sent, so answers inside hidden conditional
        // sections are left out of the post.
        currentChecklist.setSections(sectionArrayList);
        // True when any visible boolean question was answered true.
        currentChecklist.setHas_criticality(checkCriticality(currentChecklist));
        currentChecklist.setVehicle_id(vehicle_id);
        currentChecklist.setIs_approving(is_approving);
        ChecklistResult checklistResult = new ChecklistResult(currentChecklist);
        Call<JsonObject> call = ApiUtils.obtenerCliente(this, true).postForm(organization_id, checklistResult);
       call.enqueue(new Callback<JsonObject>() {
           @Override
           public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
               customProgressDialog.dismissDialog();
               if (response.isSuccessful()&& response.body() != null) {
                   JsonObject result = response.body();
                   // When the server returns both platform and route, the user sees the assigned
                   // route and leaves on tapping the dialog; otherwise the activity exits at once.
                   if(!result.get("platform").isJsonNull() && !result.get("route").isJsonNull()) {
                       String message = "La ruta asignada es la " + result.get("route").getAsString() + " en la plataforma " + result.get("platform").getAsString();
                       showFinalMessage(message);
                   } else {
                       exitActivity();
                   }
               } else {
                   // Starts from the status code and replaces it with the server's "message" field
                   // when the error body is JSON containing that key; any parse or read failure
                   // keeps the code-based text.
                   String message = "Error " + response.code();
                   try {
                       message = new JSONObject(response.errorBody().string()).getString("message");
                   } catch (JSONException | IOException e) {
                       e.printStackTrace();
                   }
                   showMessage(getString(R.string.title_dialog_ixvovia), message);
               }
           }

           @Override
           public void onFailure(Call<JsonObject> call, Throwable t) {
               customProgressDialog.dismissDialog();
               t.printStackTrace();
               // The activity stays open with all answers intact, so the user can press Accept or
               // Reject again.
               showMessage(getString(R.string.title_dialog_ixvovia), "Error de conexión");
           }
       });
    }

    /**
     * Shows the route message and finishes with RESULT_OK only after the user taps the dialog's
     * positive button.
     */
    private void showFinalMessage(String message) {
        MessageDialogFragment newFragment = MessageDialogFragment.newInstance(getString(R.string.title_dialog_ixvovia), message,  false, new MessageDialogFragment.MessageDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                exitActivity();
            }
        });
        newFragment.show(getSupportFragmentManager(), "msg");
    }

    /**
     * Scans every section in the checklist and returns true at the first boolean question whose
     * answer is true; unanswered booleans and other types are skipped. Example: one section with a
     * false answer and another with a true answer gives true; all false or unanswered gives false.
     */
    private boolean checkCriticality(Checklists currentChecklist) {
        for (Section section : currentChecklist.getSections()) {
            if (section.getForms() == null) continue;
            for (Form form : section.getForms()){
                if(form.getForm_type().equals("boolean")) {
                    if(form.getValue() != null && form.getValue().getValue_bool()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Signals RESULT_OK to the caller, both after a successful post and when the organization has
     * no checklists.
     */
    public void exitActivity() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Plain informational dialog with no listener, used for validation, server and connection
     * messages.
     */
    private void showMessage(String title, String message) {
        MessageDialogFragment newFragment = MessageDialogFragment.newInstance(title, message,  true, null);
        newFragment.show(getSupportFragmentManager(), "msg");
    }

    /**
     * Loads the full checklist. On success the original list is filled before filterSectionList
     * runs, since the filter reads it; then the visible subset is appended to the adapter's list
     * and the buttons are enabled.
     */
    private void getInfoChecklist(int checklist_id) {
        customProgressDialog.show(getSupportFragmentManager(), "progress");
        int organization_id = Integer.parseInt(PreferenceUtils.getOrganizationId());
        Call<ChecklistIndexResponde> call = ApiUtils.obtenerCliente(this, true).getFormShow(organization_id, checklist_id);
        call.enqueue(new Callback<ChecklistIndexResponde>() {

            @Override
            public void onResponse(Call<ChecklistIndexResponde> call, Response<ChecklistIndexResponde> response) {
                customProgressDialog.dismissDialog();
                if (response.isSuccessful()&& response.body() != null) {
                    currentChecklist = response.body().getChecklist();
                    buttonAccept.setEnabled(true);
                    buttonReject.setEnabled(true);
                    textViewTitle.setText(currentChecklist.name);
                    originalSectionArrayList.addAll(currentChecklist.getSections());
                    sectionArrayList.addAll(filterSectionList());
                    formListAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(FormActivity.this, "Error " + response.code(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ChecklistIndexResponde> call, Throwable t) {
                customProgressDialog.dismissDialog();
                t.printStackTrace();
            }
        });
    }

    /**
     * Called only with a non-empty list: a single checklist is loaded directly, otherwise a
     * non-cancelable dialog of checklist names loads the one tapped, so the user must pick one to
     * continue.
     */
    private void showDialogItemsChecklist(ChecklistResponse checklistResponse) {
        if(checklistResponse.getChecklists().size() == 1) {
            getInfoChecklist(checklistResponse.getChecklists().get(0).id);
        } else {
            String[] items = new String[checklistResponse.getChecklists().size()];

            for (int i = 0; i < checklistResponse.getChecklists().size(); i++) {
                items[i] = checklistResponse.getChecklists().get(i).name;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setItems(items, (dialogInterface, i) -> {
                getInfoChecklist(checklistResponse.getChecklists().get(i).id);
            });
            builder.show();
        }
    }

    /**
     * Non-conditional sections always pass; conditional ones pass only while their visible flag is
     * set. Example: A normal, B conditional hidden, C conditional visible gives [A, C], in the
     * original order. Returns a new list; the local name shadows the field.
     */
    private ArrayList<Section> filterSectionList() {
        ArrayList<Section> sectionArrayList = new ArrayList<>();
        for(Section section : originalSectionArrayList) {
            if(!section.isIs_conditional()) {
                sectionArrayList.add(section);
            } else if(section.getIs_visible()) {
                sectionArrayList.add(section);
            }
        }
        return sectionArrayList;
    }

    /**
     * If either camera or storage permission is missing, both are requested and the camera is not
     * opened, so the user taps again after granting. Otherwise the full-size photo is written to a
     * new temp file through a FileProvider URI, and the form and path are remembered for
     * onActivityResult.
     */
    public void takeImage(Form form) {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_TAKE_PHOTO);
        } else {
            //Creo un Intent que se encarguen de llamar a la camara del dispositivo  y tomar la foto
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Asegurarse de que haya una camara disponible
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go

                File photoFile = null;
                try {
                    // With final_name false the file gets a unique generated name and already
                    // exists, empty, on disk.
                    photoFile = createTemporaryFile("tmp", ".jpg", false);
                    currentPhotoPath = photoFile.getAbsolutePath();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    return;
                }
                // Continue only if the File was successfully created
                if (photoFile == null) {
                    return;
                }
                // Set only once the output file exists, so an aborted attempt leaves the previous
                // target form untouched.
                currentForm = form;
                // The authority string must match a FileProvider declared in the app manifest, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.ixvovia.mobile.app.warehouse_prod.provider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                takePictureIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Places files in the images folder for this vehicle and today's yyyyMMdd date, creating it
     * when needed. With final_name the name is part plus a formatted timestamp plus ext and
     * nothing is created yet; without it createTempFile creates a unique empty file. Without
     * storage permission it asks for it and returns null.
     */
    public File createTemporaryFile(String part, String ext, boolean final_name) throws IOException {
        File tempDir;
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            String date = DateUtils.formatDateyyyyMMdd(Calendar.getInstance().getTime());
            tempDir = IxvoviaFileUtils.getLocalImagesDirForChecklists(vehicle_id, date);
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            if (final_name) {
                return new File(tempDir, part + DateUtils.getFormatedDateForImages(this) + ext);
            } else {
                return File.createTempFile(part, ext, tempDir);
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_TAKE_PHOTO);
            return null;
        }
    }


    /**
     * Opens at the current time in 12-hour mode; the chosen time is formatted with an AM/PM marker
     * and stored as the form's value, replacing any earlier answer.
     */
    private void openTimePicker(final Form form) {

        final Calendar mcurrentDate = Calendar.getInstance();
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                mcurrentDate.set(Calendar.HOUR_OF_DAY, selectedHour);
                mcurrentDate.set(Calendar.MINUTE, selectedMinute);
                String time = DateUtils.formatTimeWithMarker(mcurrentDate.getTime().getTime());
                form.setValue(new ValueResponse(time));
                formListAdapter.notifyDataSetChanged();
            }
        }, mcurrentDate.get(Calendar.HOUR_OF_DAY), mcurrentDate.get(Calendar.MINUTE), false);
        mTimePicker.setTitle("Seleccione Hora");
        mTimePicker.show();
    }


    /**
     * Opens at today's date in spinner-only mode; Calendar and DatePicker both use zero-based
     * months, so the picked month passes through without adjustment before being formatted as
     * yyyyMMdd and stored.
     */
    private void openDatePicker(final Form form) {
        final Calendar mcurrentDate = Calendar.getInstance();
        int mYear = mcurrentDate.get(Calendar.YEAR);
        int mMonth = mcurrentDate.get(Calendar.MONTH);
        int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);


        DatePickerDialog mDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datepicker, int selectedYear, int selectedMonth, int selectedDay) {
                mcurrentDate.set(selectedYear, selectedMonth, selectedDay);
                String date = DateUtils.formatDateyyyyMMdd(mcurrentDate.getTime());
                form.setValue(new ValueResponse(date));
                formListAdapter.notifyDataSetChanged();
            }
        }, mYear, mMonth, mDay);
        mDatePicker.getDatePicker().setSpinnersShown(true);
        mDatePicker.getDatePicker().setCalendarViewShown(false);
        mDatePicker.setTitle("Seleccione Fecha");
        mDatePicker.show();
    }

    /**
     * Results with any code other than RESULT_OK, including a cancelled camera, change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            try {

                // Final-named target for the compressed copy, in the same dated folder as the raw
                // photo.
                File tmpFile = createTemporaryFile("picture", ".jpg", true);

                boolean fixOrientation = true;
                // JPEG quality 70 with orientation correction applied while compressing.
                int compressQuality = 70;
                //Llamo al metodo que comprime la image seleccionada
                File compressedFile = CompressHelper.compressImage(compressQuality, currentPhotoPath, tmpFile.getAbsolutePath(), fixOrientation, getApplicationContext());
                Uri fileUri = Uri.fromFile(compressedFile);
                if (fileUri != null) {
                    saveImageToAws(fileUri, currentForm);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
                MessageDialogFragment newFragment = MessageDialogFragment.newInstance(getString(R.string.title_dialog_ixvovia), ex.getLocalizedMessage(), true, null);
                newFragment.show(getSupportFragmentManager(), "message");
            }
        } else if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == RESULT_OK) {
            // VideoActivity returns the stored video under the "video" extra, which is set on the
            // form remembered in openVideoActivity.
            String video = data.getExtras().getString("video");
            currentForm.setVideo(video);
            formListAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The upload key is the vehicle's checklist image path plus the local file name, and only that
     * file name is stored on the form. The parameter shadows the field, so the listener keeps the
     * form of this upload even if currentForm changes before it completes.
     */
    public void saveImageToAws(Uri fileUri, Form currentForm) {

        //obtengo el nombre final de la imagen
        final String FINAL_FILE_NAME = fileUri.getLastPathSegment();

        //URL donde se guardara la imagen en mi bucket
        String url = IxvoviaFileUtils.getChecklistsImagesPath(vehicle_id) + FINAL_FILE_NAME;

        Log.i("TAG", "saveImageToAws: " + url);

        String nuevo_uri = fileUri.getPath();
        //Crea un nuevo fichero con la ruta de la imagen
        File file = new File(nuevo_uri);

        showProgressDialog();
        // Only the latest upload's observer is kept, so onPause, onResume and onDestroy handle the
        // listener of that upload alone. It is dropped once the upload completes.
        uploadObserver =
                transferUtility.upload(
                        getString(R.string.s3_bucket),
                        url,
                        file);


        // Set a listener on the upload to listen for state changes.
        uploadObserver.setTransferListener(uploadListener = new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED is acted on; the file name is appended to the form's images,
                // creating the list on the first image, so repeated photos accumulate.
                if (state == TransferState.COMPLETED) {
                    dismissProgressDialog();
                    uploadObserver = null;
                    if (currentForm.getImages() == null){
                        ArrayList<String> arrayList = new ArrayList<>();
                        arrayList.add(FINAL_FILE_NAME);
                        currentForm.setImages(arrayList);
                    } else {
                        currentForm.getImages().add(FINAL_FILE_NAME);
                    }
                    formListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Only logged; for example 512 of 2048 bytes logs 25.
                int percentDone = (int) ((((float) bytesCurrent / (float) bytesTotal) * 100.0f));
                Log.i("TAG", "ID: " + id + " bytesCurrent: " + bytesCurrent
                        + " bytesTotal: " + bytesTotal + " percentDone: " + "%" + percentDone);
            }

            @Override
            public void onError(int id, Exception ex) {
                // Handle errors
                if (getApplicationContext() != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_picture_not_saved), Toast.LENGTH_SHORT).show();
                    dismissProgressDialog();
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Finishing here sets no result, so the caller receives the default RESULT_CANCELED,
        // unlike exitActivity.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // With the listener cleared, an upload that completes while the activity is paused adds
        // its file name to the form only when onResume sets the listener again.
        if (uploadObserver != null) {
            uploadObserver.cleanTransferListener();
        }
        super.onPause();
    }


    /**
     * Opens a text dialog prefilled with the form's current observation; confirming replaces it
     * and refreshes the row.
     */
    @Override
    public void onFormListSelectedObservation(Form form) {
        EnterCodeDialogFragment newFragment = EnterCodeDialogFragment.newInstance("Ingrese Observación",
                null, form.getObservation(), null, new EnterCodeDialogFragment.EnterCodeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(String code) {
                        form.setObservation(code);
                        formListAdapter.notifyDataSetChanged();
                    }
                });
        newFragment.show(getSupportFragmentManager(), "enter");
    }

    /**
     * Date and time questions open pickers; every other type opens a text dialog prefilled with
     * the current text answer and given the form type, and confirming replaces the whole value.
     */
    @Override
    public void onFormListSelectedEnterText(Form form) {

        if(form.getForm_type() != null && form.getForm_type().equals("date")) {
            openDatePicker(form);
        } else if(form.getForm_type() != null && form.getForm_type().equals("time")) {
            openTimePicker(form);
        } else {
            String prev_value = null;
            if(form.getValue() != null && form.getValue().getValue_text() != null) {
                prev_value = form.getValue().getValue_text();
            }
            EnterCodeDialogFragment newFragment = EnterCodeDialogFragment.newInstance(form.getDescription(),
                    null, prev_value, form.getForm_type(), new EnterCodeDialogFragment.EnterCodeDialogListener() {
                        @Override
                        public void onDialogPositiveClick(String code) {
                            form.setValue(new ValueResponse(code));
                            formListAdapter.notifyDataSetChanged();
                        }
                    });
            newFragment.show(getSupportFragmentManager(), "enter");
        }
    }

    @Override
    public void onFormListSelectedBool(Form form, int pos, boolean checked) {
        // Replaces any previous value with a new one holding only the checked state.
        form.setValue(new ValueResponse(checked));
        formListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFormListSelectedImageButton(Form form, int pos) {
        takeImage(form);
    }

    @Override
    public void onFormListSelectedSimple(final Form form, int pos) {
        // Labels come from each option's value in order, so a tapped index maps straight back to
        // the same Option object.
        String[] items = new String[form.getOptions().size()];

        for (int i = 0; i < form.getOptions().size(); i++) {
            items[i] = form.getOptions().get(i).getValue();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setItems(items, (dialogInterface, i) -> {
            ArrayList<Option> options = new ArrayList<>();
            // Stores the very Option instance from getOptions, because checkForConditionalEvents
            // matches the answer by reference.
            options.add(form.getOptions().get(i));
            form.setValue(new ValueResponse(options));
            // Visibility is recomputed before the shown list is rebuilt in place, so sections
            // toggled by this answer appear or vanish at once.
            checkForConditionalEvents();
            sectionArrayList.clear();
            sectionArrayList.addAll(filterSectionList());
            formListAdapter.notifyDataSetChanged();
        });
        builder.show();
    }

    /**
     * First hides every section and collects the conditional_section codes of the chosen option of
     * each answered conditional select question, matching the option by reference. Only then, if
     * any codes were found, it hides all sections again and shows the conditional ones whose code
     * was collected. Example: choosing an option whose conditional_section is B reveals
     * conditional section B and hides every other conditional section; when nothing is collected
     * all stay hidden, while non-conditional sections still show because filterSectionList ignores
     * their flag.
     */
    private void checkForConditionalEvents() {
        ArrayList<String> conditional_section_code_array = new ArrayList<>();
        for(Section section : originalSectionArrayList) {
            section.setIs_visible(false);
            if(section.getForms() != null) {
                for (Form form : section.getForms()) {
                    if (form.getForm_type().equals("select") && form.isConditional_question() &&
                            form.getValue() != null && form.getOptions()!= null && form.getOptions().size() > 0) {
                        for(Option option : form.getOptions()) {
                            if(option == form.getValue().getValue_options().get(0) && option.isConditional() && option.getConditional_section() != null) {
                                conditional_section_code_array.add(option.getConditional_section());
                            }
                        }
                    }
                }
            }
        }
        if(conditional_section_code_array.size() > 0) {
            for (Section section : originalSectionArrayList) {
                section.setIs_visible(false);
                if(section.isIs_conditional()) {
                    section.setIs_visible(getShouldSetVisible(section.getCode(), conditional_section_code_array));
                }
            }
        }
    }

    /**
     * Linear membership test on the collected codes; a section with a null code never matches.
     */
    private boolean getShouldSetVisible(String section_code, ArrayList<String> conditional_section_code_array) {

        for(String conditional_section_code : conditional_section_code_array) {
            if (conditional_section_code.equals(section_code) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks every section with the given code visible, so sections sharing a code all appear;
     * sections without a code are skipped.
     */
    private void setVisibleSection(String section_code) {
        for(Section section : originalSectionArrayList) {
            if (section.getCode() != null && section.getCode().equals(section_code)) {
                section.setIs_visible(true);
            }
        }
    }

    @Override
    public void onFormListSelectedMultiple(final Form form, int pos) {
        // Labels and pre-checked flags are built in option order; an option counts as chosen when
        // its value string equals that of an option in the current answer.
        String[] items = new String[form.getOptions().size()];
        boolean[] checked = new boolean[form.getOptions().size()];
        for (int i = 0; i < form.getOptions().size(); i++) {
            items[i] = form.getOptions().get(i).getValue();
            if(form.getValue() != null && form.getValue().getValue_options() != null ) {
                for (Option option : form.getValue().getValue_options()) {
                    if(form.getOptions().get(i).getValue().equals(option.getValue())) {
                        checked[i] = true;
                        break;
                    }
                }
            } else {
                checked[i] = false;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setTitle(form.getDescription());


        // The dialog writes each toggle into the checked array itself, so the positive button
        // reads the final choices from it; this listener only logs.
        builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                Log.i("TAG", "onClick: " + which + " " + isChecked);
            }
        });

        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("TAG", "onClick: " + checked);
                ArrayList<Option> options = new ArrayList<>();
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) {
                        options.add(form.getOptions().get(i));
                    }
                }
                // With nothing ticked the previous answer is kept, so this dialog cannot clear an
                // answer; cancelling discards the toggles because the array is local.
                if (options.size() > 0) {
                    form.setValue(new ValueResponse(options));
                    formListAdapter.notifyDataSetChanged();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void OnFormListSelectedVideoButton(Form form, int pos) {
        openVideoActivity(form);
    }

    /**
     * Remembers the form before launching, since the video name comes back later through
     * onActivityResult.
     */
    private void openVideoActivity(Form form) {
        currentForm = form;
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("vehicle_id", vehicle_id);
        startActivityForResult(intent, REQUEST_VIDEO_CAPTURE);
    }

    @Override
    public void onFormListSelectedSignatureButton(Form form, int pos) {
        // Uses the same permission gate as the camera, including the request code, and shows the
        // signature pad only when both permissions are held.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_TAKE_PHOTO);
        } else {
            RegisterSignatureDialog dialogFragment = RegisterSignatureDialog.newInstance(new RegisterSignatureDialog.OnRegisterSignatureListener() {
                @Override
                public void onSignatureFinished(Bitmap bitmap) {
                    // The signature bitmap is written to disk first; only a successfully saved
                    // file is uploaded.
                    File final_file = saveSignature(bitmap);
                    if (final_file != null) {
                        saveSignatureImageToAws(Uri.fromFile(final_file), form);
                    } else {
                        Toast.makeText(FormActivity.this, "Ocurrio un error al guardar la firma.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            dialogFragment.show(getSupportFragmentManager(), "");
        }
    }

    /**
     * Same dated folder as photos, named "signature" plus a formatted timestamp; the file itself
     * is created only when written.
     */
    public File createSignatureFile(String part, String ext) throws IOException {
        File tempDir;
        String date = DateUtils.formatDateyyyyMMdd(Calendar.getInstance().getTime());
        tempDir = IxvoviaFileUtils.getLocalImagesDirForChecklists(vehicle_id, date);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        String final_file_name = part + DateUtils.getFormatedDateForImages(this) + ext;
        return new File(tempDir, final_file_name);
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 and returns the file, or null after any exception.
     */
    public File saveSignature(Bitmap bitmap) {
        File final_file;
        try {
            final_file = createSignatureFile("signature", ".jpg");
            FileOutputStream stream = new FileOutputStream(final_file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.close();
            return final_file;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Same upload flow as photos, but completion replaces the form's signature name instead of
     * appending to a list, so a new signature supersedes the old one.
     */
    public void saveSignatureImageToAws(Uri fileUri, Form currentForm) {

        //obtengo el nombre final de la imagen
        final String FINAL_FILE_NAME = fileUri.getLastPathSegment();

        //URL donde se guardara la imagen en mi bucket
        String url = IxvoviaFileUtils.getChecklistsImagesPath(vehicle_id) + FINAL_FILE_NAME;

        Log.i("TAG", "saveImageToAws: " + url);

        String nuevo_uri = fileUri.getPath();
        //Crea un nuevo fichero con la ruta de la imagen
        File file = new File(nuevo_uri);

        showProgressDialog();
        uploadObserver =
                transferUtility.upload(
                        getString(R.string.s3_bucket),
                        url,
                        file);


        // Set a listener on the upload to listen for state changes.
        uploadObserver.setTransferListener(uploadListener = new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.COMPLETED) {
                    dismissProgressDialog();
                    uploadObserver = null;
                    currentForm.setSignature(FINAL_FILE_NAME);
                    formListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                int percentDone = (int) ((((float) bytesCurrent / (float) bytesTotal) * 100.0f));
                Log.i("TAG", "ID: " + id + " bytesCurrent: " + bytesCurrent
                        + " bytesTotal: " + bytesTotal + " percentDone: " + "%" + percentDone);
            }

            @Override
            public void onError(int id, Exception ex) {
                // Handle errors
                if (getApplicationContext() != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_picture_not_saved), Toast.LENGTH_SHORT).show();
                    dismissProgressDialog();
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        });
    }

    /**
     * Wrapped because showing a fragment can throw when the fragment manager's state is already
     * saved; the failure is only logged.
     */
    private void showProgressDialog() {
        try {
            customProgressDialog.show(getSupportFragmentManager(), "progress");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void dismissProgressDialog() {
        try {
            // Allowing state loss lets an upload callback close the dialog even after the activity
            // state has been saved.
            customProgressDialog.dismissAllowingStateLoss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the pending upload's listener so its callbacks no longer reach this activity
        // once it is destroyed.
        if (uploadObserver != null) {
            uploadObserver.cleanTransferListener();
        }
        super.onDestroy();
    }

}
