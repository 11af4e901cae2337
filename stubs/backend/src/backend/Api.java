package backend;

import backend.BackendServer.ApiError;
import backend.BackendServer.Reply;
import backend.BackendServer.Request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The endpoints of the REST backend stand-in: each computes its answer from the request and the
 * {@link Store}, and keeps what it changes. Errors are JSON objects with "message" (and "code" or
 * "detail" where the app reads them).
 */
class Api {
    private static final String W = "/api/mobile/warehouse";
    private static final String ORG = "/organizations/(\\d+)";
    private static final SecureRandom RANDOM = new SecureRandom();

    interface Handler {
        Object handle(Store s, Request r, String[] p);
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    private final List<Route> routes = Arrays.asList(
            new Route("POST", "/api/mobile/v2/sessions/login", this::login),
            new Route("POST", "/api/mobile/v2/sessions/set_password", this::setPassword),
            new Route("GET", "/api/mobile/v2/sessions/logout", this::logout),
            new Route("GET", W + "/v2" + ORG + "/schemas", this::schemas),
            new Route("GET", W + "/v2" + ORG + "/product_lines", this::productLines),
            new Route("GET", W + "/v2" + ORG + "/signature", this::getSignature),
            new Route("PUT", W + "/v2" + ORG + "/signature", this::putSignature),
            new Route("POST", W + "/v3" + ORG + "/orders/produced", this::produce),
            new Route("POST", W + "/v3" + ORG + "/orders", this::book),
            new Route("POST", W + "/v3" + ORG + "/orders/loaded", this::load),
            new Route("POST", W + "/v3" + ORG + "/orders/event", this::event),
            new Route("POST", W + "/v3" + ORG + "/orders/delete", this::delete),
            new Route("POST", W + "/v3" + ORG + "/orders/receive_route", this::receiveRoute),
            new Route("POST", W + "/v3" + ORG + "/orders/receive", this::receive),
            new Route("GET", W + "/v2" + ORG + "/vehicle_results", this::routesList),
            new Route("POST", W + "/v2" + ORG + "/vehicle_results", this::createRoute),
            new Route("GET", W + "/v2" + ORG + "/vehicle_results/(\\d+)", this::routeBoxes),
            new Route("GET", W + "/v2" + ORG + "/vehicles", this::vehicles),
            new Route("GET", "/api/mobile/v2" + ORG + "/orders", this::unassignedOrders),
            new Route("GET", W + "/v4" + ORG + "/vehicle_results", this::routesByVehicle),
            new Route("GET", W + "/v4" + ORG + "/vehicle_results/(\\d+)", this::routeOrders),
            new Route("PUT", W + "/v4" + ORG + "/vehicle_results/(\\d+)/pickups/(\\d+)/receive", (s, r, p) -> receivePart(s, r, p, "pickups")),
            new Route("PUT", W + "/v4" + ORG + "/vehicle_results/(\\d+)/items/(\\d+)/receive", (s, r, p) -> receivePart(s, r, p, "items")),
            new Route("PUT", W + "/v4" + ORG + "/vehicle_results/(\\d+)/orders/(\\d+)/receive", this::receiveOrder),
            new Route("GET", W + "/v4" + ORG + "/platforms/(\\d+)", this::platforms),
            new Route("PUT", W + "/v4" + ORG + "/platforms/(\\d+)", this::assignPlatform),
            new Route("GET", W + "/v2" + ORG + "/checklists", this::checklists),
            new Route("GET", W + "/v2" + ORG + "/checklists/(\\d+)", this::checklist),
            new Route("POST", W + "/v2" + ORG + "/checklist_results", this::checklistResult),
            new Route("GET", W + "/v2" + ORG + "/operations", this::operations),
            new Route("PUT", W + "/v2" + ORG + "/operations/(\\d+)", this::updateOperation));

    Reply dispatch(Store s, Request r) {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(r.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(r.method)) continue;
            String[] p = new String[m.groupCount()];
            for (int i = 0; i < p.length; i++) p[i] = m.group(i + 1);
            if (!r.path.endsWith("/sessions/login")) authenticate(s, r);
            if (r.path.contains("/organizations/") && Integer.parseInt(p[0]) != Store.num(r.user, "organization_id")) {
                throw new ApiError(403, message("No tiene acceso a esta organización."));
            }
            Object out = route.handler.handle(s, r, p);
            return out instanceof Reply ? (Reply) out : Reply.json(200, (JsonObject) out);
        }
        throw new ApiError(pathKnown ? 405 : 404, message((pathKnown ? "Método no permitido: " : "Ruta no encontrada: ") + r.method + " " + r.path));
    }

    private void authenticate(Store s, Request r) {
        String email = r.header("X-User-Email");
        String token = r.header("Authorization");
        Integer userId = token == null ? null : s.tokens.get(token);
        JsonObject user = userId == null ? null : s.byId("users", userId);
        if (user == null || email == null || !email.equalsIgnoreCase(Store.str(user, "email"))) {
            throw new ApiError(401, message("Sesión inválida o expirada."));
        }
        r.user = user;
        r.token = token;
    }

