/*
 * Runs the production, booking, classification and manual-entry screens from the menu under
 * Robolectric, against the local backend, reading each box's record through box. fromMenu logs in,
 * taps a menu button and, when a line name is given, picks it in the product-line chooser before
 * returning the opened screen. Labels come from the hardware scanner or from cameraReads, which
 * stands for the camera returning what it read. One test carries the register-phone screen through
 * a parceled intent, saved instance state and a photo result. The row helpers measure and lay out
 * a RecyclerView so their view holders can be reached.
 */
package com.ixvovia.mobile.app.warehouse.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.ixvovia.mobile.app.warehouse.Fragments.OptionsMenuFragment;
import com.ixvovia.mobile.app.warehouse.JobTestSupport;
import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.activities.RegisterPhoneImageActivity;
import com.ixvovia.mobile.app.warehouse.activities.ScanEmbarque2Activity;
import com.ixvovia.mobile.app.warehouse.activities.ScanEmbarqueActivity;
import com.ixvovia.mobile.app.warehouse.activities.ScanPicking2Activity;
import com.ixvovia.mobile.app.warehouse.activities.ScanPickingActivity;
import com.ixvovia.mobile.app.warehouse.activities.ShowClasificationActivity;
import com.ixvovia.mobile.app.warehouse.dialogs.MessageDialogFragment;
import com.ixvovia.mobile.app.warehouse.model.OtPicking;
import com.ixvovia.mobile.app.warehouse.utils.IxvoviaTimeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import backend.BackendServer;

/**
 * Issue 5: produce, produce 2 with phone codes and photo, book, book 2 with box type, the classification
 * scan and the supervisor's unlock of manual entry, from the menu against the backend stand-in.
 */
public class PickingJobsTest extends JobTestSupport {

    @Test
    public void produceGroupsEachLabelProducedOnTheServer() {
        // "Hogar" is chosen in the chooser, and the screen title names it.
        ScanPickingActivity scan = fromMenu("operador@acme.test", R.id.scanPickingButton, ScanPickingActivity.class, "Hogar").get();
        assertEquals("Producción - Hogar", text(scan, R.id.textViewTitle));

        // The hardware scanner sends the dash form of a label.
        scannerReads("A10-STG-1010-1");
        waitForCount(scan, "1 Grupo(s), 1 Caja(s)");
        assertEquals("Exito, continúe.", ShadowToast.getTextOfLatestToast());
        // The pipe-separated form read by the camera counts as the same kind of label; here it is
        // box 2 of the same order.
        cameraReads(scan, scan.findViewById(R.id.mButtonCamera), "A10|STG|1010|2");
        waitForCount(scan, "1 Grupo(s), 2 Caja(s)");
        scannerReads("A11-STG-1011-1");
        waitForCount(scan, "2 Grupo(s), 3 Caja(s)");
        assertEquals("produced", box("1010", 1).get("state").getAsString());
        assertEquals("Hogar", box("1010", 2).get("custom_2").getAsString());
        assertEquals("produced", box("1011", 1).get("state").getAsString());
        // Box 3 was never scanned, so it stays pending on the server.
        assertEquals("pending", box("1010", 3).get("state").getAsString());

        RecyclerView groups = scan.findViewById(R.id.mRecyclerView);
        // Position 1 holds order 1010's group, because its dialog title reports 2 of its 3 boxes.
        row(groups, 1).findViewById(R.id.view).performClick();
        DialogFragment group = waitForFragment(scan, "dialog");
        assertEquals("2/3 Caja(s)", text(group.getView(), R.id.textViewTitle));
        assertEquals("2", text(row(group.getView().findViewById(R.id.mRecyclerView), 1), R.id.textViewItem));
        group.getView().findViewById(R.id.buttonClose).performClick();
        settle();

        // The lowercase query "a11" leaves only order 1011's group, so filtering ignores case.
        scan.<SearchView>findViewById(R.id.searchView).setQuery("a11", false);
        waitUntil("filtered groups", () -> groups.getAdapter().getItemCount() == 1);
        assertEquals("1011", text(row(groups, 0), R.id.textViewCode));

        click(scan, R.id.buttonFinish);
        assertTrue(scan.isFinishing());
    }

