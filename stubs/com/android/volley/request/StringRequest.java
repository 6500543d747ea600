// Stand-in for the VolleyPlus StringRequest (VolleyPlus is not served here): hands the answer's
// body to its listener as a String.
package com.android.volley.request;

import com.android.volley.Request;
import com.android.volley.Response;

public class StringRequest extends Request<String> {
    private final Response.Listener<String> listener;

    public StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
