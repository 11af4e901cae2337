/*
 * Drives route reception and route creation through the options menu under Robolectric, against
 * the same local backend, and reuses ManifestJobsTest's login constants and static helpers. The
 * reception tests pick a crossdock plate, scan labels, check how each group row shows the vehicle
 * code and its sequence, and close the reception. The creation test searches for a vehicle, adds
 * orders by scanner and by hand, and confirms the route. It then checks that the orders point at
 * the new route and that the manifest menu lists it. A last test covers the messages shown when a
 * user has no vehicles.
 */
package com.ixvovia.mobile.app.warehouse.manifest;

import static com.ixvovia.mobile.app.warehouse.manifest.ManifestJobsTest.OPERATOR;
import static com.ixvovia.mobile.app.warehouse.manifest.ManifestJobsTest.PASSWORD;
import static com.ixvovia.mobile.app.warehouse.manifest.ManifestJobsTest.SUPERVISOR;
import static com.ixvovia.mobile.app.warehouse.manifest.ManifestJobsTest.answer;
import static com.ixvovia.mobile.app.warehouse.manifest.ManifestJobsTest.pickVehicle;
import static com.ixvovia.mobile.app.warehouse.manifest.ManifestJobsTest.row;
import static com.ixvovia.mobile.app.warehouse.manifest.ManifestJobsTest.showPending;
import static com.ixvovia.mobile.app.warehouse.manifest.ManifestJobsTest.store;
import static com.ixvovia.mobile.app.warehouse.manifest.ManifestJobsTest.supervisorSigns;
import static com.ixvovia.mobile.app.warehouse.manifest.ManifestJobsTest.tapRow;
import static com.ixvovia.mobile.app.warehouse.manifest.ManifestJobsTest.text;
import static com.ixvovia.mobile.app.warehouse.manifest.ManifestJobsTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.ixvovia.mobile.app.warehouse.Fragments.OptionsMenuFragment;
import com.ixvovia.mobile.app.warehouse.JobTestSupport;
import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.activities.CreateRouteActivity;
import com.ixvovia.mobile.app.warehouse.activities.ReceptionRouteActivity;
import com.ixvovia.mobile.app.warehouse.activities.ShowPendingActivity;

import org.junit.Before;
import org.junit.Test;

/** Receiving a crossdock route and creating a route, from the menu, against the backend stand-in. */
public class RouteJobsTest extends JobTestSupport {

    @Before
    public void cameraAllowed() {
        // Only the camera permission is granted before each test; these flows take no photos.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void receivesTheBoxesOfACrossdockRoute() throws Exception {
        OptionsMenuFragment menu = login(OPERATOR, PASSWORD).get();
        // Route reception uses the same vehicle dialog as loading, so pickVehicle serves both.
        click(menu, R.id.buttonRouteReception);
        pickVehicle(menu, "MNOP78");
        ReceptionRouteActivity reception = open(menu, ReceptionRouteActivity.class).get();
        assertEquals("Recepción de ruta - MNOP78", text(reception, R.id.textViewTitle));
        // The route arrives with one group of one box.
        assertEquals("1 Grupo(s), 1 Caja(s)", text(reception, R.id.textViewCount));

        // Box 2 of order 1005 is received, and the server records it as received.
        scannerReads("A05-STG-1005-2");
        waitForToast("Exito, continúe.");
        assertEquals("received", store().boxState("1005", 2));
        RecyclerView groups = reception.findViewById(R.id.mRecyclerView);
        // The group row joins the plate, the order's sequence and its zone across two lines.
        assertEquals("MNOP78 (Secuencia: 1)\nZona: Z4",
                row(groups, "1005").<TextView>findViewById(R.id.textViewVehicleCode).getText().toString());

        scannerReads("A07-STG-1007-1");
        // A box from another route asks for the supervisor and produces an event; the server keeps
        // that box loaded.
        supervisorSigns(reception, supervisorQr(SUPERVISOR, System.currentTimeMillis()));
        waitForDialog(reception, "Evento generado exitosamente, continúe.");
        assertEquals("loaded", store().boxState("1007", 1));
        assertEquals("A07-STG-1007-1", store().data().getAsJsonArray("events").get(0).getAsJsonObject().get("complete_code").getAsString());

        ShowPendingActivity pending = showPending(reception);
        // Pending now counts two groups with one box each.
        assertEquals("2 Grupo(s), 2 Caja(s)", text(pending, R.id.textViewTitle));

        click(reception, R.id.buttonFinish);
        // Confirming the finish stores the reception with its vehicle result and the two boxes,
        // and closes the screen.
        answer(reception, "¿Está seguro de generar recepción?", R.id.buttonPositive);
        waitForToast("Recepción terminada.");
        assertTrue(reception.isFinishing());
        JsonObject closed = store().data().getAsJsonArray("receptions").get(0).getAsJsonObject();
        assertEquals(103, closed.get("vehicle_result_id").getAsInt());
        assertEquals(2, closed.getAsJsonArray("boxes").size());
    }

