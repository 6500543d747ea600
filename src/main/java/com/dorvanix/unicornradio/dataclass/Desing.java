/*
 * Provides static helpers over the Application's resources and preferences. Each read goes through
 * AppController.getInstance, so they work only after the Application has started. Stored JSON
 * overrides the raw default, and parse failures become an empty object, so the colour and mode
 * readers return "" or false instead of throwing.
 */
package com.dorvanix.unicornradio.dataclass;

import android.content.Context;
import android.content.res.Configuration;

import com.dorvanix.unicornradio.R;
import com.dorvanix.unicornradio.assets.AppController;

import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The station's design data: a JSON kept in the app's SharedPreferences under DESING_KEY, or the
 * default shipped in res/raw/desing.json when none is kept.
 */
public class Desing {
    public static final String DESING_KEY = "DESING_KEY";

    public static boolean isTabletDevice() {
        int screenLayout = AppController.getInstance().getResources().getConfiguration().screenLayout;
        // Masks out the size bits and accepts large and xlarge screens.
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getPreference() {
        return getPreference(Desing.class, DESING_KEY, R.raw.desing);
    }

    /** The JSON kept under key in the preferences named after owner, else the raw resource. */
    static String getPreference(Class<?> owner, String key, int defaultResource) {
        // Each owner class gets a private preferences file under its full class name. A missing
        // key counts the same as an empty value and falls back to the raw resource.
        String json = AppController.getInstance().getSharedPreferences(owner.getName(), Context.MODE_PRIVATE).getString(key, "");
        return json.isEmpty() ? readRawResource(defaultResource) : json;
    }

    /** The whole text of a res/raw file. */
    public static String readRawResource(int resource) {
        try (Scanner scanner = new Scanner(AppController.getInstance().getResources().openRawResource(resource), "UTF-8")) {
            // The "\A" delimiter matches only at the start of input, so next returns the whole
            // file. An empty file throws NoSuchElementException. The resource stream is closed
            // with the scanner.
            return scanner.useDelimiter("\\A").next();
        }
    }

    public static JSONObject getJsonObject(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    public static String getDesingColor(String name) {
        // Parses the preferences again on every call. A missing name gives "".
        return getJsonObject(getPreference()).optString(name);
    }

    public static boolean isLightMode() {
        return getJsonObject(getPreference()).optString("mode").equals("light");
    }
}
