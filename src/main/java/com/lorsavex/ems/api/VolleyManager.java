package com.lorsavex.ems.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The one request queue every API call goes through. When the system property ems.api.url names
 * a base URL (e.g. http://127.0.0.1:8080 for the stand-in in stubs/), requests to the API origin
 * are sent there instead.
 */
public class VolleyManager {

    public static final String API_ORIGIN = "https://api.service.example";
    public static final String API_URL_PROPERTY = "ems.api.url";

    private static VolleyManager instance;
    private RequestQueue requestQueue;

    private VolleyManager(Context context) {
        // The application context keeps the singleton from holding on to an activity.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                // Read on every request, so setting or clearing the property takes effect at once.
                // With a base B, API_ORIGIN + /ems/1/info becomes B/ems/1/info.
                String base = System.getProperty(API_URL_PROPERTY);
                if (base != null && !base.isEmpty() && originalUrl.startsWith(API_ORIGIN)) {
                    return base + originalUrl.substring(API_ORIGIN.length());
                }
                return originalUrl;
            }
        }));
    }

    /**
     * synchronized, so two first callers cannot build two queues.
     */
    public static synchronized VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
