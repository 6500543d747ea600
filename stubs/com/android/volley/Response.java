// Stand-in for the VolleyPlus Response callbacks (VolleyPlus is not served here).
package com.android.volley;

import com.android.volley.error.VolleyError;

public class Response<T> {
    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }
}
