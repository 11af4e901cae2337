/*
 * Drives the vehicle-loading screen and the manifest closing from start to finish under
 * Robolectric, against a local backend whose Store holds box states, events and manifests. Each
 * test logs in, picks a plate through openLoad, and then feeds labels from the hardware scanner or
 * the camera. It checks both the counts on screen and the records on the server. Every supervisor
 * approval goes through supervisorSigns, which waits for the dialog tagged "signature", scans a QR
 * and waits for that dialog to close, so the next assertion sees the server's answer.
 * RouteJobsTest imports and reuses the static helpers.
 */
package com.ixvovia.mobile.app.warehouse.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.ixvovia.mobile.app.warehouse.Fragments.OptionsMenuFragment;
import com.ixvovia.mobile.app.warehouse.JobTestSupport;
import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.activities.ManifestActivity;
import com.ixvovia.mobile.app.warehouse.activities.RegisterDataManifestActivity;
import com.ixvovia.mobile.app.warehouse.activities.ShowPendingActivity;
import com.ixvovia.mobile.app.warehouse.dialogs.SignatureValidationDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import backend.BackendServer;
import backend.Store;

/** Loading a vehicle (ManifestActivity) and closing its manifest, from the menu's load button, against the backend stand-in. */
public class ManifestJobsTest extends JobTestSupport {

    static final String OPERATOR = "operador@acme.test";
    static final String PASSWORD = "clave123";
    /**
     * User id passed to supervisorQr for approvals that are meant to succeed; the closing tests
     * expect the server to store this same id as validation_user_id.
     */
    static final int SUPERVISOR = 3;

    @Before
    public void device() throws Exception {
        // Runs before every test, so the camera and photo steps are never held up by a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void loadsBookedBoxesOfTheChosenRoute() {
        // The chosen route starts with its booked boxes already counted: one group of two boxes.
        ManifestActivity load = openLoad("ABCD12");
        assertEquals("Carga de vehículo - ABCD12", text(load, R.id.textViewTitle));
        assertEquals("1 Grupo(s), 2 Caja(s)", text(load, R.id.textViewCount));

        // Box 3 of order 1001 joins that group, so the group count stays at 1 while boxes go from
        // 2 to 3, and the server marks the box loaded.
        scannerReads("A01-STG-1001-3");
        waitForToast("Exito, continúe.");
        assertEquals("1 Grupo(s), 3 Caja(s)", text(load, R.id.textViewCount));
        assertEquals("loaded", store().boxState("1001", 3));

        click(load, R.id.mButtonCamera);
        // The same kind of label read by the camera opens a group for order 1002, which gives 2
        // groups and 4 boxes.
        zxingReads(load, "A02-STG-1002-1");
        waitUntil("second group", () -> text(load, R.id.textViewCount).equals("2 Grupo(s), 4 Caja(s)"));
        assertEquals("loaded", store().boxState("1002", 1));

        scannerReads("A03-STG-1003-1");
        // A box the server still has as produced is refused with a dialog, so the counts and its
        // state stay unchanged.
        waitForDialog(load, "Esta pieza no esta disponible.");
        assertEquals("2 Grupo(s), 4 Caja(s)", text(load, R.id.textViewCount));
        assertEquals("produced", store().boxState("1003", 1));
    }

