package com.ixvovia.mobile.app.warehouse.utils;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageResponseHelper {
    public static String getResponseMessage(int code, ResponseBody element){
        String message = "Error " + code;
        try {
            JSONObject jObjError = new JSONObject(element.string());
            message = jObjError.getString("message");
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }

        return message;
    }
}
