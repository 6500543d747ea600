/*
 * Gives the contact JSON through Desing's shared lookup, using its own preferences file, key and
 * raw default, and parses it leniently.
 */
package com.dorvanix.unicornradio.dataclass;

import com.dorvanix.unicornradio.R;

import org.json.JSONObject;

/**
 * The station's contact data (website): a JSON kept in the app's SharedPreferences under
 * CONTACT_KEY, or the default shipped in res/raw/contact.json when none is kept.
 */
public class Contact {
    public static final String CONTACT_KEY = "CONTACT_KEY";

    public static String getPreference() {
        // Reads the preferences file named after Contact's full class name, so it does not share
        // Desing's file.
        return Desing.getPreference(Contact.class, CONTACT_KEY, R.raw.contact);
    }

    public static JSONObject getJsonObject(String json) {
        // Invalid JSON gives an empty object.
        return Desing.getJsonObject(json);
    }
}
