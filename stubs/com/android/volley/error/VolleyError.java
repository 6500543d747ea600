// Stand-in for the VolleyPlus VolleyError (VolleyPlus is not served here).
package com.android.volley.error;

/**
 * Has no networkResponse, unlike Volley's.
 */
public class VolleyError extends Exception {
    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(Throwable cause) {
        super(cause);
    }
}
