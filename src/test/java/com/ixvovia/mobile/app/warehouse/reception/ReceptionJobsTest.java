/*
 * Drives the reception screens end to end against a local backend: each test logs in, opens a
 * screen from the options menu, feeds labels through the hardware scanner, the camera reader or
 * typed input, then checks both what the screen shows and what the backend store now holds. The
 * private helpers read the store's orders JSON, force a RecyclerView to lay out so its rows exist,
 * let the main looper run after spinner picks and dialog taps, and drive the vehicle search
 * dialog. Pickup and item tests choose a route through pickRoute before opening their screen.
 */
package com.ixvovia.mobile.app.warehouse.reception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixvovia.mobile.app.warehouse.Fragments.OptionsMenuFragment;
import com.ixvovia.mobile.app.warehouse.Fragments.ReceptionItemApprovedFragment;
import com.ixvovia.mobile.app.warehouse.Fragments.ReceptionItemRejectedFragment;
import com.ixvovia.mobile.app.warehouse.JobTestSupport;
import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.activities.ReceptionActivity;
import com.ixvovia.mobile.app.warehouse.activities.ReceptionItemsActivity;
import com.ixvovia.mobile.app.warehouse.activities.ReceptionPickupActivity;

import org.junit.Test;

import backend.BackendServer;
import backend.Store;

/** Issue 7: reception of boxes, of a route's pickups and of its accepted and rejected orders' items. */
public class ReceptionJobsTest extends JobTestSupport {

    /**
     * Each lookup goes through BackendServer.start on port 8089 and reads its store, so assertions
     * see what the app has sent by then.
     */
    private static Store store() {
        return BackendServer.start(8089).store();
    }

