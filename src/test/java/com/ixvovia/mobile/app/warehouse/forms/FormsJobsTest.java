/*
 * Drives the checklist screen end to end against the running server. A user logs in, taps the
 * menu's checklist button, finds a vehicle in the searcher dialog and answers the FormActivity
 * list row by row. The test then reads the stored checklist_results entry and the uploaded files
 * in the S3 folder. Row actions go through the list adapter's own getView. The camera and recorder
 * are faked with resolve entries and with files written to the intent's output path. Dialogs are
 * found by fragment tag: enter, msg, yesno, choose and vehicle. pickVehicle, press and dialogText
 * are shared with another test class.
 */
package com.ixvovia.mobile.app.warehouse.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixvovia.mobile.app.warehouse.JobTestSupport;
import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.activities.FormActivity;
import com.ixvovia.mobile.app.warehouse.activities.VideoActivity;
import com.ixvovia.mobile.app.warehouse.adapters.FormListAdapter;
import com.ixvovia.mobile.app.warehouse.dialogs.RegisterSignatureDialog;
import com.ixvovia.mobile.app.warehouse.Fragments.LoginFragment;
import com.ixvovia.mobile.app.warehouse.Fragments.OptionsMenuFragment;
import com.ixvovia.mobile.app.warehouse.model.Checklist.Form;
import com.ixvovia.mobile.app.warehouse.model.Checklist.Section;
import com.ixvovia.mobile.app.warehouse.utils.IxvoviaFileUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import backend.BackendServer;

/** Issue 8, job 1: a vehicle checklist answered and approved or rejected from the menu's checklist button. */
public class FormsJobsTest extends JobTestSupport {