    @Test
    public void boxOfAnotherRouteNeedsTheSupervisorAndIsRecordedAsEvent() throws Exception {
        ManifestActivity load = openLoad("ABCD12");
        // A label from another route is not loaded directly; it asks for the supervisor's
        // signature instead.
        scannerReads("A04-STG-1004-1");
        supervisorSigns(load, supervisorQr(SUPERVISOR, System.currentTimeMillis()));
        waitForDialog(load, "Evento generado exitosamente, continúe.");

        // After signing, only an event is written: the warning is hidden, the counts are unchanged
        // and the box stays booked.
        assertEquals(View.GONE, load.findViewById(R.id.imageButtonWarning).getVisibility());
        assertEquals("1 Grupo(s), 2 Caja(s)", text(load, R.id.textViewCount));
        assertEquals("booked", store().boxState("1004", 1));
        assertEquals(1, store().data().getAsJsonArray("events").size());
        JsonObject event = store().data().getAsJsonArray("events").get(0).getAsJsonObject();
        assertEquals("A04-STG-1004-1", event.get("complete_code").getAsString());
        assertEquals(SUPERVISOR, event.get("validation_user_id").getAsInt());
        // Checks every fragment so that a signature dialog still attached makes the test fail.
        for (Fragment open : load.getSupportFragmentManager().getFragments()) {
            assertFalse("supervisor dialog left open", open instanceof SignatureValidationDialog);
        }
    }

    @Test
    public void removesABoxThenAGroupFromTheLoadWithTheSupervisor() throws Exception {
        ManifestActivity load = openLoad("ABCD12");
        // Loads order 1002 first, so that two groups exist before one box and then one group are
        // removed.
        scannerReads("A02-STG-1002-1");
        waitForToast("Exito, continúe.");
        RecyclerView groups = load.findViewById(R.id.mRecyclerView);

        // Tapping the group row opens its box list in the dialog tagged "dialog", titled with the
        // group's box count.
        tapRow(groups, "1001", R.id.view);
        DialogFragment boxes = waitForFragment(load, "dialog");
        assertEquals("2 Caja(s)", boxes.getView().<TextView>findViewById(R.id.textViewTitle).getText().toString());
        // Deleting box 2 needs a confirmation and then a signature, after which the server puts
        // the box back to booked.
        tapRow(boxes.getView().findViewById(R.id.mRecyclerView), "2", R.id.buttonDelete);
        answer(load, "¿Esta seguro de eliminar el código A01-STG-1001-2?", R.id.buttonPositive);
        supervisorSigns(load, supervisorQr(SUPERVISOR, System.currentTimeMillis()));
        waitUntil("box removed", () -> "booked".equals(store().boxState("1001", 2)));
        waitUntil("dialog count", () -> boxes.getView().<TextView>findViewById(R.id.textViewTitle).getText().toString().equals("1 Caja(s)"));
        // The main list shows the new count only after the box dialog is closed and the looper
        // settles: 1001 keeps one box and 1002 has one.
        boxes.getView().findViewById(R.id.buttonCancel).performClick();
        settle();
        assertEquals("2 Grupo(s), 2 Caja(s)", text(load, R.id.textViewCount));

        tapRow(groups, "1002", R.id.buttonDelete);
        // Deleting a whole group names the order and its total of 1 box in the confirmation.
        answer(load, "¿Esta seguro de eliminar el código 1002?\nTotal: 1", R.id.buttonPositive);
        supervisorSigns(load, supervisorQr(SUPERVISOR, System.currentTimeMillis()));
        waitUntil("group removed", () -> text(load, R.id.textViewCount).equals("1 Grupo(s), 1 Caja(s)"));
        assertEquals("booked", store().boxState("1002", 1));
        // Removing group 1002 leaves box 1 of order 1001 loaded.
        assertEquals("loaded", store().boxState("1001", 1));
    }

