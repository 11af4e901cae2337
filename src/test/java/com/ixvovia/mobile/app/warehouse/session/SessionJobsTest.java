/*
 * Drives the login screen, the schema chooser, the password-change and signature screens and the
 * options menu through Robolectric against the backend on port 8089. Each test checks what the
 * screens show and what the backend holds afterwards. Tests log in through the inherited login or
 * the local tapLogin, then build each next activity from the intent the previous one started, so
 * screens run in the order the app opens them. The private helpers read the backend directly: user
 * finds a record in the store of BackendServer.start(8089), sessionStatus calls an authenticated
 * endpoint with a given email and token, and newestSignature lists uploaded files under S3_DIR.
 * Location tests feed GPS fixes through the shadow LocationManager after advancing the main
 * looper.
 */
package com.ixvovia.mobile.app.warehouse.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixvovia.mobile.app.warehouse.JobTestSupport;
import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.Fragments.LoginFragment;
import com.ixvovia.mobile.app.warehouse.Fragments.OptionsMenuFragment;
import com.ixvovia.mobile.app.warehouse.Retrofit.ApiUtils;
import com.ixvovia.mobile.app.warehouse.activities.ChangePasswordActivity;
import com.ixvovia.mobile.app.warehouse.activities.RegisterSignatureActivity;
import com.ixvovia.mobile.app.warehouse.activities.UploadActivity;
import com.ixvovia.mobile.app.warehouse.utils.DrawingView;
import com.ixvovia.mobile.app.warehouse.utils.EncryptAESHelper;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import backend.BackendServer;

/** The session and menu jobs (issue 4): login, schema, password change, signature, supervisor QR, modules, location, logout, uploads. */
public class SessionJobsTest extends JobTestSupport {

    @Test
    public void loginWithOneSchemaOpensTheMenuWithTheUsersName() throws Exception {
        OptionsMenuFragment menu = login("operador@acme.test", "clave123").get();

        assertEquals("Olga Operadora", text(menu, R.id.mTextViewName));
        assertEquals(1, PreferenceUtils.getSchemaId());
        // A 200 shows that the stored email and token form a session the backend accepts; its
        // authenticate step checks that the token maps to a user and that the email header matches
        // that user.
        assertEquals(200, sessionStatus(PreferenceUtils.getEmail(), PreferenceUtils.getAuthToken()));
        // No value in the drivinato preferences file equals the password, so it is not kept there
        // in plain form.
        assertFalse(app.getSharedPreferences("drivinato", Context.MODE_PRIVATE).getAll().containsValue("clave123"));

        // The server ends the session: the client logs in again with the password it keeps in memory.
        String token = PreferenceUtils.getAuthToken();
        // The backend's logout drops this token from its token map, so a call with the old token
        // now gets 401.
        ApiUtils.obtenerCliente(app, true).logOut("0").execute();
        assertEquals(401, sessionStatus(PreferenceUtils.getEmail(), token));
        // getSchemas still succeeds after the session ended, and the next assertion shows a
        // different token was stored, so the client logged in again on its own.
        assertEquals(200, ApiUtils.obtenerCliente(app, true).getSchemas("1").execute().code());
        assertNotEquals(token, PreferenceUtils.getAuthToken());
    }

    @Test
    public void loginWithSeveralSchemasSavesTheChosenOne() {
        LoginFragment login = tapLogin("norte@beta.test", "clave123");
        DialogFragment chooser = waitForFragment(login, "choose");
        Spinner spinner = chooser.getView().findViewById(R.id.spinnerSchema);
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) shown.add(spinner.getItemAtPosition(i));
        // The spinner starts with the R.string.choose prompt, followed by the schemas in the order
        // the backend lists them.
        assertEquals(Arrays.asList(app.getString(R.string.choose), "Norte", "Sur"), shown);

        // Accepting while the prompt is still selected is refused with a toast and starts no
        // activity.
        chooser.getView().findViewById(R.id.buttonAccept).performClick();
        waitForToast("Debe seleccionar un deposito");
        assertNull(shadowOf(login).getNextStartedActivity());

