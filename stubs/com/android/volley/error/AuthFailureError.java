// Stand-in for the VolleyPlus AuthFailureError (VolleyPlus is not served here).
package com.android.volley.error;

public class AuthFailureError extends VolleyError {
    public AuthFailureError(String message) {
        super(message);
    }
}