    @Test
    public void reportsPendingBoxesMissing() throws Exception {
        ManifestActivity load = openLoad("ABCD12");
        ShowPendingActivity pending = showPending(load);
        // Pending lists the route's boxes not yet loaded: box 3 of order 1001 and the two boxes of
        // order 1002.
        assertEquals("2 Grupo(s), 3 Caja(s)", text(pending, R.id.textViewTitle));
        tapRow(pending.findViewById(R.id.mRecyclerView), "1001", R.id.view);
        DialogFragment boxes = waitForFragment(pending, "pending");
        // First path: inside the group dialog tagged "pending", box 3 is checked and reported
        // missing, after which the pending screen finishes.
        tapRow(boxes.getView().findViewById(R.id.mRecyclerView), "1001", R.id.imageViewCheckbox);
        boxes.getView().findViewById(R.id.buttonDelete).performClick();
        supervisorSigns(pending, supervisorQr(SUPERVISOR, System.currentTimeMillis()));
        waitForToast("Exito, continúe");
        assertTrue(pending.isFinishing());
        assertEquals("missing", store().boxState("1001", 3));

        pending = showPending(load);
        assertEquals("1 Grupo(s), 2 Caja(s)", text(pending, R.id.textViewTitle));
        // Second path: checking the group row itself reports both boxes of order 1002 at once.
        tapRow(pending.findViewById(R.id.mRecyclerView), "1002", R.id.imageViewCheckbox);
        click(pending, R.id.buttonDelete);
        supervisorSigns(pending, supervisorQr(SUPERVISOR, System.currentTimeMillis()));
        ShowPendingActivity closing = pending;
        waitUntil("pending closes", closing::isFinishing);
        assertEquals("missing", store().boxState("1002", 1));
        assertEquals("missing", store().boxState("1002", 2));

        // With nothing pending, the menu item only shows a toast and opens no screen.
        shadowOf(load).clickMenuItem(R.id.action_show_pending);
        waitForToast("No hay piezas pendientes.");
    }

    @Test
    public void closesTheManifestWithSealPhotoAndSignature() throws Exception {
        ManifestActivity load = openLoad("ABCD12");
        click(load, R.id.buttonFinish);
        answer(load, "¿Está seguro de generar manifiesto?", R.id.buttonPositive);
        // Confirming starts RegisterDataManifestActivity for a result; the test builds it from
        // that started intent, because Robolectric does not launch it.
        ShadowActivity.IntentForResult started = shadowOf(load).getNextStartedActivityForResult();
        RegisterDataManifestActivity data = Robolectric.buildActivity(RegisterDataManifestActivity.class, started.intent).setup().get();

        type(data, R.id.editTextCode, "SELLO-77");
        // The camera button needs an activity that resolves the image-capture intent.
        cameraAppAvailable();
        click(data, R.id.viewPicture);
        cameraAppTakesPhoto(data);
        // The count reads 1 only after the photo has been uploaded.
        waitUntil("photo uploaded", () -> "1".equals(text(data, R.id.textViewCount)));
        assertEquals(View.VISIBLE, data.findViewById(R.id.imageViewPictureCheck).getVisibility());
        // Exactly one file must land in this load's manifest upload folder under S3_DIR, and it
        // must decode as an image.
        File[] uploaded = new File(S3_DIR, "warehouse-uploads/pod/vehicle_results/101/manifest").listFiles();
        assertEquals(1, uploaded.length);
        assertNotNull("not a JPEG", ImageIO.read(uploaded[0]));

        click(data, R.id.viewValidateSignature);
        // On this screen the supervisor QR is read straight by the scanner, not through the
        // signature dialog.
        zxingReads(data, supervisorQr(SUPERVISOR, System.currentTimeMillis()));
        assertEquals(View.VISIBLE, data.findViewById(R.id.imageViewSignatureCheck).getVisibility());
        click(data, R.id.buttonFinish);
        waitForToast("Proceso completado.");
        assertTrue(data.isFinishing());

        // The stored manifest ties together the typed seal, the uploaded file name, the supervisor
        // and the route's two boxes.
        JsonObject manifest = store().data().getAsJsonArray("manifests").get(0).getAsJsonObject();
        assertEquals("SELLO-77", manifest.get("seal_code").getAsString());
        assertEquals(uploaded[0].getName(), manifest.getAsJsonArray("images").get(0).getAsString());
        assertEquals(SUPERVISOR, manifest.get("validation_user_id").getAsInt());
        assertEquals(2, manifest.getAsJsonArray("boxes").size());

        // The data screen's result is delivered back to the load screen by hand, which then
        // reports the manifest as finished and closes.
        shadowOf(load).receiveResult(started.intent, shadowOf(data).getResultCode(), shadowOf(data).getResultIntent());
        waitForToast("Manifiesto terminado.");
        assertTrue(load.isFinishing());
    }