    /**
     * Captured when the test instance is created, before any test changes the zone, so restoreZone
     * can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Set by openChecklist. The first test uses it to pause, stop and restart the screen around
     * its uploads.
     */
    private ActivityController<FormActivity> screen;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void checklistIsAnsweredWithPhotoSignatureAndVideoAndApproved() throws Exception {
        // The device clock reads 15:xx, so a picker opened at the 12-hour field would show 3:xx.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The hours to add to UTC to reach 15, kept in 0..23. At 22 UTC: (15-22)%24 is -7, plus 24
        // is 17, and 17%24 is 17.
        int offset = ((15 - utcHour) % 24 + 24) % 24;
        // Offsets above 12 become negative, so the zone stays within GMT-11..GMT+12. For example,
        // 17 becomes GMT-7, and 22 UTC minus 7 reads 15. %+d always prints a sign, as in GMT+5.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
        // Granted up front so the picture and video buttons go straight to their intents.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers a resolving activity for each capture action, so the package manager finds a
        // target for these intents.
        cameraApp(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraApp(MediaStore.ACTION_VIDEO_CAPTURE);

        FormActivity form = openChecklist("operador@acme.test", "ABCD12");
        assertEquals("Checklist Camion", form.<TextView>findViewById(R.id.textViewTitle).getText().toString());
        assertTrue(form.findViewById(R.id.buttonAccept).isEnabled());
        // -1 means no row shows Neumaticos yet. It appears only after the tyre-state answer below.
        assertEquals(-1, position(form, "Neumaticos"));

        tap(form, "Luces funcionando", R.id.load_check);
        tap(form, "Luces funcionando", R.id.pictureButton);
        IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Writes a real 64x48 JPEG to the path the app chose, so the uploaded copy can be decoded
        // at the end.
        try (OutputStream out = new FileOutputStream(output(camera.intent))) {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        // A null data intent, since the image was already written to the output file.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The user leaves the app while the photo uploads and comes back.
        screen.pause().stop();
        // The screen is restarted before the upload is awaited, so the wait also checks that the
        // answer outlives the pause.
        screen.restart().resume();
        // getImages becomes non-null once the upload's reply has been applied to that row's Form.
        waitUntil("photo upload", () -> form("Luces funcionando", form).getImages() != null);

        tap(form, "Estado neumaticos", R.id.layoutSelector);
        // Picks the option at index 1, which the stored result later shows as Malo.
        pickItem(1);
        assertTrue(position(form, "Neumaticos") > 0);
        tap(form, "Documentos a bordo", R.id.layout_multiple);
        pickItem(0);
        // Options 0 and 2 are checked before the positive button confirms, giving the two
        // value_options asserted at the end.
        pickItem(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        enterText(form, "Comentarios", "Sin novedad");
        enterText(form, "Kilometraje", "120500");
        tap(form, "Combustible (litros)", R.id.editTextDescription);
        // The numeric dialog uses the same enter tag as the text dialog. Its field must accept
        // decimals, checked through the class mask and the decimal flag.
        EditText number = waitForFragment(form, "enter").requireView().findViewById(R.id.editText);
        assertEquals(InputType.TYPE_CLASS_NUMBER, number.getInputType() & InputType.TYPE_MASK_CLASS);
        assertTrue((number.getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0);
        typeAndAccept(form, "45.5");

        tap(form, "Fecha revision tecnica", R.id.editTextDescription);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month is zero-based, so 2 is March, and the stored text is 2026-03-15.
        date.updateDate(2026, 2, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(form, "Hora de llegada", R.id.editTextDescription);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        int hour = shadowOf(time).getHourOfDay();
        // The zone was chosen so local time reads 15:xx. 16 is also accepted because the hour may
        // roll over between setting the zone and opening the picker.
        assertTrue("picker opened at " + hour, hour == 15 || hour == 16);
        // 15:30 is stored as text starting with 3:30, as asserted at the end.
        time.updateTime(15, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        tap(form, "Conductor conforme", R.id.signatureButton);
        RegisterSignatureDialog signature = fragment(form, RegisterSignatureDialog.class);
        View pad = signature.requireView().findViewById(R.id.dv);
        // DOWN, MOVE and UP are 0, 2 and 1, so x runs 10, 50, 30 along y 30. This draws a short
        // stroke for the pad to save.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10 + action * 20, 30, 0));
        }
        signature.requireView().findViewById(R.id.buttonAccept).performClick();
        // This time the upload ends while the user is away.
        screen.pause().stop();
        // Lets the upload's reply arrive while the screen is stopped, before it is restarted.
        settle();
        screen.restart().resume();
        waitUntil("signature upload", () -> form("Conductor conforme", form).getSignature() != null);

        tap(form, "Carga asegurada", R.id.videoButton);
        IntentForResult videoScreen = shadowOf(form).getNextStartedActivityForResult();
        // Robolectric does not start VideoActivity, so it is built from the captured intent. It
        // then starts the recorder for a result itself.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, videoScreen.intent).setup().get();
        IntentForResult recorder = shadowOf(video).getNextStartedActivityForResult();
        try (OutputStream out = new FileOutputStream(output(recorder.intent))) {
            // 2048 zero bytes. The same length is expected for the uploaded file.
            out.write(new byte[2048]);
        }
        shadowOf(video).receiveResult(recorder.intent, Activity.RESULT_OK, null);
        // The video screen finishes once its upload is done. Its result code and intent are then
        // handed to the form, as Android would deliver them.
        waitUntil("video upload", video::isFinishing);
        shadowOf(form).receiveResult(videoScreen.intent, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());

        click(form, R.id.buttonAccept);
        // The first accept is refused; the two questions answered next are what lets the second
        // accept through.
        assertEquals("Faltan preguntas por responder", dialogText(form, "msg"));
        press(form, "msg", R.id.buttonAccept);
        enterText(form, "Detalle neumaticos", "Rueda trasera gastada");
        // load_reject answers this yes/no row with false, stored as value_bool false.
        tap(form, "Requiere cambio", R.id.load_reject);
        click(form, R.id.buttonAccept);
        assertEquals("¿Está seguro de aprobar el formulario?", dialogText(form, "yesno"));
        press(form, "yesno", R.id.buttonPositive);
        waitUntil("route message", () -> form.getSupportFragmentManager().findFragmentByTag("msg") != null);
        // The route and platform text comes from the server's reply, and the screen shows it
        // before closing.
        assertEquals("La ruta asignada es la R101 en la plataforma Anden 1", dialogText(form, "msg"));
        press(form, "msg", R.id.buttonAccept);
        assertTrue(form.isFinishing());

        // Read straight from the server's store. The store is reset before each test, so a size of
        // one means exactly one submission.
        JsonArray results = BackendServer.start(8089).store().data().getAsJsonArray("checklist_results");
        assertEquals(1, results.size());
        JsonObject sent = results.get(0).getAsJsonObject();
        assertTrue(sent.get("is_approving").getAsBoolean());
        assertTrue(sent.get("has_criticality").getAsBoolean());
        assertEquals(1, sent.get("vehicle_id").getAsInt());
        assertEquals(601, sent.get("checklist_id").getAsInt());
        assertEquals(2, sent.getAsJsonArray("body").size());
        assertEquals("Malo", sent("Estado neumaticos", sent).getAsJsonObject("value").getAsJsonArray("value_options").get(0).getAsJsonObject().get("value").getAsString());
        assertEquals(2, sent("Documentos a bordo", sent).getAsJsonObject("value").getAsJsonArray("value_options").size());
        assertEquals("120500", text(sent("Kilometraje", sent)));
        assertEquals("45.5", text(sent("Combustible (litros)", sent)));
        assertEquals("2026-03-15", text(sent("Fecha revision tecnica", sent)));
        assertTrue(text(sent("Hora de llegada", sent)).startsWith("3:30"));
        assertFalse(sent("Requiere cambio", sent).getAsJsonObject("value").get("value_bool").getAsBoolean());
        // Uploads are looked up by their stored file name in the bucket folder joined with the
        // path getChecklistsImagesPath builds for 1.
        File folder = new File(S3_DIR, app.getString(R.string.s3_bucket) + "/" + IxvoviaFileUtils.getChecklistsImagesPath(1));
        String photo = sent("Luces funcionando", sent).getAsJsonArray("images").get(0).getAsString();
        assertTrue(photo.startsWith("picture_"));
        // ImageIO.read returns null for data it cannot decode, so a non-null image proves the JPEG
        // arrived intact.
        assertNotNull(ImageIO.read(new File(folder, photo)));
        assertTrue(new File(folder, sent("Conductor conforme", sent).get("signature").getAsString()).length() > 0);
        assertEquals(2048, new File(folder, sent("Carga asegurada", sent).get("video").getAsString()).length());
    }

    @Test
    public void severalChecklistsOfferAChoiceRejectionClosesAndNoneSaysSo() {
        FormActivity form = openChecklist("norte@beta.test", "BETA01");
        // This user's vehicle has two checklists, so a list dialog opens instead of the screen
        // loading a checklist.
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, choice.getListView().getAdapter().getCount());
        assertEquals("Checklist Salida", choice.getListView().getAdapter().getItem(1));
        pickItem(0);
        // The reject button becomes enabled only once the chosen checklist has loaded.
        waitUntil("checklist", () -> form.findViewById(R.id.buttonReject).isEnabled());
        assertEquals("Checklist Entrada", form.<TextView>findViewById(R.id.textViewTitle).getText().toString());
        tap(form, "Sellos intactos", R.id.load_reject);
        click(form, R.id.buttonReject);
        assertEquals("¿Está seguro de rechazar el formulario?", dialogText(form, "yesno"));
        press(form, "yesno", R.id.buttonPositive);
        waitUntil("screen to close", form::isFinishing);
        JsonObject sent = BackendServer.start(8089).store().data().getAsJsonArray("checklist_results").get(0).getAsJsonObject();
        assertFalse(sent.get("is_approving").getAsBoolean());
        assertEquals(603, sent.get("checklist_id").getAsInt());
        assertEquals(5, sent.get("vehicle_id").getAsInt());
        assertEquals(2, sent.getAsJsonArray("body").size());

        FormActivity none = openChecklist("gamma@gamma.test", "GAMA01");
        // With no checklist for the vehicle, the screen shows the no_checklist toast and finishes
        // without a form.
        waitForToast(app.getString(R.string.no_checklist));
        assertTrue(none.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in, taps the checklist button, finds the vehicle and opens the checklist screen. */
    private FormActivity openChecklist(String email, String vehicleCode) {
        OptionsMenuFragment menu = loginAs(email);
        click(menu, R.id.buttonForm);
        pickVehicle(menu, vehicleCode);
        screen = open(menu, FormActivity.class);
        FormActivity form = screen.get();
        // Stops at whichever happens first: the checklist loaded (accept enabled), a choice dialog
        // when there are several checklists, or the screen finishing when there are none.
        waitUntil("checklist to load", () -> form.findViewById(R.id.buttonAccept).isEnabled()
                || ShadowDialog.getLatestDialog() instanceof AlertDialog || form.isFinishing());
        return form;
    }

    /** Logs in; a user of several schemas picks the first in the schema chooser. */
    private OptionsMenuFragment loginAs(String email) {
        // Only emails ending in beta.test get the schema chooser; all others use the shared login.
        if (!email.endsWith("beta.test")) return login(email, "clave123").get();
        LoginFragment login = Robolectric.buildActivity(LoginFragment.class).setup().get();
        type(login, R.id.edit_username, email);
        type(login, R.id.edit_password, "clave123");
        click(login, R.id.logInButton);
        View chooser = waitForFragment(login, "choose").requireView();
        // Selects the spinner entry at index 1 before accepting.
        chooser.<Spinner>findViewById(R.id.spinnerSchema).setSelection(1);
        chooser.findViewById(R.id.buttonAccept).performClick();
        return Robolectric.buildActivity(OptionsMenuFragment.class, waitForStarted(login, OptionsMenuFragment.class)).setup().get();
    }

    /** Types the code in the vehicle searcher the menu opened, searches and taps the first match. */
    static void pickVehicle(FragmentActivity menu, String code) {
        DialogFragment searcher = waitForFragment(menu, "vehicle");
        searcher.requireView().<EditText>findViewById(R.id.editTextCode).setText(code);
        searcher.requireView().findViewById(R.id.buttonSearch).performClick();
        RecyclerView list = searcher.requireView().findViewById(R.id.mRecyclerView);
        // Waits both for the adapter's count and for laid-out children, because getChildAt needs a
        // bound row view.
        waitUntil("vehicle " + code, () -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        // The click is performed on the R.id.view inside the first row, not on the row itself.
        list.getChildAt(0).findViewById(R.id.view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void cameraApp(String action) {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        // Only a resolve entry is added. The test answers the capture intent itself, so this
        // activity is never started.
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
    }

    /** The file behind the camera intent's EXTRA_OUTPUT: the FileProvider path "ixvovia_pictures" is Pictures/.ixvovia. */
    private static File output(Intent capture) {
        Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The authority names the _prod provider, so this test expects that build variant.
        assertEquals("com.ixvovia.mobile.app.warehouse_prod.provider", uri.getAuthority());
        // Maps the content URI back to a file by taking the path after /ixvovia_pictures/ and
        // placing it under Pictures/.ixvovia. For example, /ixvovia_pictures/a.jpg becomes
        // Pictures/.ixvovia/a.jpg.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                ".ixvovia/" + uri.getPath().substring("/ixvovia_pictures/".length()));
    }

    private static FormListAdapter adapter(FormActivity activity) {
        return (FormListAdapter) activity.<ListView>findViewById(R.id.listView).getAdapter();
    }

    /** Position of the row showing that section title or form description, or -1. */
    private static int position(FormActivity activity, String text) {
        FormListAdapter adapter = adapter(activity);
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItemChecklist(i);
            // Every row is either a Form or a Section; any other type throws ClassCastException.
            // The first match wins, so a duplicated text returns the earliest row.
            if (text.equals(item instanceof Form ? ((Form) item).getDescription() : ((Section) item).getTitle())) return i;
        }
        return -1;
    }

    private static Form form(String description, FormActivity activity) {
        // -1 is passed on unchecked, so an unknown description fails inside the adapter.
        return (Form) adapter(activity).getItemChecklist(position(activity, description));
    }

    /** Taps a view of the row of that form, as the list draws it. */
    private static void tap(FormActivity activity, String description, int id) {
        // A new row view is built with no convertView. The tap therefore goes through the
        // listeners getView sets, whatever the ListView has laid out.
        adapter(activity).getView(position(activity, description), null, activity.findViewById(R.id.listView)).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickItem(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enterText(FormActivity activity, String description, String text) {
        tap(activity, description, R.id.editTextDescription);
        typeAndAccept(activity, text);
    }

    private static void typeAndAccept(FormActivity activity, String text) {
        View dialog = waitForFragment(activity, "enter").requireView();
        dialog.<EditText>findViewById(R.id.editText).setText(text);
        dialog.findViewById(R.id.mButtonAccept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of the dialog with that tag. */
    static void press(FragmentActivity activity, String tag, int id) {
        // Waits for the tagged dialog first, so a press right after a network reply does not run
        // before the dialog appears.
        waitForFragment(activity, tag).requireView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogText(FragmentActivity activity, String tag) {
        return waitForFragment(activity, tag).requireView().<TextView>findViewById(R.id.textViewMessage).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The first fragment of that class wins.
            if (type.isInstance(f)) return (T) f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The sent form with that description. */
    private static JsonObject sent(String description, JsonObject result) {
        // Searches every section's forms in order and throws when none matches, so a missing
        // answer reads as not sent.
        for (JsonElement section : result.getAsJsonArray("body")) {
            for (JsonElement f : section.getAsJsonObject().getAsJsonArray("forms")) {
                if (f.getAsJsonObject().get("description").getAsString().equals(description)) return f.getAsJsonObject();
            }
        }
        throw new AssertionError("not sent: " + description);
    }

    private static String text(JsonObject form) {
        return form.getAsJsonObject("value").get("value_text").getAsString();
    }
}