    @Test
    public void receivesARouteWhoseOrderHasNoSequence() {
        // Sets position to JSON null on order 1005 before login, so the app receives a null
        // sequence for the route.
        for (JsonElement e : store().data().getAsJsonArray("orders")) {
            if (e.getAsJsonObject().get("code").getAsString().equals("1005")) e.getAsJsonObject().add("position", JsonNull.INSTANCE);
        }
        OptionsMenuFragment menu = login(OPERATOR, PASSWORD).get();
        click(menu, R.id.buttonRouteReception);
        pickVehicle(menu, "MNOP78");
        ReceptionRouteActivity reception = open(menu, ReceptionRouteActivity.class).get();
        assertEquals("1 Grupo(s), 1 Caja(s)", text(reception, R.id.textViewCount));
        // With no sequence, the row shows only the plate, without the sequence or zone text.
        assertEquals("MNOP78", row(reception.findViewById(R.id.mRecyclerView), "1005")
                .<TextView>findViewById(R.id.textViewVehicleCode).getText().toString());
    }

    @Test
    public void createsARouteThatIsThenListedForLoading() {
        OptionsMenuFragment menu = login(OPERATOR, PASSWORD).get();
        click(menu, R.id.buttonCreateRoute);
        DialogFragment search = waitForFragment(menu, "vehicle");
        // The search text is lowercase, yet the IJKL56 row is expected, so the search must match
        // regardless of case.
        search.getView().<EditText>findViewById(R.id.editTextCode).setText("ijkl");
        search.getView().findViewById(R.id.buttonSearch).performClick();
        tapRow(search.getView().findViewById(R.id.mRecyclerView), "IJKL56", R.id.view);
        CreateRouteActivity create = open(menu, CreateRouteActivity.class).get();
        assertEquals("Crear ruta - IJKL56", text(create, R.id.textViewTitle));

        // The first order comes from the scanner and the second is typed; both go through the same
        // add step.
        scannerReads("1008");
        waitForToast("Exito, continúe.");
        type(create, R.id.mEditTextOt, "1009");
        click(create, R.id.mButtonAdd);
        waitUntil("two orders", () -> text(create, R.id.textViewCount).equals("2 Orden(es)"));
        type(create, R.id.mEditTextOt, "1004");
        click(create, R.id.mButtonAdd);
        // Order 1004 is refused because it is not an unassigned order, and the count stays at 2.
        waitForDialog(create, "No se encontraron órdenes sin asignar con el código 1004.");

        click(create, R.id.buttonFinish);
        // The confirmation and the success message both state the order count, and accepting the
        // second one closes the screen.
        answer(create, "¿Está seguro de crear la ruta con 2 orden(es)?", R.id.buttonPositive);
        answer(create, "Ruta creada exitosamente para el vehículo IJKL56 con 2 orden(es).", R.id.buttonAccept);
        assertTrue(create.isFinishing());
        JsonObject route = null;
        // Keeps the last route whose vehicle_id is 3; if none exists, route stays null and reading
        // its id fails.
        for (JsonElement e : store().data().getAsJsonArray("routes")) {
            if (e.getAsJsonObject().get("vehicle_id").getAsInt() == 3) route = e.getAsJsonObject();
        }
        int routeId = route.get("id").getAsInt();
        for (JsonElement e : store().data().getAsJsonArray("orders")) {
            String code = e.getAsJsonObject().get("code").getAsString();
            if (code.equals("1008") || code.equals("1009")) {
                // Both added orders now point to the new route through vehicle_result_id.
                assertEquals(routeId, e.getAsJsonObject().get("vehicle_result_id").getAsInt());
            }
        }

        click(menu, R.id.buttonManifest);
        DialogFragment routes = waitForFragment(menu, "vehicle");
        // The manifest menu's vehicle dialog lists the new route's plate.
        waitUntil("new route listed", () -> row(routes.getView().findViewById(R.id.mRecyclerView), "IJKL56") != null);
    }

    @Test
    public void vehicleListsSayWhenThereIsNothingToChoose() {
        // This user has no planned vehicles, so the manifest button only shows a toast.
        OptionsMenuFragment menu = login("gamma@gamma.test", PASSWORD).get();
        click(menu, R.id.buttonManifest);
        waitForToast("Sin vehículos planificados.");
        click(menu, R.id.buttonCreateRoute);
        DialogFragment search = waitForFragment(menu, "vehicle");
        // The create-route search for ABCD12 finds nothing for this user.
        search.getView().<EditText>findViewById(R.id.editTextCode).setText("ABCD12");
        search.getView().findViewById(R.id.buttonSearch).performClick();
        waitForToast("No se encontraron vehículos.");
    }
}