    static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    /** A new object with those keys of from (deep copies). */
    private static JsonObject copy(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String key : keys) o.add(key, from.get(key) == null ? JsonNull.INSTANCE : from.get(key).deepCopy());
        return o;
    }

    private static JsonObject success() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    private static JsonObject success(JsonElement data) {
        JsonObject o = success();
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return o;
    }

    private static ApiError refuse(int status, String text) {
        return new ApiError(status, message(text));
    }

    /** A refusal read as {"detail":[...]} by some screens and as "message" by others. */
    private static ApiError refuseDetail(List<String> details) {
        JsonObject o = message(String.join("\n", details));
        JsonArray detail = new JsonArray();
        details.forEach(detail::add);
        o.add("detail", detail);
        return new ApiError(422, o);
    }

    private static int org(Request r) {
        return Store.num(r.user, "organization_id");
    }

    private static int bodyInt(JsonObject body, String key) {
        JsonElement e = body.get(key);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsInt();
        } catch (RuntimeException ex) {
            throw refuse(400, "Campo " + key + " inválido.");
        }
    }

    // ---------------------------------------------------------------- sessions

    private Object login(Store s, Request r, String[] p) {
        JsonObject credentials = r.body.has("user") && r.body.get("user").isJsonObject() ? r.body.getAsJsonObject("user") : new JsonObject();
        String email = Store.str(credentials, "email");
        String password = Store.str(credentials, "password");
        JsonObject user = email == null ? null : s.first("users", u -> email.trim().equalsIgnoreCase(Store.str(u, "email")));
        if (user == null || !Store.str(user, "password").equals(password)) {
            throw refuse(401, "Email o contraseña incorrectos.");
        }
        JsonObject role = s.role(user);
        boolean allowed = false;
        if (r.body.has("role_id") && r.body.get("role_id").isJsonArray()) {
            for (JsonElement id : r.body.getAsJsonArray("role_id")) allowed |= id.getAsInt() == Store.num(role, "role_id");
        }
        if (!allowed) throw refuse(403, "El usuario no tiene un rol habilitado para esta aplicación.");
        if (user.has("active") && !Store.flag(user, "active")) {
            JsonObject out = message("El usuario está desactivado.");
            out.addProperty("success", false);
            return out;
        }
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        s.tokens.put(token.toString(), Store.num(user, "id"));

        JsonObject out = success();
        out.add("user", copy(user, "id", "email", "full_name", "has_signature"));
        out.add("auth_token", wrap("token", new JsonPrimitive(token.toString())));
        JsonObject roleOut = new JsonObject();
        roleOut.add("organization_id", user.get("organization_id"));
        roleOut.add("role_id", role.get("role_id"));
        roleOut.addProperty("is_transfer", Store.flag(role, "is_transfer"));
        roleOut.add("actions", role.has("actions") ? role.get("actions").deepCopy() : new JsonArray());
        if (role.has("actions_v2")) roleOut.add("actions_v2", role.get("actions_v2").deepCopy());
        JsonArray roles = new JsonArray();
        roles.add(roleOut);
        out.add("roles", roles);
        out.addProperty("require_change_password", Store.flag(user, "require_change_password"));
        return out;
    }

    private Object setPassword(Store s, Request r, String[] p) {
        String password = Store.str(r.body, "password");
        List<String> errors = new ArrayList<>();
        if (password == null || password.trim().length() < 8) errors.add("La contraseña debe tener al menos 8 caracteres.");
        else if (password.equals(Store.str(r.user, "password"))) errors.add("La contraseña debe ser distinta a la actual.");
        if (!errors.isEmpty()) {
            JsonObject base = new JsonObject();
            JsonArray list = new JsonArray();
            errors.forEach(list::add);
            base.add("base", list);
            throw new ApiError(422, wrap("message", base));
        }
        r.user.addProperty("password", password);
        r.user.addProperty("require_change_password", false);
        return success();
    }

    private Object logout(Store s, Request r, String[] p) {
        s.tokens.remove(r.token);
        return success();
    }

    // ---------------------------------------------------------------- organization data

    private Object schemas(Store s, Request r, String[] p) {
        JsonArray list = new JsonArray();
        for (JsonObject schema : s.where("schemas", o -> Store.num(o, "organization_id") == org(r))) {
            list.add(copy(schema, "id", "name", "code"));
        }
        return wrap("schemas", list);
    }

    private Object productLines(Store s, Request r, String[] p) {
        JsonArray list = new JsonArray();
        for (JsonObject line : s.where("product_lines", o -> Store.num(o, "organization_id") == org(r))) {
            list.add(copy(line, "id", "line"));
        }
        return wrap("product_lines", list);
    }

    /** The user's newest signature_*.jpg in the S3 stand-in's users/<id>/ folder, or null. */
    private static File newestSignature(JsonObject user) {
        File[] files = new File(Store.bucketDir(), "users/" + Store.num(user, "id"))
                .listFiles((dir, name) -> name.startsWith("signature_") && name.endsWith(".jpg"));
        if (files == null || files.length == 0) return null;
        return Arrays.stream(files).max(Comparator.comparing(File::getName)).get();
    }

    private Object getSignature(Store s, Request r, String[] p) {
        File file = newestSignature(r.user);
        if (file == null) throw refuse(404, "El usuario no tiene firma registrada.");
        try {
            return new Reply(200, "image/jpeg", Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw refuse(500, "No se pudo leer la firma.");
        }
    }

    private Object putSignature(Store s, Request r, String[] p) {
        File file = newestSignature(r.user);
        if (file == null) throw refuse(422, "No se encontró la firma del usuario.");
        r.user.addProperty("has_signature", true);
        JsonObject out = success();
        out.addProperty("signature", "users/" + Store.num(r.user, "id") + "/" + file.getName());
        return out;
    }

    // ---------------------------------------------------------------- boxes

    private static final List<String> STATES = Arrays.asList("pending", "produced", "booked", "loaded", "received", "missing");
    private static final String[] STATE_NAMES = {"pendiente", "producida", "embarcada", "cargada", "recibida", "faltante"};

    /** One listed box: its order and box objects and the request item. */
    private static final class Box {
        JsonObject order;
        JsonObject box;
        JsonObject item;

        String state() {
            return box.get("state").getAsString();
        }

        void setState(String state) {
            box.addProperty("state", state);
        }

        String stateName() {
            return STATE_NAMES[STATES.indexOf(state())];
        }
    }

    /** Resolves every item of body.orders to a box of a known order of the organization, or refuses. */
    private List<Box> boxes(Store s, Request r) {
        if (!r.body.has("orders") || !r.body.get("orders").isJsonArray() || r.body.getAsJsonArray("orders").size() == 0) {
            throw refuse(422, "Debe enviar al menos una caja.");
        }
        List<Box> list = new ArrayList<>();
        for (JsonElement e : r.body.getAsJsonArray("orders")) {
            JsonObject item = e.getAsJsonObject();
            String code = Store.str(item, "code");
            JsonObject order = code == null ? null
                    : s.findOrder(org(r), code, Store.str(item, "address_code"), Store.str(item, "schema_code"));
            if (order == null) throw refuse(404, "La orden " + code + " no existe.");
            int number;
            try {
                number = Integer.parseInt(String.valueOf(Store.str(item, "units")).trim());
            } catch (NumberFormatException ex) {
                throw refuse(422, "Número de caja inválido en " + Store.str(item, "complete_code") + ".");
            }
            JsonArray boxes = order.getAsJsonArray("boxes");
            if (number < 1 || number > boxes.size()) {
                throw refuse(422, "La orden " + code + " no tiene la caja " + number + " (tiene " + boxes.size() + ").");
            }
            Box box = new Box();
            box.order = order;
            box.box = boxes.get(number - 1).getAsJsonObject();
            box.item = item;
            list.add(box);
        }
        return list;
    }

    /** The listed boxes, none when body.orders is absent or empty. */
    private List<Box> listed(Store s, Request r) {
        boolean any = r.body.has("orders") && r.body.get("orders").isJsonArray() && r.body.getAsJsonArray("orders").size() > 0;
        return any ? boxes(s, r) : new ArrayList<>();
    }

    private static JsonObject boxData(Store s, Box b, boolean withItemId, boolean withRoute) {
        JsonObject data = new JsonObject();
        data.add("address_1", b.order.get("address_1"));
        data.addProperty("units", b.order.getAsJsonArray("boxes").size());
        if (withItemId) data.add("item_id", b.box.get("id"));
        if (withRoute) {
            JsonObject route = s.routeOf(b.order);
            data.addProperty("vehicle_code", s.vehicleCode(route));
            data.add("position", route == null ? JsonNull.INSTANCE : b.order.get("position"));
            data.add("postal_code_zone", b.order.get("postal_code_zone"));
        }
        return data;
    }

    private static void keep(Box b, String... keys) {
        for (String key : keys) {
            if (b.item.has(key) && !b.item.get(key).isJsonNull()) b.box.add(key, b.item.get(key).deepCopy());
        }
    }

    /** Moves every listed box to the target state when its state is one of from, else refuses before changing any. */
    private JsonObject advance(Store s, Request r, String target, List<String> from, String... kept) {
        List<Box> list = boxes(s, r);
        for (Box b : list) {
            if (!from.contains(b.state())) {
                throw refuse(422, "La caja " + s.completeCode(b.order, b.box) + " ya está " + b.stateName() + ".");
            }
        }
        for (Box b : list) {
            b.setState(target);
            keep(b, kept);
        }
        return success(boxData(s, list.get(list.size() - 1), true, false));
    }

    private Object produce(Store s, Request r, String[] p) {
        return advance(s, r, "produced", Arrays.asList("pending", "produced"),
                "custom_2", "qr_data", "image_name", "item_content_code");
    }

    private Object book(Store s, Request r, String[] p) {
        return advance(s, r, "booked", Arrays.asList("pending", "produced", "booked", "missing"),
                "custom_2", "qr_data", "item_type");
    }

    private Object receive(Store s, Request r, String[] p) {
        List<Box> list = boxes(s, r);
        for (Box b : list) {
            b.setState("received");
            keep(b, "qr_data");
        }
        return success(boxData(s, list.get(list.size() - 1), false, true));
    }

    /** The route (vehicle result) of the organization with that id, or 404. */
    private static JsonObject route(Store s, Request r, int id) {
        JsonObject route = s.byId("routes", id);
        if (route == null || Store.num(s.byId("schemas", Store.num(route, "schema_id")), "organization_id") != org(r)) {
            throw refuse(404, "La ruta " + id + " no existe.");
        }
        return route;
    }

    private static ApiError invalidRoute(Store s, Box b, JsonObject route) {
        JsonObject o = message("La caja " + s.completeCode(b.order, b.box) + " no corresponde a la ruta " + Store.str(route, "code") + ".");
        o.addProperty("code", "invalid_route");
        return new ApiError(422, o);
    }

    private static boolean onRoute(Box b, JsonObject route) {
        return Store.num(b.order, "vehicle_result_id") == Store.num(route, "id");
    }

    /** Why the validating user or their QR (qr_data, EncryptAESHelper's AES) can't approve; empty when they can. */
    private static List<String> supervisorErrors(Store s, Request r) {
        List<String> errors = new ArrayList<>();
        int id = bodyInt(r.body, "validation_user_id");
        JsonObject supervisor = s.byId("users", id);
        if (supervisor == null || Store.num(supervisor, "organization_id") != org(r) || Store.num(s.role(supervisor), "role_id") != 23) {
            errors.add("El usuario validador no es supervisor.");
        }
        String qr = Store.str(r.body, "qr_data");
        if (qr == null || qr.trim().isEmpty()) {
            errors.add("Falta la firma del supervisor.");
        } else {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(digest.digest("PLACEHOLDER_KEY".getBytes(StandardCharsets.UTF_8)), "AES"));
                JsonObject qrObject = JsonParser.parseString(new String(cipher.doFinal(Base64.getMimeDecoder().decode(qr)), StandardCharsets.UTF_8)).getAsJsonObject();
                if (Store.num(qrObject, "user_id") != id) errors.add("La firma no corresponde al usuario validador.");
            } catch (Exception e) {
                errors.add("La firma del supervisor es inválida.");
            }
        }
        return errors;
    }

    private Object load(Store s, Request r, String[] p) {
        JsonObject route = route(s, r, bodyInt(r.body, "vehicle_result_id"));
        if (Store.flag(route, "manifest_closed")) {
            throw refuseDetail(List.of("El manifiesto de la ruta " + Store.str(route, "code") + " ya fue cerrado."));
        }
        if (r.body.has("seal_code") || r.body.has("images")) return closeManifest(s, r, route);
        List<Box> list = boxes(s, r);
        for (Box b : list) if (!onRoute(b, route)) throw invalidRoute(s, b, route);
        JsonObject data = null;
        for (Box b : list) {
            if (b.state().equals("booked") || b.state().equals("loaded")) {
                b.setState("loaded");
                keep(b, "qr_data");
                data = boxData(s, b, false, false);
            } else {
                data = null;
            }
        }
        return success(data);
    }

    private JsonObject closeManifest(Store s, Request r, JsonObject route) {
        List<String> errors = supervisorErrors(s, r);
        String seal = Store.str(r.body, "seal_code");
        if (seal == null || seal.trim().isEmpty()) errors.add("Debe indicar el código de sello.");
        JsonArray images = r.body.has("images") && r.body.get("images").isJsonArray() ? r.body.getAsJsonArray("images") : new JsonArray();
        if (images.size() == 0) errors.add("Debe adjuntar al menos una foto.");
        List<Box> list = listed(s, r);
        for (Box b : list) {
            if (!onRoute(b, route)) errors.add("La caja " + s.completeCode(b.order, b.box) + " no corresponde a la ruta.");
            else if (!b.state().equals("loaded") && !b.state().equals("booked")) {
                errors.add("La caja " + s.completeCode(b.order, b.box) + " está " + b.stateName() + ".");
            }
        }
        if (!errors.isEmpty()) throw refuseDetail(errors);
        JsonObject manifest = new JsonObject();
        manifest.addProperty("id", s.newId());
        manifest.add("vehicle_result_id", route.get("id"));
        manifest.addProperty("seal_code", seal.trim());
        manifest.add("images", images.deepCopy());
        manifest.addProperty("validation_user_id", bodyInt(r.body, "validation_user_id"));
        manifest.add("qr_data", r.body.get("qr_data"));
        manifest.add("user_id", r.user.get("id"));
        JsonArray codes = new JsonArray();
        for (Box b : list) {
            b.setState("loaded");
            codes.add(s.completeCode(b.order, b.box));
        }
        manifest.add("boxes", codes);
        s.add("manifests", manifest);
        route.addProperty("manifest_closed", true);
        JsonObject data = new JsonObject();
        data.add("manifest_id", manifest.get("id"));
        data.addProperty("boxes", codes.size());
        return success(data);
    }

    private Object event(Store s, Request r, String[] p) {
        JsonObject route = route(s, r, bodyInt(r.body, "vehicle_result_id"));
        List<String> errors = supervisorErrors(s, r);
        if (!errors.isEmpty()) throw refuseDetail(errors);
        JsonObject data = new JsonObject();
        JsonArray ids = new JsonArray();
        for (Box b : boxes(s, r)) {
            JsonObject event = new JsonObject();
            event.addProperty("id", s.newId());
            event.addProperty("type", "invalid_route");
            event.add("vehicle_result_id", route.get("id"));
            event.addProperty("complete_code", s.completeCode(b.order, b.box));
            event.add("box_vehicle_result_id", b.order.get("vehicle_result_id"));
            event.addProperty("validation_user_id", bodyInt(r.body, "validation_user_id"));
            event.add("user_id", r.user.get("id"));
            s.add("events", event);
            ids.add(event.get("id"));
        }
        data.add("event_ids", ids);
        return success(data);
    }

    private Object delete(Store s, Request r, String[] p) {
        JsonObject route = route(s, r, bodyInt(r.body, "vehicle_result_id"));
        List<String> errors = supervisorErrors(s, r);
        if (!errors.isEmpty()) throw refuseDetail(errors);
        boolean missing = Store.flag(r.body, "missing");
        List<Box> list = boxes(s, r);
        for (Box b : list) {
            if (!onRoute(b, route)) {
                throw refuse(422, "La caja " + s.completeCode(b.order, b.box) + " no corresponde a la ruta " + Store.str(route, "code") + ".");
            }
        }
        int changed = 0;
        for (Box b : list) {
            if (missing) {
                b.setState("missing");
                changed++;
            } else if (b.state().equals("loaded")) {
                b.setState("booked");
                changed++;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("count", changed);
        return success(data);
    }

    private Object receiveRoute(Store s, Request r, String[] p) {
        JsonObject route = route(s, r, bodyInt(r.body, "vehicle_result_id"));
        boolean closing = Store.flag(r.body, "is_closing");
        if (Store.flag(route, "reception_closed")) {
            throw refuseDetail(List.of("La recepción de la ruta " + Store.str(route, "code") + " ya fue cerrada."));
        }
        List<Box> list = closing ? listed(s, r) : boxes(s, r);
        if (!closing) {
            for (Box b : list) if (!onRoute(b, route)) throw invalidRoute(s, b, route);
            for (Box b : list) {
                b.setState("received");
                keep(b, "qr_data");
            }
            return success(boxData(s, list.get(list.size() - 1), false, true));
        }
        List<String> errors = new ArrayList<>();
        JsonArray codes = new JsonArray();
        for (Box b : list) {
            if (!onRoute(b, route) || !b.state().equals("received")) {
                errors.add("La caja " + s.completeCode(b.order, b.box) + " no fue recibida en esta ruta.");
            }
            codes.add(s.completeCode(b.order, b.box));
        }
        if (!errors.isEmpty()) throw refuseDetail(errors);
        JsonObject reception = new JsonObject();
        reception.addProperty("id", s.newId());
        reception.add("vehicle_result_id", route.get("id"));
        reception.add("boxes", codes);
        reception.add("user_id", r.user.get("id"));
        s.add("receptions", reception);
        route.addProperty("reception_closed", true);
        JsonObject data = new JsonObject();
        data.add("reception_id", reception.get("id"));
        data.addProperty("boxes", codes.size());
        return success(data);
    }

    // ---------------------------------------------------------------- routes and vehicles

    private static JsonObject vehicleEntry(int id, String code) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("code", code);
        return o;
    }

    private static List<JsonObject> orgRoutes(Store s, Request r) {
        long schemaId = r.qLong("schema_id", 0);
        return s.where("routes", route -> Store.num(s.byId("schemas", Store.num(route, "schema_id")), "organization_id") == org(r)
                && (schemaId == 0 || Store.num(route, "schema_id") == schemaId));
    }

    private Object routesList(Store s, Request r, String[] p) {
        Boolean crossdock = r.qBool("is_crossdock");
        Boolean hasChecklist = r.qBool("has_checklist");
        JsonArray list = new JsonArray();
        for (JsonObject route : orgRoutes(s, r)) {
            if (crossdock != null && crossdock != Store.flag(route, "is_crossdock")) continue;
            if (Boolean.TRUE.equals(hasChecklist) && !Store.flag(route, "has_checklist")) continue;
            list.add(vehicleEntry(Store.num(route, "id"), s.vehicleCode(route)));
        }
        return wrap("vehicles", list);
    }

    private Object routeBoxes(Store s, Request r, String[] p) {
        JsonObject route = route(s, r, Integer.parseInt(p[1]));
        List<String> states = new ArrayList<>();
        for (String state : new String[]{"loaded", "booked", "received"}) if (Boolean.TRUE.equals(r.qBool(state))) states.add(state);
        JsonArray list = new JsonArray();
        List<JsonObject> orders = s.where("orders", o -> Store.num(o, "vehicle_result_id") == Store.num(route, "id"));
        orders.sort(Comparator.comparingInt(o -> Store.num(o, "position")));
        for (JsonObject order : orders) {
            for (JsonElement e : order.getAsJsonArray("boxes")) {
                JsonObject box = e.getAsJsonObject();
                if (!states.contains(box.get("state").getAsString())) continue;
                JsonObject entry = new JsonObject();
                entry.addProperty("complete_code", s.completeCode(order, box));
                entry.add("address_1", order.get("address_1"));
                entry.add("state", box.get("state"));
                JsonObject data = new JsonObject();
                data.addProperty("units", order.getAsJsonArray("boxes").size());
                data.addProperty("vehicle_code", s.vehicleCode(route));
                // An order with no sequence on its route has no position key.
                if (!order.get("position").isJsonNull()) data.add("position", order.get("position"));
                entry.add("data", data);
                list.add(entry);
            }
        }
        return wrap("orders", list);
    }

    private Object createRoute(Store s, Request r, String[] p) {
        int schemaId = (int) r.qLong("schema_id", 0);
        JsonObject schema = s.byId("schemas", schemaId);
        if (schema == null || Store.num(schema, "organization_id") != org(r)) throw refuse(422, "Esquema inválido.");
        JsonObject vehicle = s.byId("vehicles", bodyInt(r.body, "vehicle_id"));
        if (vehicle == null || Store.num(vehicle, "organization_id") != org(r)) throw refuse(404, "El vehículo no existe.");
        JsonArray ids = r.body.has("orders") && r.body.get("orders").isJsonArray() ? r.body.getAsJsonArray("orders") : new JsonArray();
        if (ids.size() == 0) throw refuse(422, "Debe agregar al menos una orden.");
        List<JsonObject> orders = new ArrayList<>();
        for (JsonElement e : ids) {
            int id = e.isJsonObject() ? bodyInt(e.getAsJsonObject(), "id") : e.getAsInt();
            JsonObject order = s.byId("orders", id);
            if (order == null || Store.num(order, "schema_id") != schemaId) throw refuse(404, "La orden " + id + " no existe en el esquema.");
            JsonObject current = s.routeOf(order);
            if (current != null) throw refuse(422, "La orden " + Store.str(order, "code") + " ya pertenece a la ruta " + Store.str(current, "code") + ".");
            if (!orders.contains(order)) orders.add(order);
        }
        JsonObject route = new JsonObject();
        int id = s.all("routes").stream().mapToInt(o -> Store.num(o, "id")).max().orElse(100) + 1;
        route.addProperty("id", id);
        route.addProperty("code", "R" + id);
        route.addProperty("schema_id", schemaId);
        route.add("vehicle_id", vehicle.get("id"));
        route.addProperty("is_crossdock", false);
        route.addProperty("has_checklist", true);
        s.add("routes", route);
        int position = 1;
        for (JsonObject order : orders) {
            order.addProperty("vehicle_result_id", id);
            order.addProperty("position", position++);
        }
        JsonObject data = vehicleEntry(id, Store.str(vehicle, "code"));
        data.addProperty("route_code", "R" + id);
        data.addProperty("orders", orders.size());
        return success(data);
    }

    private static boolean matches(String value, String query) {
        return query == null || (value != null && value.toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT)));
    }

    private Object vehicles(Store s, Request r, String[] p) {
        JsonArray list = new JsonArray();
        for (JsonObject v : s.where("vehicles", o -> Store.num(o, "organization_id") == org(r) && matches(Store.str(o, "code"), r.q("code")))) {
            list.add(vehicleEntry(Store.num(v, "id"), Store.str(v, "code")));
        }
        return wrap("vehicles", list);
    }

    private static JsonObject orderJson(JsonObject order) {
        return copy(order, "id", "code", "address_1", "order_status_id", "load_status_id", "order_type_id", "pickups", "items");
    }

    private static JsonObject ordersOut(List<JsonObject> orders) {
        JsonArray list = new JsonArray();
        orders.forEach(o -> list.add(orderJson(o)));
        return wrap("orders", list);
    }

    private Object unassignedOrders(Store s, Request r, String[] p) {
        long schemaId = r.qLong("schema_id", 0);
        long routeId = r.qLong("route_id", 0);
        return ordersOut(s.where("orders", o -> s.organizationOf(o) == org(r)
                && (schemaId == 0 || Store.num(o, "schema_id") == schemaId)
                && (r.q("code") == null || r.q("code").trim().equalsIgnoreCase(Store.str(o, "code")))
                && (Store.num(o, "vehicle_result_id") == 0 || Store.num(o, "vehicle_result_id") == routeId)));
    }

    private Object routesByVehicle(Store s, Request r, String[] p) {
        JsonArray list = new JsonArray();
        for (JsonObject route : orgRoutes(s, r)) {
            if (matches(s.vehicleCode(route), r.q("vehicle_code"))) list.add(vehicleEntry(Store.num(route, "id"), s.vehicleCode(route)));
        }
        return wrap("vehicles", list);
    }

    private Object routeOrders(Store s, Request r, String[] p) {
        JsonObject route = route(s, r, Integer.parseInt(p[1]));
        long type = r.qLong("order_type_id", 0);
        List<JsonObject> orders = s.where("orders", o -> Store.num(o, "vehicle_result_id") == Store.num(route, "id")
                && (type == 0 || Store.num(o, "order_type_id") == type));
        orders.sort(Comparator.comparingInt(o -> Store.num(o, "position")));
        return ordersOut(orders);
    }

    private static JsonObject routeOrder(Store s, JsonObject route, int orderId) {
        JsonObject order = s.byId("orders", orderId);
        if (order == null || Store.num(order, "vehicle_result_id") != Store.num(route, "id")) {
            throw refuse(404, "La orden " + orderId + " no pertenece a la ruta " + Store.str(route, "code") + ".");
        }
        return order;
    }

    private Object receivePart(Store s, Request r, String[] p, String kind) {
        JsonObject route = route(s, r, Integer.parseInt(p[1]));
        JsonObject order = routeOrder(s, route, (int) r.qLong("order_id", 0));
        int id = Integer.parseInt(p[2]);
        JsonObject part = null;
        for (JsonElement e : order.getAsJsonArray(kind)) if (Store.num(e.getAsJsonObject(), "id") == id) part = e.getAsJsonObject();
        if (part == null) {
            throw refuse(404, (kind.equals("pickups") ? "El pickup " : "El item ") + id + " no pertenece a la orden " + Store.str(order, "code") + ".");
        }
        part.addProperty("load_status_id", 20);
        part.addProperty("vehicle_code", s.vehicleCode(route));
        if (part.get("zone").isJsonNull()) part.add("zone", order.get("postal_code_zone"));
        JsonObject out = success();
        for (String key : new String[]{"id", "code", "load_status_id", "zone", "vehicle_code"}) out.add(key, part.get(key));
        return out;
    }

    private Object receiveOrder(Store s, Request r, String[] p) {
        JsonObject order = routeOrder(s, route(s, r, Integer.parseInt(p[1])), Integer.parseInt(p[2]));
        order.addProperty("load_status_id", 20);
        JsonObject out = success();
        out.add("id", order.get("id"));
        out.addProperty("load_status_id", 20);
        return out;
    }

    // ---------------------------------------------------------------- platforms, checklists, operations

    private static JsonObject platformJson(JsonObject route, JsonObject platform) {
        JsonObject o = new JsonObject();
        o.add("id", platform.get("id"));
        o.add("name", platform.get("name"));
        o.addProperty("assigned", Store.num(route, "platform_id") == Store.num(platform, "id"));
        return o;
    }

    private Object platforms(Store s, Request r, String[] p) {
        JsonObject route = route(s, r, Integer.parseInt(p[1]));
        JsonArray list = new JsonArray();
        for (JsonObject platform : s.where("platforms", o -> Store.num(o, "vehicle_result_id") == Store.num(route, "id"))) {
            list.add(platformJson(route, platform));
        }
        return wrap("platforms", list);
    }

    private Object assignPlatform(Store s, Request r, String[] p) {
        JsonObject platform = s.byId("platforms", Integer.parseInt(p[1]));
        if (platform == null) throw refuse(404, "La plataforma " + p[1] + " no existe.");
        JsonObject route = route(s, r, Store.num(platform, "vehicle_result_id"));
        route.add("platform_id", platform.get("id"));
        JsonObject out = success();
        out.add("platform", platformJson(route, platform));
        out.add("vehicle_result_id", route.get("id"));
        return out;
    }

    private Object checklists(Store s, Request r, String[] p) {
        JsonArray list = new JsonArray();
        String code = r.q("code");
        for (JsonObject c : s.where("checklists", o -> Store.num(o, "organization_id") == org(r)
                && (code == null || code.equalsIgnoreCase(Store.str(o, "code"))))) {
            list.add(copy(c, "id", "name", "code"));
        }
        return wrap("checklists", list);
    }

    private Object checklist(Store s, Request r, String[] p) {
        JsonObject c = s.byId("checklists", Integer.parseInt(p[1]));
        if (c == null || Store.num(c, "organization_id") != org(r)) throw refuse(404, "El checklist no existe.");
        JsonObject checklist = c.deepCopy();
        checklist.remove("organization_id");
        if (!checklist.has("address_scenario_id")) checklist.add("address_scenario_id", JsonNull.INSTANCE);
        checklist.addProperty("has_criticality", false);
        checklist.addProperty("is_approving", false);
        return wrap("checklist", checklist);
    }

    private Object checklistResult(Store s, Request r, String[] p) {
        JsonObject result = r.body.has("checklist_result") && r.body.get("checklist_result").isJsonObject()
                ? r.body.getAsJsonObject("checklist_result") : new JsonObject();
        int checklistId = result.has("checklist_id") ? bodyInt(result, "checklist_id") : bodyInt(result, "id");
        JsonObject checklist = s.byId("checklists", checklistId);
        if (checklist == null || Store.num(checklist, "organization_id") != org(r)) throw refuse(404, "El checklist no existe.");
        JsonObject vehicle = s.byId("vehicles", bodyInt(result, "vehicle_id"));
        if (vehicle == null || Store.num(vehicle, "organization_id") != org(r)) throw refuse(404, "El vehículo no existe.");
        JsonObject stored = result.deepCopy();
        stored.addProperty("id", s.newId());
        stored.add("user_id", r.user.get("id"));
        s.add("checklist_results", stored);

        String routeCode = null;
        String platformName = null;
        if (Store.flag(result, "is_approving")) {
            List<JsonObject> routes = s.where("routes", o -> Store.num(o, "vehicle_id") == Store.num(vehicle, "id"));
            routes.forEach(o -> o.addProperty("has_checklist", true));
            JsonObject route = routes.stream().filter(o -> !Store.flag(o, "manifest_closed")).findFirst().orElse(null);
            if (route != null) {
                List<JsonObject> platforms = s.where("platforms", o -> Store.num(o, "vehicle_result_id") == Store.num(route, "id"));
                JsonObject platform = platforms.stream().filter(o -> Store.num(o, "id") == Store.num(route, "platform_id"))
                        .findFirst().orElse(platforms.isEmpty() ? null : platforms.get(0));
                if (platform != null) {
                    route.add("platform_id", platform.get("id"));
                    routeCode = Store.str(route, "code");
                    platformName = Store.str(platform, "name");
                }
            }
        }
        JsonObject out = success();
        out.add("id", stored.get("id"));
        out.addProperty("route", routeCode);
        out.addProperty("platform", platformName);
        return out;
    }

    private Object operations(Store s, Request r, String[] p) {
        long schemaId = r.qLong("schema_id", 0);
        long start = r.qLong("start_time", Long.MIN_VALUE);
        long end = r.qLong("end_time", Long.MAX_VALUE);
        List<String> statuses = r.qs("operation_status_id[]");
        List<JsonObject> ops = s.where("operations", o -> s.organizationOf(o) == org(r)
                && (schemaId == 0 || Store.num(o, "schema_id") == schemaId)
                && (statuses.isEmpty() || statuses.contains(String.valueOf(Store.num(o, "operation_status_id"))))
                && o.get("start_time").getAsLong() >= start && o.get("start_time").getAsLong() <= end);
        ops.sort(Comparator.comparingLong(o -> o.get("start_time").getAsLong()));
        JsonArray list = new JsonArray();
        for (JsonObject op : ops) {
            JsonObject item = copy(op, "id", "operation_status_id", "planned_duration", "start_time_utc", "operation_type", "deposit");
            JsonObject vehicleResult = new JsonObject();
            vehicleResult.add("id", op.get("vehicle_result_id"));
            vehicleResult.addProperty("vehicle_code", s.vehicleCode(s.byId("routes", Store.num(op, "vehicle_result_id"))));
            item.add("vehicle_result", vehicleResult);
            list.add(item);
        }
        return wrap("operations", list);
    }

    private Object updateOperation(Store s, Request r, String[] p) {
        JsonObject op = s.byId("operations", Integer.parseInt(p[1]));
        if (op == null || s.organizationOf(op) != org(r)) throw refuse(404, "La operación no existe.");
        JsonObject pod = r.body.has("operation_pod") && r.body.get("operation_pod").isJsonObject() ? r.body.getAsJsonObject("operation_pod") : new JsonObject();
        int wanted = bodyInt(pod, "new_operation_status_id");
        int current = Store.num(op, "operation_status_id");
        String info;
        if (current == 3) {
            info = "La operación ya fue finalizada.";
        } else if (!(current == 1 && wanted == 2 || current == 2 && wanted == 3)) {
            info = wanted == 3 ? "La operación debe iniciarse antes de finalizarla."
                    : wanted == current ? "La operación ya está en ese estado." : "Cambio de estado no permitido.";
        } else {
            op.addProperty("operation_status_id", wanted);
            op.add(wanted == 2 ? "started_at" : "finished_at", pod.has("timestamp") ? pod.get("timestamp") : JsonNull.INSTANCE);
            info = wanted == 2 ? "Operación iniciada." : "Operación finalizada.";
        }
        JsonObject message = wrap("new_status", op.get("operation_status_id").deepCopy());
        message.addProperty("info", info);
        return wrap("message", message);
    }
}
