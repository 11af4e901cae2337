/*
 * Covers assigning a platform to a vehicle's route and moving an operation from start to finish
 * against the running server. Each flow logs in and taps a menu button. It then either picks a
 * vehicle through the shared searcher helper or opens the screen directly, uses radio buttons or
 * row buttons, and confirms in the yesno dialog. Results are checked in the server's store by
 * table and id, and in the rows the RecyclerView has laid out. The empty cases must show a toast
 * and start no screen.
 */
package com.ixvovia.mobile.app.warehouse.forms;

import static com.ixvovia.mobile.app.warehouse.forms.FormsJobsTest.dialogText;
import static com.ixvovia.mobile.app.warehouse.forms.FormsJobsTest.pickVehicle;
import static com.ixvovia.mobile.app.warehouse.forms.FormsJobsTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixvovia.mobile.app.warehouse.Fragments.OptionsMenuFragment;
import com.ixvovia.mobile.app.warehouse.JobTestSupport;
import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.activities.AssignPlatformActivity;
import com.ixvovia.mobile.app.warehouse.activities.OperationManagementActivity;

import org.junit.After;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import backend.BackendServer;

/** Issue 8, jobs 2 and 3: assigning a platform to a route, and starting and finishing today's operations. */
public class PlatformOperationJobsTest extends JobTestSupport {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void checkedPlatformIsAssignedToTheRoute() {
        OptionsMenuFragment menu = login("operador@acme.test", "clave123").get();
        click(menu, R.id.buttonAssignPlatform);
        pickVehicle(menu, "ABCD12");
        AssignPlatformActivity screen = open(menu, AssignPlatformActivity.class).get();
        assertEquals("Vehículo: \nABCD12", screen.<TextView>findViewById(R.id.textViewDetails).getText().toString());
        RadioGroup group = screen.findViewById(R.id.radioGroup);
        assertEquals(2, group.getChildCount());
        assertEquals("Anden 2", ((RadioButton) group.getChildAt(1)).getText().toString());
        // The finish button stays hidden until a platform is checked.
        assertEquals(View.GONE, screen.findViewById(R.id.buttonFinish).getVisibility());

        group.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonFinish).getVisibility());
        click(screen, R.id.buttonFinish);
        // The routes row gains platform_id only after the request is handled, so the wait polls
        // for the key. 202 is then expected for the second choice.
        waitUntil("platform assigned", () -> row("routes", 101).has("platform_id"));
        assertEquals(202, row("routes", 101).get("platform_id").getAsInt());
    }

    @Test
    public void operationIsStartedThenFinished() throws Exception {
        // A fixed GMT-3 zone, so the app and the test's own formatter render the start time with
        // the same offset.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-3"));
        OptionsMenuFragment menu = login("operador@acme.test", "clave123").get();
        click(menu, R.id.buttonOperationManagement);
        OperationManagementActivity screen = open(menu, OperationManagementActivity.class).get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        // The item count is known at once, but the views are bound later, and the row lookup
        // searches only laid-out children.
        waitUntil("rows", () -> list.getChildCount() == 3);
        View row = row(list, "ABCD12");
        assertEquals("Tipo: Descarga | Vehículo: ABCD12", text(row, R.id.textViewDetail2));
        assertEquals("Bodega Central", text(row, R.id.textViewName));
        SimpleDateFormat local = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        // start_time is stored as epoch millis. Formatted with the same local pattern, it must
        // equal the row's text.
        assertEquals(local.format(new Date(row("operations", 501).get("start_time").getAsLong())), text(row, R.id.textViewDetail3));
        assertEquals("Iniciar", text(row, R.id.buttonAction));

        row.findViewById(R.id.buttonAction).performClick();
        assertEquals("¿Está seguro de iniciar esta operación?\n\nDescarga", dialogText(screen, "yesno"));
        press(screen, "yesno", R.id.buttonPositive);
        // The row is looked up again on each poll, because the list may rebind after the update
        // and leave the old view stale.
        waitUntil("Finalizar", () -> text(row(list, "ABCD12"), R.id.buttonAction).equals("Finalizar"));
        // The status goes to 2 after starting and to 3 after finishing, read back from the store.
        assertEquals(2, row("operations", 501).get("operation_status_id").getAsInt());

        row(list, "ABCD12").findViewById(R.id.buttonAction).performClick();
        assertEquals("¿Está seguro de finalizar esta operación?\n\nDescarga", dialogText(screen, "yesno"));
        press(screen, "yesno", R.id.buttonPositive);
        waitUntil("Finalizado", () -> text(row(list, "ABCD12"), R.id.buttonAction).equals("Finalizado"));
        assertEquals(3, row("operations", 501).get("operation_status_id").getAsInt());
    }

    @Test
    public void routeWithoutPlatformsAndSchemaWithoutOperationsSaySo() {
        OptionsMenuFragment menu = login("operador@acme.test", "clave123").get();
        click(menu, R.id.buttonAssignPlatform);
        pickVehicle(menu, "EFGH34");
        waitForToast("No existen plataformas en la ruta seleccionada.");
        assertNotStarted(menu, AssignPlatformActivity.class);

        OptionsMenuFragment other = login("gamma@gamma.test", "clave123").get();
        click(other, R.id.buttonOperationManagement);
        waitForToast("No existen operaciones para el esquema seleccionado.");
        assertNotStarted(other, OperationManagementActivity.class);
    }

    private static void assertNotStarted(Activity from, Class<? extends Activity> screen) {
        // Each call removes one intent, so this drains the whole queue. An implicit intent
        // compares as null and never matches the screen's name.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            assertNotEquals(screen.getName(), next.getComponent() == null ? null : next.getComponent().getClassName());
        }
    }

    private static JsonObject row(String table, int id) {
        for (JsonElement e : BackendServer.start(8089).store().data().getAsJsonArray(table)) {
            // A linear scan by id. A missing row fails the test instead of returning null.
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        throw new AssertionError("no " + table + " " + id);
    }

    /** The list row of the operation of that vehicle. */
    private static View row(RecyclerView list, String vehicle) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches by the end of the detail text, which ends with the vehicle code, as in
            // "Tipo: Descarga | Vehículo: ABCD12".
            if (text(list.getChildAt(i), R.id.textViewDetail2).endsWith(vehicle)) return list.getChildAt(i);
        }
        throw new AssertionError("no row of " + vehicle);
    }

    private static String text(View row, int id) {
        return row.<TextView>findViewById(id).getText().toString();
    }
}