    /**
     * Scans the store's "orders" array in order and returns the first object with that id, or
     * null; callers chain calls on the result, so an unknown id throws instead of failing an
     * assertion.
     */
    private static JsonObject order(int id) {
        for (JsonElement e : store().data().getAsJsonArray("orders")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** load_status_id of the order's pickup or item with that id. */
    private static int partStatus(int orderId, String kind, int id) {
        // kind names an array inside the order, "pickups" or "items" here; an id not found gives
        // -1, which fails any status assertion rather than throwing.
        for (JsonElement e : order(orderId).getAsJsonArray(kind)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject().get("load_status_id").getAsInt();
        }
        return -1;
    }

    /** The row at that position, laid out as on screen. */
    private static View row(RecyclerView list, int position) {
        // A RecyclerView binds no rows until measured and laid out, so an exact 1080 by 1920 area
        // is forced first; repeating this inside waitUntil re-lays the list on each poll, so fresh
        // data is seen, and a position outside the laid-out area yields a null holder and throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void choose(Spinner spinner, int position) {
        // Idling the main looper lets the selection listener and whatever it posts run before the
        // test checks toasts or counts.
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of the dialog shown under that tag. */
    private static void tapInDialog(FragmentActivity activity, String tag, int id) {
        // The button is searched in the dialog's own window, not the activity's, since a dialog's
        // views live there.
        DialogFragment dialog = waitForFragment(activity, tag);
        dialog.getDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Menu button, then the routes searcher: types the vehicle code, searches and taps the first route found. */
    private static void pickRoute(OptionsMenuFragment menu, int button, String vehicleCode) {
        click(menu, button);
        // The route search dialog opens under the tag "vehicle"; its root view is reached through
        // the code field so every control in that window can be found.
        DialogFragment dialog = waitForFragment(menu, "vehicle");
        View view = dialog.getDialog().findViewById(R.id.editTextCode).getRootView();
        ((EditText) view.findViewById(R.id.editTextCode)).setText(vehicleCode);
        view.findViewById(R.id.buttonSearch).performClick();
        RecyclerView routes = view.findViewById(R.id.mRecyclerView);
        // Results arrive from the backend asynchronously, so the list is polled until it has a row
        // before the first route is tapped.
        waitUntil("routes of " + vehicleCode, () -> routes.getAdapter().getItemCount() > 0);
        row(routes, 0).findViewById(R.id.view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void boxReceptionReceivesEachLabelAndGroupsItByOrder() throws Exception {
        OptionsMenuFragment menu = login("operador@acme.test", "clave123").get();
        click(menu, R.id.buttonReception);
        ReceptionActivity screen = open(menu, ReceptionActivity.class).get();
        RecyclerView list = screen.findViewById(R.id.mRecyclerView);

        // Per the assertions, the third segment is the order and the last the box number: this
        // read receives box 1 of order 1001, and the group shows address code A01.
        scannerReads("A01-STG-1001-1");
        waitForToast("Exito, continúe.");
        assertEquals("received", store().boxState("1001", 1));
        View group = row(list, 0);
        assertEquals("A01", text(group, R.id.textViewAddressCode));
        assertEquals("Av. Providencia 1234", text(group, R.id.textViewAddress));
        assertEquals("ABCD12 (Secuencia: 1)\nZona: Z1", text(group, R.id.textViewVehicleCode));

        // The camera permission is granted first so the camera button starts the reader instead of
        // asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(screen, R.id.mButtonCamera);
        zxingReads(screen, "A02-STG-1002-2");
        // Orders 1001 and 1002 make two groups, one box each.
        waitUntil("second group", () -> "2 Grupo(s), 2 Caja(s)".equals(text(screen.getWindow().getDecorView(), R.id.textViewCount)));
        assertEquals("received", store().boxState("1002", 2));

        // typing needs a supervisor's signature QR, read here by the dialog's camera
        EditText field = screen.findViewById(R.id.mEditTextOt);
        // The field starts disabled; only the menu action followed by a supervisor QR read enables
        // it.
        assertFalse(field.isEnabled());
        shadowOf(screen).clickMenuItem(R.id.action_enable_field);
        tapInDialog(screen, "signature", R.id.buttonScan);
        // The QR is built from the current clock.
        zxingReads(screen, supervisorQr(3, System.currentTimeMillis()));
        waitForToast("Ingreso manual habilitado.");
        assertTrue(field.isEnabled());
        type(screen, R.id.mEditTextOt, "A01-STG-1001-3");
        click(screen, R.id.mButtonAdd);
        // The typed label is a third box of order 1001, so groups stay at 2 while boxes go to 3,
        // and that group's row then counts 2 boxes.
        waitUntil("third box", () -> "2 Grupo(s), 3 Caja(s)".equals(text(screen.getWindow().getDecorView(), R.id.textViewCount)));
        assertEquals("received", store().boxState("1001", 3));
        assertEquals("Cajas\n2", text(row(list, 0), R.id.textViewItem));

        click(screen, R.id.buttonFinish);
        // Finish closes the screen at once, without the confirmation that back asks for.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void boxReceptionRefusesBadLabelsFiltersAndAsksBeforeLeaving() {
        OptionsMenuFragment menu = login("operador@acme.test", "clave123").get();
        click(menu, R.id.buttonReception);
        ReceptionActivity screen = open(menu, ReceptionActivity.class).get();
        RecyclerView list = screen.findViewById(R.id.mRecyclerView);

        scannerReads("A01-STG-1001-1");
        waitForToast("Exito, continúe.");
        // The pipe-separated form of an already received label is refused as a duplicate, and the
        // toast names it in its dash form.
        scannerReads("A01|STG|1001|1");
        waitForToast("La etiqueta A01-STG-1001-1 ya fue insertada.");
        // Three segments instead of four make the code invalid.
        scannerReads("A01-STG-1001");
        waitForToast("Código invalido.");
        scannerReads("A99-STG-9999-1");
        waitForToast("La orden 9999 no existe.");
        // Box 2 of order 1004 is received while box 1 stays "booked": receiving one box leaves the
        // order's other boxes alone.
        scannerReads("A04-STG-1004-2");
        waitForToast("Exito, continúe.");
        assertEquals("2 Grupo(s), 2 Caja(s)", text(screen.getWindow().getDecorView(), R.id.textViewCount));
        assertEquals("booked", store().boxState("1004", 1));

        // With the backend out of reach the label is not added and the user is told.
        BackendServer.stop();
        scannerReads("A01-STG-1001-2");
        waitForToast("Error de conexión");
        // The failed read leaves both counts unchanged.
        assertEquals("2 Grupo(s), 2 Caja(s)", text(screen.getWindow().getDecorView(), R.id.textViewCount));

        SearchView search = screen.findViewById(R.id.searchView);
        // The lowercase query still matches the A04 group, leaving one row.
        search.setQuery("a04", false);
        waitUntil("filtered list", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("1004", text(row(list, 0), R.id.textViewCode));

        // Back with groups on screen opens a yes/no dialog; the screen stays open until the
        // positive button is tapped.
        screen.onBackPressed();
        DialogFragment ask = waitForFragment(screen, "yesno");
        assertEquals("Está en medio de una operación.\n¿Desea salir?", text(ask.getDialog().getWindow().getDecorView(), R.id.textViewMessage));
        assertFalse(screen.isFinishing());
        tapInDialog(screen, "yesno", R.id.buttonPositive);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void transferUserTakesTheWholeLabelWithItsLastTwelveCharactersAsCode() {
        OptionsMenuFragment menu = login("transfer@acme.test", "clave123").get();
        click(menu, R.id.buttonReception);
        ReceptionActivity screen = open(menu, ReceptionActivity.class).get();

        // For this user the whole label is taken, and its last twelve characters become the group
        // code and the box's order code.
        scannerReads("TRF-STG-100000000042");
        waitForToast("Exito, continúe.");
        assertEquals("received", store().boxState("100000000042", 1));
        View group = row(screen.findViewById(R.id.mRecyclerView), 0);
        assertEquals("100000000042", text(group, R.id.textViewCode));
        assertEquals("EFGH34 (Secuencia: 2)\nZona: Z7", text(group, R.id.textViewVehicleCode));
        // Repeating the same label is refused, so the counts stay at one group and one box.
        scannerReads("TRF-STG-100000000042");
        waitForToast("La etiqueta TRF-STG-100000000042 ya fue insertada.");
        assertEquals("1 Grupo(s), 1 Caja(s)", text(screen.getWindow().getDecorView(), R.id.textViewCount));

        // Transfer groups have no address code: a search leaves them out, and clearing it lists them again.
        RecyclerView list = screen.findViewById(R.id.mRecyclerView);
        SearchView search = screen.findViewById(R.id.searchView);
        search.setQuery("0042", false);
        waitUntil("filtered list", () -> list.getAdapter().getItemCount() == 0);
        search.setQuery("", false);
        waitUntil("whole list", () -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void pickupReceptionReceivesARoutesPickupsAndClosesWhenAllOrdersAreReceived() {
        OptionsMenuFragment menu = login("operador@acme.test", "clave123").get();
        // Route QRST90 has pickups; the details line shows its vehicle.
        pickRoute(menu, R.id.buttonReceptionPickup, "QRST90");
        ReceptionPickupActivity screen = open(menu, ReceptionPickupActivity.class).get();
        assertEquals("Vehículo: \nQRST90", text(screen.getWindow().getDecorView(), R.id.textViewDetails));
        RecyclerView list = screen.findViewById(R.id.recyclerView);

        // Order 1 lists two pickups and shows the finish button.
        choose(screen.findViewById(R.id.spinnerOrder), 1);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonFinish).getVisibility());
        // Tapping a row asks for confirmation; after yes, the row's check image appears once the
        // backend has answered.
        row(list, 0).findViewById(R.id.view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tapInDialog(screen, "yesno", R.id.buttonPositive);
        waitUntil("pickup received", () -> row(list, 0).findViewById(R.id.imageView).getVisibility() == View.VISIBLE);
        assertEquals("Zona: Z1\nVehículo: QRST90", text(row(list, 0), R.id.textViewDetail));
        // 20 is the status the store holds for a received pickup; an untouched pickup still holds
        // 1, as the refusal test checks.
        assertEquals(20, partStatus(2001, "pickups", 3001));

        // A lowercase read still matches pickup 3002.
        scannerReads("pk3002");
        waitUntil("scanned pickup received", () -> row(list, 1).findViewById(R.id.imageView).getVisibility() == View.VISIBLE);
        assertEquals(20, partStatus(2001, "pickups", 3002));

        click(screen, R.id.buttonFinish);
        // Confirming finish closes the screen and moves the order itself to status 20.
        tapInDialog(screen, "ysno", R.id.buttonPositive);
        waitUntil("screen closed", screen::isFinishing);
        assertEquals(20, order(2001).get("load_status_id").getAsInt());

        // a later read of the route shows the order received
        pickRoute(menu, R.id.buttonReceptionPickup, "QRST90");
        ReceptionPickupActivity again = open(menu, ReceptionPickupActivity.class).get();
        choose(again.findViewById(R.id.spinnerOrder), 1);
        // With order 2001 now received, choosing it again is refused.
        waitForToast("Orden ya fue recepcionada.");
    }

    @Test
    public void pickupReceptionRefusals() {
        OptionsMenuFragment menu = login("operador@acme.test", "clave123").get();
        // Route ABCD12 has no pickups, so only a toast appears and no pickup screen is opened.
        pickRoute(menu, R.id.buttonReceptionPickup, "ABCD12");
        waitForToast("No existen pickups en la ruta seleccionada.");

        pickRoute(menu, R.id.buttonReceptionPickup, "QRST90");
        ReceptionPickupActivity screen = open(menu, ReceptionPickupActivity.class).get();
        Spinner orders = screen.findViewById(R.id.spinnerOrder);
        // Scanning or reading before an order is chosen is refused; the read finds nothing to
        // match.
        click(screen, R.id.scanButton);
        waitForToast("Debes seleccionar una orden");
        scannerReads("PK3001");
        waitForToast("No encontrado PK3001");
        choose(orders, 2);
        waitForToast("Orden ya fue recepcionada.");
        // Order 3 has no pickups, so finish stays hidden.
        choose(orders, 3);
        waitForToast("Orden seleccionada no contiene pickups.");
        assertEquals(View.GONE, screen.findViewById(R.id.buttonFinish).getVisibility());
        choose(orders, 1);
        // PK3003 is not a pickup of order 2001, and pickup 3001 stays at status 1 after these
        // refusals.
        scannerReads("PK3003");
        waitForToast("No encontrado PK3003");
        assertEquals(1, partStatus(2001, "pickups", 3001));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void itemReceptionReceivesEachTabsOrdersAndScansGoToTheTabOnScreen() {
        OptionsMenuFragment menu = login("operador@acme.test", "clave123").get();
        pickRoute(menu, R.id.buttonReceptionItem, "QRST90");
        ReceptionItemsActivity screen = open(menu, ReceptionItemsActivity.class).get();
        TabLayout tabs = screen.findViewById(R.id.tabLayout);
        assertEquals("Ordenes Aceptadas", tabs.getTabAt(0).getText().toString());
        assertEquals("Ordenes Rechazadas", tabs.getTabAt(1).getText().toString());
        ViewPager pager = screen.findViewById(R.id.viewPager);
        Fragment approved = null, rejected = null;
        // The pager creates the tab fragments, so they are found by type in the fragment manager.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof ReceptionItemApprovedFragment) approved = f;
            if (f instanceof ReceptionItemRejectedFragment) rejected = f;
        }
        View accepted = approved.getView(), refused = rejected.getView();
        Spinner acceptedOrders = accepted.findViewById(R.id.spinnerOrder);
        // Three entries on the accepted tab against two on the rejected one; entry 1 is rendered
        // through the adapter to read its label.
        assertEquals(3, acceptedOrders.getCount());
        assertEquals("I2004", text(acceptedOrders.getAdapter().getView(1, null, acceptedOrders), android.R.id.text1));
        assertEquals(2, ((Spinner) refused.findViewById(R.id.spinnerOrder)).getCount());

        choose(acceptedOrders, 1);
        RecyclerView acceptedItems = accepted.findViewById(R.id.recyclerView);
        // With the accepted tab on screen, the hardware read goes to its list.
        scannerReads("IT4001");
        waitUntil("scanned item received", () -> row(acceptedItems, 0).findViewById(R.id.imageView).getVisibility() == View.VISIBLE);
        row(acceptedItems, 1).findViewById(R.id.view).performClick();
        tapInDialog(screen, "yesno", R.id.buttonPositive);
        waitUntil("tapped item received", () -> row(acceptedItems, 1).findViewById(R.id.imageView).getVisibility() == View.VISIBLE);
        assertEquals(20, partStatus(2004, "items", 4001));
        assertEquals(20, partStatus(2004, "items", 4002));

        // After switching tabs, the same read goes to the rejected order, which lacks IT4001.
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        choose(refused.findViewById(R.id.spinnerOrder), 1);
        RecyclerView refusedItems = refused.findViewById(R.id.recyclerView);
        scannerReads("IT4001");
        waitForToast("No encontrado IT4001");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        refused.findViewById(R.id.scanButton).performClick();
        // A lowercase camera read still matches item 4003.
        zxingReads(screen, "it4003");
        waitUntil("camera item received", () -> row(refusedItems, 0).findViewById(R.id.imageView).getVisibility() == View.VISIBLE);
        assertEquals(20, partStatus(2005, "items", 4003));
        // Item 4004 stays at 1, yet confirming finish still sets order 2005 to 20.
        assertEquals(1, partStatus(2005, "items", 4004));

        refused.findViewById(R.id.buttonFinish).performClick();
        tapInDialog(screen, "ysno", R.id.buttonPositive);
        waitUntil("screen closed", screen::isFinishing);
        assertEquals(20, order(2005).get("load_status_id").getAsInt());
    }
}
