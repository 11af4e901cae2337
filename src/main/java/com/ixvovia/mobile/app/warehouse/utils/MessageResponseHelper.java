/*
 * Pulls a user-facing error message out of a server reply, falling back to "Error <code>".
 */
package com.ixvovia.mobile.app.warehouse.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageResponseHelper {
    public static String getResponseMessage(int code, ResponseBody errorBody){
        String message = "Error " + code;
        try {
            // Reading the body consumes it. A body that is not JSON or lacks a "message" string
            // throws JSONException, which is caught so the fallback is returned; for example, code
            // 500 with an HTML body gives "Error 500".
            JSONObject jObjError = new JSONObject(errorBody.string());
            message = jObjError.getString("message");
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }

        return message;
    }

    /** The "message" of a reply body given with success false, or "Error <code>" when it has none. */
    public static String getResponseMessage(int code, JsonObject body) {
        JsonElement message = body.get("message");
        return message != null && !message.isJsonNull() ? message.getAsString() : "Error " + code;
    }
}