    @Test
    public void produceRefusesBadRepeatedAndUnknownLabelsAndNeedsALine() {
        ScanPickingActivity scan = fromMenu("operador@acme.test", R.id.scanPickingButton, ScanPickingActivity.class, "Electro").get();
        // A label with only three parts is invalid.
        scannerReads("A10-STG-1010");
        waitForToast("Código invalido.");
        scannerReads("A10-STG-1010-1");
        waitForCount(scan, "1 Grupo(s), 1 Caja(s)");
        // The server now has box 1 as booked, but the repeat is still refused as already inserted,
        // even in pipe form.
        box("1010", 1).addProperty("state", "booked");
        scannerReads("A10|STG|1010|1");
        waitForToast("La etiqueta A10-STG-1010-1 ya fue insertada.");
        // Settling and reading the latest toast again proves that no other message replaced the
        // refusal.
        settle();
        assertEquals("La etiqueta A10-STG-1010-1 ya fue insertada.", ShadowToast.getTextOfLatestToast());
        scannerReads("A10-STG-1010-4");
        // The order has 3 boxes, so box 4 is refused, and the message states both numbers.
        waitForToast("La orden 1010 no tiene la caja 4 (tiene 3).");
        scannerReads("A99-STG-9999-1");
        waitForToast("La orden 9999 no existe.");
        // An unknown order leaves the label text in the field.
        assertEquals("A99-STG-9999-1", text(scan, R.id.mEditTextOt));
        assertEquals("1 Grupo(s), 1 Caja(s)", text(scan, R.id.textViewCount));

        // This user has no product lines, so the button only shows a toast.
        OptionsMenuFragment menu = login("gamma@gamma.test", "clave123").get();
        click(menu, R.id.scanPickingButton);
        waitForToast("Sin lineas de producción.");
        // Drains every started intent; none may name a component, so no screen was opened.
        for (Intent next; (next = shadowOf(menu).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent());
        }
    }

