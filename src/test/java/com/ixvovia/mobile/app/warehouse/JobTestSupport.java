/*
 * Shared base for Robolectric job tests. A class-level hook starts the in-process BackendServer on
 * port 8089 and points its S3 folder at a temp directory. Per-test hooks reset that server, empty
 * the folder and re-root device storage, so FileProvider URIs resolve inside the current test's
 * sandbox. The helpers drive the app through the main looper: waitUntil and settle pump it while
 * network replies arrive from other threads, type and click act as the user, and login,
 * waitForStarted and open turn the intents a screen fires into started screens. Subclasses log in
 * first, then open screens or find dialogs by tag, and read the server's store at the end.
 */
package com.ixvovia.mobile.app.warehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixvovia.mobile.app.warehouse.CxpBarCode.DataEditing;
import com.ixvovia.mobile.app.warehouse.Fragments.LoginFragment;
import com.ixvovia.mobile.app.warehouse.Fragments.OptionsMenuFragment;
import com.ixvovia.mobile.app.warehouse.model.QRObject;
import com.ixvovia.mobile.app.warehouse.utils.EncryptAESHelper;
import com.google.gson.Gson;
import com.google.zxing.client.android.Intents;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import backend.BackendServer;

/**
 * Base of the job tests: the backend stand-in runs in-process on the port of R.string.api_host and is reset from its
 * seed before each test; the S3 stand-in's bucket folder is emptied. Helpers drive the app as a user and device do.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestSupport {

    /**
     * A fixed folder under the JVM temp dir, shared by every test class. Its path is passed to the
     * server through the s3.stub.dir system property, so uploads land as plain files that tests
     * can read back.
     */
    protected static final File S3_DIR = new File(System.getProperty("java.io.tmpdir"), "warehouse-test-s3");

    protected Application app;

    @BeforeClass
    public static void startBackend() {
        System.setProperty("s3.stub.dir", S3_DIR.getPath());
        // start is called again in every test and its result is used, so repeated calls for the
        // same port must be allowed and must hand back a usable server.
        BackendServer.start(8089);
    }

    @Before
    public void resetBackend() throws Exception {
        // Restores the server's data before each test, so assertions on stored rows, such as
        // exactly one checklist_results entry, see only this test's writes.
        BackendServer.start(8089).reset();
        if (S3_DIR.exists()) {
            // Files.walk lists each directory before its children. Reverse order deletes the
            // deepest paths first, so every directory is already empty when File.delete reaches
            // it, and the root goes too. Failed deletes are ignored.
            try (Stream<java.nio.file.Path> files = Files.walk(S3_DIR.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        // Fetched per test because Robolectric creates a new Application for each test.
        app = RuntimeEnvironment.getApplication();
    }

    @Before
    public void deviceStorage() throws Exception {
        // On a device the public Pictures folder lies inside external storage, the FileProvider's external-path root.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // FileProvider caches its roots statically, while each Robolectric test has its own storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so access must be lifted before get(null) reads the static map. If
        // the field is renamed, every test fails here with NoSuchFieldException.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads), or fails. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // A 60 second deadline in wall-clock time, because the replies come from real background
        // threads, not from looper time.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Idling before the check runs callbacks already posted by those threads. A condition
            // that is already true returns without any sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop. The condition is always checked
                // once more after the last idle before the deadline can fail the wait.
                fail("timed out waiting for " + what);
            }
            try {
                // A short pause so background threads can post their results before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending network replies arrive and be handled. */
    protected static void settle() {
        // There is no condition to wait for, so this idles ten times with 30 ms pauses, about 300
        // ms in all. The final idle handles a reply posted during the last pause.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into a field as a user does. */
    protected static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        // Robolectric keeps the activity's current focus apart from the view tree's.
        shadowOf(activity).setCurrentFocus(field);
        // The text is set only after focus has moved, as it would be when a user types into the
        // field.
        field.setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // When the id is not in the current layout, the failure names the id's resource entry
        // instead of throwing a NullPointerException.
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        // Runs the work the click posted, so the caller sees its effects straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the login screen, logs in and returns the started menu, or fails. */
    protected ActivityController<OptionsMenuFragment> login(String email, String password) {
        // setup() runs create, start and resume, so the login screen is fully shown before its
        // fields are filled.
        LoginFragment login = Robolectric.buildActivity(LoginFragment.class).setup().get();
        type(login, R.id.edit_username, email);
        type(login, R.id.edit_password, password);
        click(login, R.id.logInButton);
        // Logging in goes over the network, so this polls up to the waitUntil deadline for the
        // menu intent.
        Intent menu = waitForStarted(login, OptionsMenuFragment.class);
        // Robolectric does not start the next activity by itself, so the menu is built from the
        // captured intent and keeps any extras the login put on it.
        return Robolectric.buildActivity(OptionsMenuFragment.class, menu).setup();
    }

    /** Waits until the activity starts another of the given class, and returns that intent. */
    protected static Intent waitForStarted(Activity from, Class<? extends Activity> target) {
        // A one-slot array, because the lambda can capture only effectively final locals yet must
        // hand the intent back.
        Intent[] started = new Intent[1];
        waitUntil(target.getSimpleName() + " to start", () -> {
            // getNextStartedActivity removes the intent from the queue. Intents for other classes
            // seen while polling are dropped and are no longer available to later calls.
            Intent next = shadowOf(from).getNextStartedActivity();
            // A null component means an implicit intent, such as a camera action, which never
            // matches.
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(target.getName())) {
                started[0] = next;
            }
            // Once an intent is found, later polls keep returning true even if more intents are
            // removed.
            return started[0] != null;
        });
        return started[0];
    }

    /** Starts the screen the activity opened, as Android would. */
    protected static <T extends Activity> ActivityController<T> open(Activity from, Class<T> target) {
        // Fails after the waitUntil deadline if the target screen never starts.
        return Robolectric.buildActivity(target, waitForStarted(from, target)).setup();
    }

    /** The hardware scanner's broadcast, as the device sends it. */
    protected void scannerReads(String data) {
        // Sent app-wide, so any receiver registered for the action gets it, not only the screen in
        // front. The idle lets that receiver run before the test continues.
        app.sendBroadcast(new Intent(DataEditing.ACTION_BARCODE_DATA).putExtra("data", data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** zxing's CaptureActivity returns what it read to whoever started the scan; gives back that scan. */
    protected static ShadowActivity.IntentForResult zxingReads(Activity activity, String contents) {
        // Idling first lets the click that began the scan post its startActivityForResult.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes only the next pending start-for-result. If another screen was started for a result
        // first, the action check below fails.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no scan started", scan);
        assertEquals(Intents.Scan.ACTION, scan.intent.getAction());
        // Answers with RESULT_OK and the text under Intents.Scan.RESULT, the shape of a successful
        // zxing read.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, contents));
        shadowOf(Looper.getMainLooper()).idle();
        // Returned so a test can inspect the request it answered.
        return scan;
    }

    /** A signature QR as QRSignatureDialog makes it on that user's phone. */
    protected static String supervisorQr(int userId, long timestamp) throws Exception {
        // Only the user id and the timestamp vary; the coordinates are fixed. The JSON is
        // encrypted with the app's own helper, so the app decodes it the same way it decodes a
        // scanned code.
        return EncryptAESHelper.encrypt(new Gson().toJson(new QRObject(timestamp, -33.45, -70.66, userId)));
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T waitForFragment(FragmentActivity activity, String tag) {
        // The fragment is looked up again after the wait. The unchecked cast means a wrong T fails
        // with ClassCastException at the caller, not here.
        waitUntil("fragment " + tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static void waitForToast(String text) {
        // Only the latest toast counts. An earlier toast with the same text does not satisfy the
        // wait once another toast has replaced it.
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Always holds once the wait returns; it repeats the check so a failure shows the expected
        // text.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