    @Test
    public void closingRefusesMissingDataAndSignaturesThatAreNotAnotherSupervisorsFreshQr() throws Exception {
        ManifestActivity load = openLoad("ABCD12");
        click(load, R.id.buttonFinish);
        answer(load, "¿Está seguro de generar manifiesto?", R.id.buttonPositive);
        RegisterDataManifestActivity data = open(load, RegisterDataManifestActivity.class).get();
        type(data, R.id.editTextCode, "SELLO-1");
        // A seal alone is not enough, because the photo and the signature are also required.
        click(data, R.id.buttonFinish);
        waitForToast("Debe registrar datos obligatorios");

        // User 1's QR is refused as invalid, a QR dated 6 × 60000 ms = 6 minutes ago is refused as
        // expired, and a box label is refused as not a signature code.
        String[][] refused = {
                {supervisorQr(1, System.currentTimeMillis()), "Firma inválido."},
                {supervisorQr(SUPERVISOR, System.currentTimeMillis() - 6 * 60000), "La firma ha expirado."},
                {"A01-STG-1001-1", "Codigo inválido."}};
        for (String[] scan : refused) {
            click(data, R.id.viewValidateSignature);
            zxingReads(data, scan[0]);
            waitForDialog(data, scan[1]);
            // Each refusal leaves the signature check hidden.
            assertEquals(View.GONE, data.findViewById(R.id.imageViewSignatureCheck).getVisibility());
        }
        // The manager (user 5) passes the app's checks but is no supervisor for the server.
        click(data, R.id.viewValidateSignature);
        zxingReads(data, supervisorQr(5, System.currentTimeMillis()));
        cameraAppAvailable();
        click(data, R.id.viewPicture);
        cameraAppTakesPhoto(data);
        waitUntil("photo uploaded", () -> "1".equals(text(data, R.id.textViewCount)));
        click(data, R.id.buttonFinish);
        // The server's refusal keeps the data screen open and stores no manifest.
        waitForDialog(data, "El usuario validador no es supervisor.");
        assertFalse(data.isFinishing());
        assertEquals(0, store().data().getAsJsonArray("manifests").size());
    }

    @Test
    public void loadRulesForLabels() {
        ManifestActivity load = openLoad("ABCD12");
        // Box 1 of order 1001 is already on the load, an unformatted string is rejected, and order
        // 9999 does not exist; none of these change the count.
        scannerReads("A01-STG-1001-1");
        waitForToast("La etiqueta A01-STG-1001-1 ya fue insertada.");
        scannerReads("no-es-etiqueta");
        waitForToast("Código invalido.");
        scannerReads("A99-STG-9999-1");
        waitForToast("La orden 9999 no existe.");
        // Manual entry stays locked throughout.
        assertFalse(load.findViewById(R.id.mEditTextOt).isEnabled());
        assertEquals("1 Grupo(s), 2 Caja(s)", text(load, R.id.textViewCount));
    }

    // ------------------------------------------------------------------ helpers

    static Store store() {
        // Tests read and change this data directly, so assertions see the server's state after the
        // app's requests.
        return BackendServer.start(8089).store();
    }

    ManifestActivity openLoad(String plate) {
        // Logs in, taps the manifest button, picks the plate in the vehicle dialog and returns the
        // ManifestActivity that open gives for the menu.
        OptionsMenuFragment menu = login(OPERATOR, PASSWORD).get();
        click(menu, R.id.buttonManifest);
        pickVehicle(menu, plate);
        return open(menu, ManifestActivity.class).get();
    }

    static void pickVehicle(FragmentActivity menu, String plate) {
        // Waits for the dialog tagged "vehicle", then taps the row whose text ends with the plate.
        DialogFragment vehicles = waitForFragment(menu, "vehicle");
        tapRow(vehicles.getView().findViewById(R.id.mRecyclerView), plate, R.id.view);
    }

