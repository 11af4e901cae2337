/*
 * Keeps every table only in memory, rebuilt from the seed by each load, so nothing persists past
 * reset or a restart. It fills in defaults for fields the seed leaves out, and sets each
 * operation's start time from the current clock, its day offset and its minutes, kept within that
 * UTC day, so the times shift on every load.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

/**
 * In-memory state of the REST backend stand-in, loaded from the seed JSON (backend-seed.json).
 * Every table is a JsonArray of JsonObjects in {@link #db}; requests read and change them in place.
 */
public class Store {
    static final long DAY = 24L * 60 * 60 * 1000;

    final JsonObject db;
    final Map<String, Integer> tokens = new HashMap<>();
    private int nextId = 10000;

    Store(JsonObject seed) {
        db = seed.deepCopy();
        for (String table : new String[]{"manifests", "events", "checklist_results", "receptions"}) {
            if (!db.has(table)) db.add(table, new JsonArray());
        }
        for (JsonObject o : all("orders")) {
            JsonArray boxes = new JsonArray();
            if (o.has("boxes")) {
                int n = 1;
                for (JsonElement state : o.getAsJsonArray("boxes")) {
                    JsonObject box = new JsonObject();
                    box.addProperty("number", n);
                    box.addProperty("id", o.get("id").getAsInt() * 100 + n);
                    box.addProperty("state", state.getAsString());
                    boxes.add(box);
                    n++;
                }
            }
            o.add("boxes", boxes);
            for (String kind : new String[]{"pickups", "items"}) {
                if (!o.has(kind)) o.add(kind, new JsonArray());
                for (JsonElement e : o.getAsJsonArray(kind)) {
                    JsonObject p = e.getAsJsonObject();
                    if (!p.has("load_status_id")) p.addProperty("load_status_id", 1);
                    for (String key : new String[]{"zone", "vehicle_code"}) if (!p.has(key)) p.add(key, JsonNull.INSTANCE);
                }
            }
            if (!o.has("vehicle_result_id")) o.add("vehicle_result_id", JsonNull.INSTANCE);
            if (!o.has("position")) o.add("position", JsonNull.INSTANCE);
        }
        long now = System.currentTimeMillis();
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (JsonObject op : all("operations")) {
            int day = op.has("day") ? op.get("day").getAsInt() : 0;
            long dayStart = now - now % DAY + day * DAY;
            long start = now + day * DAY + (op.has("minutes") ? op.get("minutes").getAsLong() : 0) * 60000L;
            start = Math.max(dayStart, Math.min(dayStart + DAY - 1, start));
            op.addProperty("start_time", start);
            op.addProperty("start_time_utc", utc.format(start));
        }
        for (JsonObject checklist : all("checklists")) {
            for (JsonElement s : checklist.getAsJsonArray("body")) {
                if (!s.getAsJsonObject().has("forms")) continue; // a note section has no forms
                for (JsonElement f : s.getAsJsonObject().getAsJsonArray("forms")) {
                    JsonObject form = f.getAsJsonObject();
                    for (String key : new String[]{"required", "conditional_question", "require_image", "requires_video", "require_signature"}) {
                        if (!form.has(key)) form.addProperty(key, false);
                    }
                    if (!form.has("options")) form.add("options", new JsonArray());
                    for (JsonElement opt : form.getAsJsonArray("options")) {
                        if (!opt.getAsJsonObject().has("conditional")) opt.getAsJsonObject().addProperty("conditional", false);
                        if (!opt.getAsJsonObject().has("conditional_section")) opt.getAsJsonObject().add("conditional_section", JsonNull.INSTANCE);
                    }
                    for (String key : new String[]{"value", "images", "video", "signature", "observation"}) {
                        if (!form.has(key)) form.add(key, JsonNull.INSTANCE);
                    }
                }
            }
        }
    }

    /** Loads the seed from the file in system property backend.seed, else from the classpath resource backend-seed.json. */
    static Store load() {
        String path = System.getProperty("backend.seed");
        try (InputStream in = path != null ? new FileInputStream(path)
                : Store.class.getClassLoader().getResourceAsStream("backend-seed.json")) {
            if (in == null) throw new IllegalStateException("backend-seed.json not found on the classpath (or set -Dbackend.seed=<file>)");
            return new Store(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the seed " + path, e);
        }
    }

    /** The S3 stand-in's bucket folder: system properties s3.stub.dir (default tmpdir/s3-stub) and s3.stub.bucket. */
    static File bucketDir() {
        String dir = System.getProperty("s3.stub.dir", new File(System.getProperty("java.io.tmpdir"), "s3-stub").getPath());
        return new File(dir, System.getProperty("s3.stub.bucket", "warehouse-uploads"));
    }

    int newId() {
        return ++nextId;
    }

    List<JsonObject> all(String table) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray(table)) list.add(e.getAsJsonObject());
        return list;
    }

    List<JsonObject> where(String table, Predicate<JsonObject> test) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : all(table)) if (test.test(o)) list.add(o);
        return list;
    }

    JsonObject first(String table, Predicate<JsonObject> test) {
        for (JsonObject o : all(table)) if (test.test(o)) return o;
        return null;
    }

    JsonObject byId(String table, int id) {
        return first(table, o -> o.get("id").getAsInt() == id);
    }

    void add(String table, JsonObject row) {
        db.getAsJsonArray(table).add(row);
    }

    static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean flag(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    JsonObject role(JsonObject user) {
        return first("roles", r -> r.get("name").getAsString().equals(user.get("role").getAsString()));
    }

    int organizationOf(JsonObject order) {
        JsonObject schema = byId("schemas", num(order, "schema_id"));
        return schema == null ? 0 : num(schema, "organization_id");
    }

    String vehicleCode(JsonObject route) {
        JsonObject vehicle = route == null ? null : byId("vehicles", num(route, "vehicle_id"));
        return str(vehicle, "code");
    }

    /** The route of an order, or null when it is on none. */
    JsonObject routeOf(JsonObject order) {
        int id = num(order, "vehicle_result_id");
        return id == 0 ? null : byId("routes", id);
    }

    /** The order of the organization named by a label: its code, and its address and schema codes when given. */
    JsonObject findOrder(int organizationId, String code, String addressCode, String schemaCode) {
        return first("orders", o -> o.get("code").getAsString().equalsIgnoreCase(code)
                && organizationOf(o) == organizationId
                && (addressCode == null || addressCode.equalsIgnoreCase(str(o, "address_code")))
                && (schemaCode == null || schemaCode.equalsIgnoreCase(str(byId("schemas", num(o, "schema_id")), "code"))));
    }

    /** The label text of a box: ADDR-SCHEMA-CODE-N. */
    String completeCode(JsonObject order, JsonObject box) {
        return str(order, "address_code") + "-" + str(byId("schemas", num(order, "schema_id")), "code") + "-"
                + str(order, "code") + "-" + num(box, "number");
    }

    /** The state of box number of the order with that code, e.g. for test assertions; null if there is no such box. */
    public synchronized String boxState(String orderCode, int number) {
        JsonObject order = first("orders", o -> o.get("code").getAsString().equals(orderCode));
        if (order == null || number < 1 || number > order.getAsJsonArray("boxes").size()) return null;
        return order.getAsJsonArray("boxes").get(number - 1).getAsJsonObject().get("state").getAsString();
    }

    /** The live state (tables as in the seed plus manifests, events, checklist_results, receptions), for test assertions. */
    public JsonObject data() {
        return db;
    }
}