    @Test
    public void produce2RegistersPhoneCodesAndOnePhotoForTheBox() throws Exception {
        ActivityController<ScanPicking2Activity> screen =
                fromMenu("operador@acme.test", R.id.scanPicking2Button, ScanPicking2Activity.class, "Electro");
        ScanPicking2Activity scan = screen.get();
        assertEquals("Producción 2 - Electro", text(scan, R.id.textViewTitle));
        scannerReads("A10-STG-1010-1");
        waitForCount(scan, "1 Grupo(s), 1 Caja(s)");
        row(scan.findViewById(R.id.mRecyclerView), 0).findViewById(R.id.view).performClick();
        DialogFragment group = waitForFragment(scan, "dialog");
        IntentForResult register = tapRegisterPhone(scan, group);
        // The register intent carries the box as an OtPicking extra.
        assertEquals(Integer.valueOf(101001), register.intent.<OtPicking>getParcelableExtra("item").getId());

        // Pausing the scan screen matches what happens when another screen covers it.
        screen.pause();
        // The phone screen receives the intent after a parcel round trip, as on a real launch, so
        // the OtPicking extra goes through its Parcelable code.
        ActivityController<RegisterPhoneImageActivity> phoneScreen = Robolectric.buildActivity(RegisterPhoneImageActivity.class, parceled(register.intent)).setup();
        RegisterPhoneImageActivity phone = phoneScreen.get();
        scannerReads("PH-001");
        type(phone, R.id.editTextCode, "PH-002");
        click(phone, R.id.buttonAdd);
        // Rescanning PH-001 is refused, so the list keeps 2 codes.
        scannerReads("PH-001");
        waitForToast("El código PH-001 ya fue insertado.");
        assertEquals(2, phone.<RecyclerView>findViewById(R.id.recyclerView).getAdapter().getItemCount());
        click(phone, R.id.buttonSave);
        // Codes without a photo are refused.
        waitForToast("Debe registrar los códigos y una imagen.");

        // The device's camera app writes the photo where it is told and returns.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Activities resolved by implicit intents are matched with CATEGORY_DEFAULT, so the filter
        // needs it for the camera to be found.
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        click(phone, R.id.viewPicture);
        IntentForResult photo = shadowOf(phone).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
        // It writes the file the content uri names under the provider's root (res/xml: external-path Pictures/.ixvovia/).
        Uri output = photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The first path segment is the provider's root name.
        assertEquals("ixvovia_pictures", output.getPathSegments().get(0));
        // The 18 skipped characters are "/ixvovia_pictures/": 1 slash, 16 letters and 1 slash.
        File shot = new File(Environment.getExternalStorageDirectory(), "Pictures/.ixvovia/" + output.getPath().substring(18));
        assertTrue(shot.exists());
        try (OutputStream out = new FileOutputStream(shot)) {
            // Writes a 64×48 JPEG at quality 90, so that the upload has real content.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Short of memory, the system destroys the phone screen while the camera is in front and recreates it on return.
        Bundle saved = new Bundle();
        // Destroys the phone screen after saving its state, as the system would.
        phoneScreen.pause().stop().saveInstanceState(saved).destroy();
        phone = Robolectric.buildActivity(RegisterPhoneImageActivity.class, parceled(register.intent)).setup(saved).get();
        // The two codes survive recreation through the saved bundle.
        assertEquals(2, phone.<RecyclerView>findViewById(R.id.recyclerView).getAdapter().getItemCount());
        // The camera result goes to the recreated instance, which must still know where the photo
        // was written.
        shadowOf(phone).receiveResult(photo.intent, Activity.RESULT_OK, null);
        waitForToast(app.getString(R.string.s3_upload_success));
        assertEquals(View.VISIBLE, phone.findViewById(R.id.imageViewPictureCheck).getVisibility());
        // The upload folder is named after the box's item id and the produce step.
        File[] uploaded = new File(S3_DIR, app.getString(R.string.s3_bucket) + "/pod/item/101001/produce").listFiles();
        assertEquals(1, uploaded.length);
        assertTrue(uploaded[0].getName().matches("warehouse_produce_\\d+\\.jpg") && uploaded[0].length() > 0);

        click(phone, R.id.buttonSave);
        waitUntil("the phone screen to close", phone::isFinishing);
        assertEquals(uploaded[0].getName(), box("1010", 1).get("image_name").getAsString());
        // The server stores the codes as a JSON array, in the order they were added.
        assertEquals("[\"PH-001\",\"PH-002\"]", box("1010", 1).get("item_content_code").toString());
        assertEquals("produced", box("1010", 1).get("state").getAsString());

        // The scan screen gets the phone screen's result before it resumes.
        shadowOf(scan).receiveResult(register.intent, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
        screen.resume();
        View button = row(group.getView().findViewById(R.id.mRecyclerView), 0).findViewById(R.id.buttonRegisterPhone);
        // Once registered, the button is hidden.
        assertEquals(View.GONE, button.getVisibility());
        // performClick still runs the listener of a hidden view, which shows that the box now
        // carries the photo flag and both codes.
        OtPicking again = tapRegisterPhone(scan, group).intent.getParcelableExtra("item");
        assertTrue(again.getHas_phone_image());
        assertEquals("[PH-001, PH-002]", again.getPhone_codes().toString());
    }

    @Test
    public void bookOpensTheOnlyLineAndBooksEachLabel() {
        // Removes "Hogar" (index 1) from the server's product lines, so that only one line
        // remains.
        JsonObject hogar = BackendServer.start(8089).store().data().getAsJsonArray("product_lines").remove(1).getAsJsonObject();
        assertEquals("Hogar", hogar.get("line").getAsString());
        // A null line skips the chooser; the test expects the screen to open with the only line
        // left.
        ScanEmbarqueActivity scan = fromMenu("operador@acme.test", R.id.scanEmbarqueButton, ScanEmbarqueActivity.class, null).get();
        assertEquals("Embarque - Electro", text(scan, R.id.textViewTitle));

        scannerReads("A03-STG-1003-1");
        waitForCount(scan, "1 Grupo(s), 1 Caja(s)");
        // Extra fields after the box number are kept, and the whole text is stored as qr_data.
        cameraReads(scan, scan.findViewById(R.id.mButtonCamera), "A03|STG|1003|2|A");
        waitForCount(scan, "1 Grupo(s), 2 Caja(s)");
        assertEquals("Exito, continúe.", ShadowToast.getTextOfLatestToast());
        assertEquals("booked", box("1003", 1).get("state").getAsString());
        assertEquals("Electro", box("1003", 1).get("custom_2").getAsString());
        assertEquals("A03|STG|1003|2|A", box("1003", 2).get("qr_data").getAsString());

        scannerReads("A01-STG-1001-1");
        // A box that is already loaded cannot be booked again, and its state stays loaded.
        waitForToast("La caja A01-STG-1001-1 ya está cargada.");
        assertEquals("loaded", box("1001", 1).get("state").getAsString());
    }

    @Test
    public void book2AsksTheBoxTypeTypedScannedOrByCamera() {
        ScanEmbarque2Activity scan = fromMenu("operador@acme.test", R.id.scanEmbarque2Button, ScanEmbarque2Activity.class, "Electro").get();
        scannerReads("A10-STG-1010-1");
        // Every label opens the box-type dialog, which has an empty tag, before anything is
        // booked.
        DialogFragment type = waitForFragment(scan, "");
        assertEquals("Ingrese el tipo de caja", text(type.getView(), R.id.textViewTitle));
        EditText field = type.getView().findViewById(R.id.editText);
        field.setText("EM999");
        type.getView().findViewById(R.id.mButtonAccept).performClick();
        // An unknown type sets an error on the field and books nothing.
        assertEquals("Código inválido", String.valueOf(field.getError()));
        assertEquals("pending", box("1010", 1).get("state").getAsString());
        // Surrounding spaces are trimmed and the text is uppercased before it is sent, giving
        // EM256.
        field.setText(" em256 ");
        type.getView().findViewById(R.id.mButtonAccept).performClick();
        waitForCount(scan, "1 Grupo(s), 1 Caja(s)");
        assertEquals("EM256", box("1010", 1).get("item_type").getAsString());
        assertEquals("booked", box("1010", 1).get("state").getAsString());

        cameraReads(scan, scan.findViewById(R.id.mButtonCamera), "A10-STG-1010-2");
        DialogFragment second = waitForFragment(scan, "");
        // A scanner read while the dialog is open fills in the type, books the box and dismisses
        // the dialog.
        scannerReads("21302");
        waitForCount(scan, "1 Grupo(s), 2 Caja(s)");
        assertEquals("21302", box("1010", 2).get("item_type").getAsString());
        assertFalse(second.isAdded());

        scannerReads("A11-STG-1011-1");
        DialogFragment third = waitForFragment(scan, "");
        // The dialog's own camera button puts the raw read into the field, and the accept step
        // uppercases it.
        cameraReads(scan, third.getView().findViewById(R.id.buttonCamera), "em312");
        assertEquals("em312", text(third.getView(), R.id.editText));
        third.getView().findViewById(R.id.mButtonAccept).performClick();
        waitForCount(scan, "2 Grupo(s), 3 Caja(s)");
        assertEquals("EM312", box("1011", 1).get("item_type").getAsString());
    }

    @Test
    public void book2TellsTheOperatorWhenTheServerCannotBeReached() {
        ScanEmbarque2Activity scan = fromMenu("operador@acme.test", R.id.scanEmbarque2Button, ScanEmbarque2Activity.class, "Electro").get();
        scannerReads("A10-STG-1010-1");
        DialogFragment type = waitForFragment(scan, "");
        // Stopping the server after the dialog opens makes the accept request fail.
        BackendServer.stop();
        type.getView().<EditText>findViewById(R.id.editText).setText("EM256");
        type.getView().findViewById(R.id.mButtonAccept).performClick();
        waitForToast("Error de conexión");
        // A failed request adds nothing to the counts.
        assertEquals("0 Grupo(s), 0 Caja(s)", text(scan, R.id.textViewCount));
    }

    @Test
    public void productLineChooserRestoredAfterProcessDeathCloses() {
        ActivityController<OptionsMenuFragment> menu = login("operador@acme.test", "clave123");
        click(menu.get(), R.id.scanPickingButton);
        // The chooser is open, under the tag "product", before the menu dies.
        waitForFragment(menu.get(), "product");
        // The system kills the process with the chooser open and restores the menu and the chooser.
        Bundle saved = new Bundle();
        menu.pause().stop().saveInstanceState(saved).destroy();
        // Rebuilding from the saved bundle also restores the chooser dialog.
        OptionsMenuFragment restored = Robolectric.buildActivity(OptionsMenuFragment.class, menu.getIntent()).setup(saved).get();
        DialogFragment chooser = waitForFragment(restored, "product");
        choose(chooser, "Electro");
        settle();
        // Choosing a line in the restored chooser must still dismiss it.
        assertFalse(chooser.isAdded());
    }

    @Test
    public void classificationScanStartedDirectlyBooksWithTheBoxType() {
        // A logged-in session is needed even though the menu is not used.
        login("operador@acme.test", "clave123");
        Intent start = new Intent(app, ShowClasificationActivity.class).putExtra("product_line", "Electro");
        // Exactly one activity must resolve the explicit intent.
        assertEquals(1, app.getPackageManager().queryIntentActivities(start, 0).size());
        ShowClasificationActivity scan = Robolectric.buildActivity(ShowClasificationActivity.class, start).setup().get();
        assertEquals("Clasificación - Electro", text(scan, R.id.textViewTitle));

        scannerReads("A11-STG-1011-2");
        // The label opens the box-type dialog, and the next scanner read fills it in.
        waitForFragment(scan, "");
        scannerReads("EM320");
        waitForToast("Exito, continúe.");
        // After a successful booking the label field is cleared.
        assertEquals("", text(scan, R.id.mEditTextOt));
        assertEquals("booked", box("1011", 2).get("state").getAsString());
        assertEquals("EM320", box("1011", 2).get("item_type").getAsString());
        assertEquals("Electro", box("1011", 2).get("custom_2").getAsString());
    }

    @Test
    public void supervisorQrFromAnotherUserUnlocksManualEntry() throws Exception {
        ScanPickingActivity scan = fromMenu("operador@acme.test", R.id.scanPickingButton, ScanPickingActivity.class, "Electro").get();
        EditText label = scan.findViewById(R.id.mEditTextOt);
        assertFalse(label.isEnabled());
        // Uses the app's clock, so that the QR times are measured the same way the app measures
        // them.
        long now = IxvoviaTimeUtils.getCellphoneTimeDate().getTime();

        shadowOf(scan).clickMenuItem(R.id.action_enable_field);
        DialogFragment signature = waitForFragment(scan, "signature");
        // User 1's QR is refused as invalid.
        cameraReads(scan, signature.getView().findViewById(R.id.buttonScan), supervisorQr(1, now));
        assertEquals("Firma inválido.", message(scan));
        // A QR dated 6 minutes ago is expired, while one dated 4 minutes ago is accepted, so the
        // validity window ends between 4 and 6 minutes.
        cameraReads(scan, signature.getView().findViewById(R.id.buttonScan), supervisorQr(3, now - 6 * 60000));
        assertEquals("La firma ha expirado.", message(scan));
        assertFalse(label.isEnabled());

        cameraReads(scan, signature.getView().findViewById(R.id.buttonScan), supervisorQr(3, now - 4 * 60000));
        // A valid signature enables the field, shows a toast and dismisses the dialog.
        assertTrue(label.isEnabled());
        assertEquals("Ingreso manual habilitado.", ShadowToast.getTextOfLatestToast());
        assertFalse(signature.isAdded());

        type(scan, R.id.mEditTextOt, "A12-STG-1012-1");
        // Manual entry sends the typed label the same way a scan does.
        click(scan, R.id.mButtonAdd);
        waitForCount(scan, "1 Grupo(s), 1 Caja(s)");
        assertEquals("produced", box("1012", 1).get("state").getAsString());
    }

    /** Logs in, taps the menu button and, when the organization has several product lines, chooses one. */
    private <T extends AppCompatActivity> ActivityController<T> fromMenu(String email, int button, Class<T> screen, String line) {
        // Every login here uses the same password.
        OptionsMenuFragment menu = login(email, "clave123").get();
        // The button must be visible for this user before it is tapped.
        assertEquals(View.VISIBLE, menu.findViewById(button).getVisibility());
        click(menu, button);
        if (line != null) {
            // Skipped when line is null, for screens where the test expects no chooser to appear.
            choose(waitForFragment(menu, "product"), line);
        }
        // Returns the controller, so callers can also pause, resume or recreate the screen.
        return open(menu, screen);
    }

    /** Picks the product line in the chooser's spinner and accepts. */
    private static void choose(DialogFragment chooser, String line) {
        Spinner spinner = chooser.getView().findViewById(R.id.spinnerSchema);
        // The spinner is filled after a server reply, so the selection must wait for its adapter.
        waitUntil("product lines", () -> spinner.getAdapter() != null);
        // Starts at 1, so position 0 is never selected; if no entry matches, the current selection
        // stays.
        for (int i = 1; i < spinner.getCount(); i++) {
            if (line.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        chooser.getView().findViewById(R.id.buttonAccept).performClick();
    }

    /** The user taps a camera button; zxing's CaptureActivity returns what it read. */
    private void cameraReads(Activity activity, View button, String contents) {
        // Granted on every call, because some tests grant the camera only here.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        button.performClick();
        IntentForResult scan = zxingReads(activity, contents);
        // The scan must be started through zxing's capture activity.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.getComponent().getClassName());
        // Masks to the low 16 bits, because a request started from a fragment carries extra high
        // bits in its code.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode & 0xffff);
        // Settling lets the app handle the result before the caller asserts.
        settle();
    }

    /** The text of the message dialog now shown, which is then closed with its button. */
    private static String message(AppCompatActivity activity) {
        // Waits for the dialog tagged "msg" and closes it after reading it, so the next check can
        // open a new one.
        MessageDialogFragment dialog = waitForFragment(activity, "msg");
        String text = text(dialog.getView(), R.id.textViewMessage);
        dialog.getView().findViewById(R.id.buttonAccept).performClick();
        settle();
        return text;
    }

    private static IntentForResult tapRegisterPhone(Activity scan, DialogFragment group) {
        // Taps the register button on the first box row of the group dialog.
        row(group.getView().findViewById(R.id.mRecyclerView), 0).findViewById(R.id.buttonRegisterPhone).performClick();
        IntentForResult register = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(RegisterPhoneImageActivity.class.getName(), register.intent.getComponent().getClassName());
        // The product line chosen earlier is passed on to the register screen.
        assertEquals("Electro", register.intent.getStringExtra("product_line"));
        return register;
    }

    /** The intent as the system hands it to a recreated screen: written to a parcel and read back. */
    private static Intent parceled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts where writing began.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    /** The list's row at the position, laid out as on screen. */
    private static View row(RecyclerView list, int position) {
        // Exact 1920-px height; only positions inside the laid-out rows have a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void waitForCount(Activity scan, String count) {
        waitUntil(count, () -> count.equals(text(scan, R.id.textViewCount)));
    }

    private static String text(Activity activity, int id) {
        // Searches from the decor view, so the same lookup also works for views outside the
        // content area.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return parent.<TextView>findViewById(id).getText().toString();
    }

    /** The stand-in's record of box number n of the order. */
    private static JsonObject box(String order, int n) {
        // n is 1-based, so box("1010", 1) reads index 0 of order 1010's boxes.
        for (com.google.gson.JsonElement o : BackendServer.start(8089).store().data().getAsJsonArray("orders")) {
            if (o.getAsJsonObject().get("code").getAsString().equals(order)) {
                return o.getAsJsonObject().getAsJsonArray("boxes").get(n - 1).getAsJsonObject();
            }
        }
        // An unknown order fails the test instead of returning null.
        throw new AssertionError("no order " + order);
    }
}
