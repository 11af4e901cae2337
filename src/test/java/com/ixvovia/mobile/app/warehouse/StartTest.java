/*
 * Checks the app's start without any login. The Robolectric application must be MainApplication,
 * the manifest must declare exactly one launcher activity, and that activity, LoginFragment, is
 * built from the same MAIN/LAUNCHER intent Android sends. The test then asserts that the login
 * fields and button exist and that the version label contains "V-" plus the package's versionName.
 * It does not extend JobTestSupport, so no backend is started.
 */
package com.ixvovia.mobile.app.warehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvovia.mobile.app.warehouse.Fragments.LoginFragment;
import com.ixvovia.mobile.app.warehouse.activities.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The app's start: the manifest's launcher activity, started as Android starts it, shows the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheLoginScreenWithItsVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);

        // setPackage limits the query to this app, so launchers from other packages cannot change
        // the count of one.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        String launcher = launchers.get(0).activityInfo.name;
        assertEquals(LoginFragment.class.getName(), launcher);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launcher);
        Activity activity = Robolectric.buildActivity(launcherClass, main).setup().get();

        assertNotNull(activity.<EditText>findViewById(R.id.edit_username));
        assertNotNull(activity.<EditText>findViewById(R.id.edit_password));
        assertNotNull(activity.<Button>findViewById(R.id.logInButton));
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // contains rather than equals, so the label may hold other text around the version.
        assertTrue(activity.<TextView>findViewById(R.id.mTextViewVersion).getText().toString().contains("V-" + versionName));
    }
}