    static ShowPendingActivity showPending(Activity from) {
        // The menu item starts ShowPendingActivity, which open then gives back.
        shadowOf(from).clickMenuItem(R.id.action_show_pending);
        return open(from, ShowPendingActivity.class).get();
    }

    static String text(Activity activity, int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    /** The supervisor's QR read by the camera from the open SignatureValidationDialog. */
    static void supervisorSigns(FragmentActivity activity, String qr) {
        DialogFragment dialog = waitForFragment(activity, "signature");
        // The scan button starts the QR reader, and zxingReads returns the given text to it.
        dialog.getView().findViewById(R.id.buttonScan).performClick();
        zxingReads(activity, qr);
        // Waiting for the dialog to go away ensures the server's reply has been handled before the
        // caller goes on.
        waitUntil("signature dialog closes", () -> activity.getSupportFragmentManager().findFragmentByTag("signature") == null);
    }

    void cameraAppAvailable() {
        // Registers a camera activity for ACTION_IMAGE_CAPTURE; without it, a query for that
        // intent finds nothing.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** The camera app writes a JPEG to the file it was handed and reports success. */
    static void cameraAppTakesPhoto(Activity activity) throws Exception {
        // Takes the capture intent that the photo button started.
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        picture.getGraphics().fillRect(8, 8, 20, 20);
        // The FileProvider URI names a file under res/xml/file_paths.xml's external-path root.
        String prefix = "/ixvovia_pictures/";
        // The output URI must sit under the provider's /ixvovia_pictures/ root.
        assertTrue(output.toString(), output.getPath().startsWith(prefix));
        // The rest of the path maps onto Pictures/.ixvovia in external storage; for example,
        // /ixvovia_pictures/x.jpg becomes Pictures/.ixvovia/x.jpg.
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/.ixvovia/" + output.getPath().substring(prefix.length()));
        // The app must have created the target file before it launched the camera.
        assertTrue(file.exists());
        // ImageIO returns false when it has no writer for the format, so the assertion proves a
        // JPEG was written.
        assertTrue(ImageIO.write(picture, "jpg", file));
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // Idling the main looper lets the app handle the result and start its upload before the
        // caller waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(RecyclerView list, String text) {
        // Measures 1080 px wide and at most 1920 px tall, then lays the list out, so that the
        // RecyclerView creates child views; only rows within that height can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        // Returns null when no laid-out row shows the text.
        return null;
    }

    private static boolean shows(View view, String text) {
        // Searches the row's views recursively by suffix, so "1001" matches a row showing
        // "A01-STG-1001" and the first such row wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().endsWith(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Taps the view with that id in the first row that shows the text. */
    static void tapRow(RecyclerView list, String text, int id) {
        // Waits because the list is filled after a server reply; the row is looked up again
        // afterwards, since layout may rebind the views.
        waitUntil("row " + text, () -> row(list, text) != null);
        row(list, text).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DialogFragment dialogSaying(FragmentActivity activity, String message) {
        // Iterates over a copy of the fragment list and matches textViewMessage exactly, returning
        // null when no dialog says the message.
        List<Fragment> fragments = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (Fragment f : fragments) {
            if (f instanceof DialogFragment && f.getView() != null) {
                TextView view = f.getView().findViewById(R.id.textViewMessage);
                if (view != null && message.equals(view.getText().toString())) return (DialogFragment) f;
            }
        }
        return null;
    }

    static void waitForDialog(FragmentActivity activity, String message) {
        waitUntil("dialog " + message, () -> dialogSaying(activity, message) != null);
    }

    /** Taps a button of the dialog that asks that question. */
    static void answer(FragmentActivity activity, String message, int button) {
        waitForDialog(activity, message);
        // Looked up again after the wait, because the dialog was only known to exist once the wait
        // ended.
        dialogSaying(activity, message).getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