        // Position 0 is the prompt, so position 2 is Sur; its schema id is expected to be 3 once
        // saved.
        spinner.setSelection(2);
        chooser.getView().findViewById(R.id.buttonAccept).performClick();
        Intent next = waitForStarted(login, OptionsMenuFragment.class);
        assertEquals(3, PreferenceUtils.getSchemaId());
        // The menu is built from the started intent so that it receives the same extras the login
        // screen passed.
        OptionsMenuFragment menu = Robolectric.buildActivity(OptionsMenuFragment.class, next).setup().get();
        assertEquals("Nora Beta", text(menu, R.id.mTextViewName));
    }

    @Test
    public void schemaChooserRestoredAfterTheProcessDiedCloses() {
        // The chooser is open when the state is saved; a new login activity is then set up from
        // that bundle, as it would be after the process was killed.
        ActivityController<LoginFragment> controller = Robolectric.buildActivity(LoginFragment.class).setup();
        type(controller.get(), R.id.edit_username, "norte@beta.test");
        type(controller.get(), R.id.edit_password, "clave123");
        click(controller.get(), R.id.logInButton);
        waitForFragment(controller.get(), "choose");
        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved).stop();

        LoginFragment restored = Robolectric.buildActivity(LoginFragment.class).setup(saved).get();
        settle();
        // After settling, no restored chooser is left on screen and the login screen does not
        // finish.
        assertNull(restored.getSupportFragmentManager().findFragmentByTag("choose"));
        assertFalse(restored.isFinishing());
    }

    @Test
    public void loginRefusalsShowTheServersMessageAndEmptyFieldsDoNothing() {
        LoginFragment login = Robolectric.buildActivity(LoginFragment.class).setup().get();
        // The first tap has both fields empty and the second has a password made only of spaces;
        // neither shows a progress dialog or a toast.
        click(login, R.id.logInButton);
        type(login, R.id.edit_username, "operador@acme.test");
        type(login, R.id.edit_password, "   ");
        click(login, R.id.logInButton);
        settle();
        assertNull(login.getSupportFragmentManager().findFragmentByTag("progress"));
        assertEquals(0, ShadowToast.shownToastCount());

        // A wrong password gets 401 from the backend's login, and the screen shows that answer's
        // message as a toast.
        type(login, R.id.edit_password, "clave999");
        click(login, R.id.logInButton);
        waitForToast("Email o contraseña incorrectos.");

        type(login, R.id.edit_username, "admin@acme.test");
        type(login, R.id.edit_password, "clave123");
        click(login, R.id.logInButton);
        waitForToast("El usuario no tiene un rol habilitado para esta aplicación.");

        // A refusal given with success false and a successful status.
        user(2).addProperty("active", false);
        // Only the email changes; the password field still holds clave123 from the previous
        // attempt.
        type(login, R.id.edit_username, "basico@acme.test");
        click(login, R.id.logInButton);
        waitForToast("El usuario está desactivado.");
        settle();
        // After the refusal the progress dialog is gone, nothing has been started, and no auth
        // token was saved.
        assertNull(login.getSupportFragmentManager().findFragmentByTag("progress"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertEquals("", PreferenceUtils.getAuthToken());
    }

    @Test
    public void forcedPasswordChangeStoresTheNewPassword() {
        LoginFragment login = tapLogin("cambio@acme.test", "temporal1");
        Intent request = waitForStarted(login, ChangePasswordActivity.class);
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, request).setup().get();

        type(change, R.id.editTextPassword1, "nuevaClave9");
        type(change, R.id.editTextPassword2, "nuevaClave9");
        click(change, R.id.buttonChange);
        // The screen finishes only after the backend's set_password accepts; that call stores the
        // new password on user 7 and clears require_change_password.
        waitUntil("password change to finish", change::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        JsonObject user = user(7);
        assertEquals("nuevaClave9", user.get("password").getAsString());
        assertFalse(user.get("require_change_password").getAsBoolean());

        // receiveResult delivers the change screen's result to the login screen as the system
        // would; the login screen then shows the msg dialog and clears its password field.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, shadowOf(change).getResultIntent());
        DialogFragment message = waitForFragment(login, "msg");
        assertEquals(app.getString(R.string.dialog_title), text(message.getView(), R.id.textViewTitle));
        assertEquals("Contraseña ha sido cambiada con exito, debes iniciar sesión con tu nueva contraseña.",
                text(message.getView(), R.id.textViewMessage));
        assertEquals("", text(login, R.id.edit_password));

        // Logging in with the new password reaches the menu, which shows that the backend record
        // was updated.
        type(login, R.id.edit_password, "nuevaClave9");
        click(login, R.id.logInButton);
        waitForStarted(login, OptionsMenuFragment.class);
        assertEquals("Carla Cambio", PreferenceUtils.getFullName());
    }

    @Test
    public void passwordChangeRefusesMismatchedAndShortPasswords() {
        LoginFragment login = tapLogin("cambio@acme.test", "temporal1");
        ChangePasswordActivity change = open(login, ChangePasswordActivity.class).get();
        EditText first = change.findViewById(R.id.editTextPassword1);

        type(change, R.id.editTextPassword1, "nuevaClave9");
        type(change, R.id.editTextPassword2, "nuevaClave8");
        click(change, R.id.buttonChange);
        // A mismatch is caught by the screen itself and reported as an error on the first field.
        assertEquals("Contraseñas no coinciden", String.valueOf(first.getError()));

        // corta has 5 characters, below the minimum of 8.
        type(change, R.id.editTextPassword1, "corta");
        type(change, R.id.editTextPassword2, "corta");
        click(change, R.id.buttonChange);
        assertEquals("La contraseña debe ser mayor o igual a 8 digitos", String.valueOf(first.getError()));

        // Spaces around a short password do not count toward the minimum.
        type(change, R.id.editTextPassword1, "  corta   ");
        type(change, R.id.editTextPassword2, "  corta   ");
        // The error is cleared first so that the assertion proves the check set it again, instead
        // of the earlier error being left over.
        first.setError(null);
        click(change, R.id.buttonChange);
        assertEquals("La contraseña debe ser mayor o igual a 8 digitos", String.valueOf(first.getError()));
        // With no progress dialog open, the short password was not sent on.
        assertNull(change.getSupportFragmentManager().findFragmentByTag("progress"));

        // The current password passes the screen's checks: the server refuses it.
        type(change, R.id.editTextPassword1, "temporal1");
        type(change, R.id.editTextPassword2, "temporal1");
        click(change, R.id.buttonChange);
        // The backend refuses with 422 and puts this text in a message.base list; the screen shows
        // it in a dialog tagged message.
        DialogFragment refusal = waitForFragment(change, "message");
        assertEquals(app.getString(R.string.title_dialog_ixvovia), text(refusal.getView(), R.id.textViewTitle));
        assertEquals("La contraseña debe ser distinta a la actual.", text(refusal.getView(), R.id.textViewMessage));
        // The screen stays open, and user 7 keeps the old password and still has to change it.
        assertFalse(change.isFinishing());
        assertEquals("temporal1", user(7).get("password").getAsString());
        assertTrue(user(7).get("require_change_password").getAsBoolean());
    }

    @Test
    public void registerSignatureAtFirstLoginThenShowsTheCurrentOne() {
        // WRITE_EXTERNAL_STORAGE is granted before the signature screen opens, as the upload test
        // below also does.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // nuevo.supervisor has no signature yet, so login opens RegisterSignatureActivity before
        // the menu.
        LoginFragment login = tapLogin("nuevo.supervisor@acme.test", "clave123");
        Intent request = waitForStarted(login, RegisterSignatureActivity.class);
        RegisterSignatureActivity signature = Robolectric.buildActivity(RegisterSignatureActivity.class, request).setup().get();
        settle();
        // With no file stored, the backend's GET signature answers 404 and the current-signature
        // section stays hidden.
        assertEquals(View.GONE, signature.findViewById(R.id.layoutCurrentSignature).getVisibility());

        drawAndAccept(signature);
        waitForToast("Firma registrada con exito");
        assertTrue(signature.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());
        // The upload is a signature_ file under users/4 in S3_DIR; a length above zero shows that
        // image bytes were written.
        File stored = newestSignature(4);
        assertTrue(stored.length() > 0);
        // has_signature is set by the backend's PUT signature, which succeeds only once such a
        // file exists.
        assertTrue(user(4).get("has_signature").getAsBoolean());

        // Returning the signature result lets the login screen go on to the menu.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, shadowOf(signature).getResultIntent());
        ActivityController<OptionsMenuFragment> menu = Robolectric.buildActivity(OptionsMenuFragment.class,
                waitForStarted(login, OptionsMenuFragment.class)).setup();
        assertTrue(PreferenceUtils.getConnected());
        // For this user the register-signature item is visible in the overflow menu.
        assertTrue(overflow(menu.get()).findItem(R.id.action_register_signature).isVisible());

        shadowOf(menu.get()).clickMenuItem(R.id.action_register_signature);
        RegisterSignatureActivity again = open(menu.get(), RegisterSignatureActivity.class).get();
        // GET signature now returns the stored JPEG, so the section becomes visible and its
        // ImageView gets a drawable; waitUntil allows for the asynchronous load.
        waitUntil("the current signature", () -> again.findViewById(R.id.layoutCurrentSignature).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) again.findViewById(R.id.imageViewSignature)).getDrawable());
    }

    @Test
    public void supervisorQrCarriesUserLocationAndTimeOrWarnsWithoutLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OptionsMenuFragment menu = login("supervisor@acme.test", "clave123").get();
        assertTrue(overflow(menu).findItem(R.id.action_show_signature).isVisible());

        // No location has been simulated yet, so the show-signature item gives a warning dialog
        // and no QR dialog.
        shadowOf(menu).clickMenuItem(R.id.action_show_signature);
        DialogFragment warning = waitForFragment(menu, "msg");
        assertEquals(app.getString(R.string.dialog_title_warning), text(warning.getView(), R.id.textViewTitle));
        assertEquals(app.getString(R.string.unable_gps_info), text(warning.getView(), R.id.textViewMessage));
        assertNull(menu.getSupportFragmentManager().findFragmentByTag("signature"));

        // fix builds a GPS Location at a set point with 12 m accuracy.
        shadowOf(locationManager()).simulateLocation(fix(-33.4489, -70.6693, 12f));
        // before is the lower bound for the timestamp check below.
        long before = System.currentTimeMillis();
        shadowOf(menu).clickMenuItem(R.id.action_show_signature);
        DialogFragment qr = waitForFragment(menu, "signature");
        // The pixels of the QR bitmap are read back as ARGB ints and decoded with ZXing's
        // QRCodeReader to recover the text the app encoded.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.getView().findViewById(R.id.imageView)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();

        // The QR text decrypts to a JSON object, which is the form the backend's supervisorErrors
        // parses when it compares user_id with validation_user_id.
        JsonObject content = JsonParser.parseString(EncryptAESHelper.decrypt(text)).getAsJsonObject();
        // The supervisor is user 3.
        assertEquals(3, content.get("user_id").getAsInt());
        assertEquals(-33.4489, content.get("latitude").getAsDouble(), 1e-9);
        assertEquals(-70.6693, content.get("longitude").getAsDouble(), 1e-9);
        long timestamp = content.get("timestamp").getAsLong();
        // The timestamp is in milliseconds, with a one-second margin on each side; for example,
        // before = 1000000 accepts values from 999000 up to the time of this check plus 1000.
        assertTrue(timestamp >= before - 1000 && timestamp <= System.currentTimeMillis() + 1000);
    }

    @Test
    public void menuModulesFollowActionsV2ElseThePlainActions() {
        // A user with actions_v2 first: the next user, without them, sees only their own plain actions.
        OptionsMenuFragment supervisor = login("supervisor@acme.test", "clave123").get();
        // The supervisor's role has actions_v2, so only the two modules it names are shown, with
        // the labels it gives.
        assertEquals(new HashSet<>(Arrays.asList(R.id.buttonManifest, R.id.buttonRouteReception)), visibleModules(supervisor));
        assertEquals("Carga", text(supervisor, R.id.buttonManifest));
        assertEquals("Recepción de ruta", text(supervisor, R.id.buttonRouteReception));

        OptionsMenuFragment plain = login("basico@acme.test", "clave123").get();
        Set<Integer> visible = visibleModules(plain);
        // basico has no actions_v2, so every module covered by its plain actions is shown; each
        // assertion's message is the button's resource name.
        for (int id : new int[]{R.id.scanPickingButton, R.id.scanPicking2Button, R.id.scanEmbarqueButton, R.id.scanEmbarque2Button,
                R.id.buttonManifest, R.id.buttonReception, R.id.buttonRouteReception, R.id.buttonReceptionPickup, R.id.buttonForm,
                R.id.buttonCreateRoute}) {
            assertTrue(plain.getResources().getResourceEntryName(id), visible.contains(id));
        }
        // The platform and operation modules stay hidden for this user.
        assertFalse(visible.contains(R.id.buttonAssignPlatform));
        assertFalse(visible.contains(R.id.buttonOperationManagement));
        assertEquals("Producción", text(plain, R.id.scanPickingButton));
        // Neither signature item appears in the overflow menu for this user.
        assertFalse(overflow(plain).findItem(R.id.action_register_signature).isVisible());
        assertFalse(overflow(plain).findItem(R.id.action_show_signature).isVisible());

        OptionsMenuFragment operator = login("operador@acme.test", "clave123").get();
        // visibleModules checks 13 buttons, so 13 means every module is visible for the operator.
        assertEquals(13, visibleModules(operator).size());
        assertEquals("Carga de vehículo", text(operator, R.id.buttonManifest));
        assertEquals("Checklist", text(operator, R.id.buttonForm));
        assertEquals("Producción 2", text(operator, R.id.scanPicking2Button));
    }

    @Test
    public void menuKeepsOnlyAccurateLocationsWhileOpen() {
        ActivityController<OptionsMenuFragment> controller = login("operador@acme.test", "clave123");
        OptionsMenuFragment menu = controller.get();
        // The menu asks for fine location as it opens; the test grants it and then calls
        // onRequestPermissionsResult itself with request code 200, as the system would.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        menu.onRequestPermissionsResult(200, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // A fix with 120 m accuracy is not kept, so no last location is stored.
        deviceFix(-33.40, -70.60, 120f);
        assertNull(PreferenceUtils.getLastLocation());

        // A fix with 96 m accuracy is kept, so the cut-off lies between 96 and 120 m.
        deviceFix(-33.45, -70.65, 96f);
        assertEquals(-33.45, PreferenceUtils.getLastLocation().getLatitude(), 1e-9);
        assertEquals(-70.65, PreferenceUtils.getLastLocation().getLongitude(), 1e-9);

        // Once paused, the menu takes no more fixes: even a 5 m fix leaves the stored latitude at
        // -33.45.
        controller.pause();
        deviceFix(-33.50, -70.70, 5f);
        assertEquals(-33.45, PreferenceUtils.getLastLocation().getLatitude(), 1e-9);
    }

    @Test
    public void logoutEndsTheSessionOnlyWhenConfirmed() throws Exception {
        OptionsMenuFragment menu = login("operador@acme.test", "clave123").get();
        String email = PreferenceUtils.getEmail();
        String token = PreferenceUtils.getAuthToken();

        // Logout first asks for confirmation in an AlertDialog.
        shadowOf(menu).clickMenuItem(R.id.action_logout);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // Cancelling only closes the dialog.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(confirm.isShowing());
        // Drains every intent started so far and checks that none targets LoginFragment; intents
        // without a component pass.
        for (Intent started; (started = shadowOf(menu).getNextStartedActivity()) != null; ) {
            assertTrue(started.getComponent() == null || !started.getComponent().getClassName().equals(LoginFragment.class.getName()));
        }
        // The token is unchanged and the backend still accepts it.
        assertEquals(token, PreferenceUtils.getAuthToken());
        assertEquals(200, sessionStatus(email, token));

        shadowOf(menu).clickMenuItem(R.id.action_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming starts LoginFragment with FLAG_ACTIVITY_CLEAR_TASK, which removes the menu
        // from the task.
        Intent next = waitForStarted(menu, LoginFragment.class);
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Local session data is cleared, and the backend's logout removed the token, so the old
        // session now gets 401.
        assertEquals("", PreferenceUtils.getAuthToken());
        assertEquals("", PreferenceUtils.getFullName());
        assertEquals(401, sessionStatus(email, token));
    }

    @Test
    public void pendingUploadsListTheSignatureUpload() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The supervisor registers a signature from the menu, which leaves one finished transfer
        // to list.
        OptionsMenuFragment menu = login("supervisor@acme.test", "clave123").get();
        shadowOf(menu).clickMenuItem(R.id.action_register_signature);
        RegisterSignatureActivity signature = open(menu, RegisterSignatureActivity.class).get();
        drawAndAccept(signature);
        waitUntil("the signature upload", signature::isFinishing);
        File uploaded = newestSignature(3);

        shadowOf(menu).clickMenuItem(R.id.action_upload_pending);
        UploadActivity uploads = open(menu, UploadActivity.class).get();
        ListView list = uploads.findViewById(R.id.listView);
        assertTrue(list.getAdapter().getCount() > 0);
        // The newest transfer is listed last; its local file is named like the uploaded key (to the second).
        View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        // The file name is signature_ followed by 14 digits and .jpg.
        assertTrue(text(row, R.id.textViewFileName).matches("signature_\\d{14}\\.jpg"));
        // Sizes are shown in KB with two decimals, as transferred over total; for example, a
        // 2048-byte file gives 2.00 KB/2.00 KB.
        String size = String.format("%.2f KB", uploaded.length() / 1024.0);
        assertEquals(size + "/" + size, text(row, R.id.textViewBytes));
        assertEquals("100%", text(row, R.id.textViewPercentage));
        assertEquals("COMPLETED", text(row, R.id.textViewState));
    }

    // ---------------------------------------------------------------- helpers

    /** Starts the login screen and taps login with these credentials. */
    private static LoginFragment tapLogin(String email, String password) {
        // Does not wait for anything: callers wait for the started activity, dialog or toast
        // themselves.
        LoginFragment login = Robolectric.buildActivity(LoginFragment.class).setup().get();
        type(login, R.id.edit_username, email);
        type(login, R.id.edit_password, password);
        click(login, R.id.logInButton);
        return login;
    }

    /** A finger stroke across the drawing area, then Accept. */
    private static void drawAndAccept(RegisterSignatureActivity signature) {
        DrawingView drawing = signature.findViewById(R.id.drawing);
        // The width check shows that the view has been laid out, so the touch coordinates below
        // fall inside it.
        assertTrue(drawing.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t, which makes them one gesture, with event times
        // 50 ms apart.
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 30, 0));
        click(signature, R.id.buttonAccept);
    }

    /** The newest signature the S3 stand-in holds for the user. */
    private static File newestSignature(int userId) {
        // listFiles returns null when the folder does not exist, and the next assertion reports
        // that case as no upload.
        File[] files = new File(S3_DIR, "warehouse-uploads/users/" + userId).listFiles((d, n) -> n.startsWith("signature_"));
        assertNotNull("no signature uploaded", files);
        // Files are sorted by path name, so among signature_ names with equal-length digit runs
        // the last one has the largest number.
        Arrays.sort(files);
        assertTrue(files.length > 0);
        return files[files.length - 1];
    }

    private static JsonObject user(int id) {
        // Returns the first entry in the users array with this id; the login test edits the
        // returned object and expects the backend to see the change.
        for (com.google.gson.JsonElement e : BackendServer.start(8089).store().data().getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        throw new AssertionError("no user " + id);
    }

    /** The status the backend answers to a call made with this session (users of organization 1). */
    private static int sessionStatus(String email, String token) throws Exception {
        // The schemas endpoint requires a session, so the status reflects it: 200 when the token
        // maps to a user with this email in organization 1, 401 when the token is unknown or the
        // email does not match, and 403 for a user of another organization.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8089/api/mobile/warehouse/v2/organizations/1/schemas").openConnection();
        c.setRequestProperty("X-User-Email", email);
        c.setRequestProperty("Authorization", token);
        try {
            // getResponseCode returns a 4xx status as a value without throwing, so 401 can be
            // asserted directly.
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The device's GPS reports a fix, a GPS interval after the previous one. */
    private void deviceFix(double latitude, double longitude, float accuracy) {
        // The main looper is advanced 41 seconds before each fix, so consecutive fixes are that
        // far apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        shadowOf(locationManager()).simulateLocation(fix(latitude, longitude, accuracy));
        // Settling lets the app handle the fix before the caller reads the preferences.
        settle();
    }

    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Both wall time and elapsed realtime are set because the platform treats a Location
        // without them as incomplete.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The menu of the toolbar's overflow, as the user opens it. */
    private static Menu overflow(Activity activity) {
        // Idling the main looper first runs any pending menu updates, so item visibility is
        // current.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static Set<Integer> visibleModules(OptionsMenuFragment menu) {
        Set<Integer> visible = new HashSet<>();
        for (int id : new int[]{R.id.scanPickingButton, R.id.scanPicking2Button, R.id.scanEmbarqueButton, R.id.scanEmbarque2Button,
                R.id.buttonManifest, R.id.buttonReception, R.id.buttonForm, R.id.buttonRouteReception, R.id.buttonCreateRoute,
                R.id.buttonReceptionPickup, R.id.buttonReceptionItem, R.id.buttonAssignPlatform, R.id.buttonOperationManagement}) {
            // Every listed id must exist in the menu layout; a missing one makes findViewById
            // return null and the check throws.
            if (menu.findViewById(id).getVisibility() == View.VISIBLE) visible.add(id);
        }
        return visible;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
