/*
 * Wraps every call this app makes to its EMS web API: login, token refresh, profile,
 * configuration, students, trainings, devices, session results and logs. Each public method first
 * checks connectivity and then queues a Volley JSON request on VolleyManager's queue. Its listener
 * parses the reply with Gson and posts the outcome on the default EventBus, mostly as sticky
 * events, so results come back as events rather than return values. Most error listeners go
 * through checkCallRefreshToken. On a 401 it refreshes the token through doRefreshTokenTask, which
 * then replays the failed call through recallTasks, with the static firstTime flag limiting this
 * to one refresh before restartApp. Headers come from generateBaseHeaders for calls made without a
 * session and from generateLogedHeaders, which adds the stored access token, for the rest.
 */
package com.lorsavex.ems.api;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lorsavex.ems.EmsApp;
import com.lorsavex.ems.R;
import com.lorsavex.ems.api.events.AppInfoEvent;
import com.lorsavex.ems.api.events.ConnectionErrorEvent;
import com.lorsavex.ems.api.events.DefaultEvent;
import com.lorsavex.ems.api.events.DeviceInfoEvent;
import com.lorsavex.ems.api.events.SearchEvent;
import com.lorsavex.ems.api.events.StudentsEvent;
import com.lorsavex.ems.api.events.TrainingsEvent;
import com.lorsavex.ems.api.events.UserEvent;
import com.lorsavex.ems.api.responses.UsersResponse;
import com.lorsavex.ems.models.AppInfo;
import com.lorsavex.ems.models.CorporalZone;
import com.lorsavex.ems.models.DeviceInfo;
import com.lorsavex.ems.models.ErrorWs;
import com.lorsavex.ems.models.LogRegister;
import com.lorsavex.ems.models.Training;
import com.lorsavex.ems.models.User;
import com.lorsavex.ems.utils.LogApp;
import com.lorsavex.ems.utils.PreferencesManager;
import com.lorsavex.ems.utils.PreferencesManagerLocal;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The public methods are instance methods reached through getInstance, except
 * recoveryPasswordTask, the connectivity check and the header builders, which are static; all of
 * them share the static firstTime flag.
 */
public class EmsApi {

    /**
     * Lazily created by getInstance and public, so it can also be read or replaced directly.
     */
    public static EmsApi instance;

    /**
     * Task codes, 1 to 11, each used once. They tag DefaultEvent errors so subscribers can tell
     * which call failed, and recallTasks uses them to pick the call to repeat after a token
     * refresh.
     */
    private static int LOGIN_TASK = 1;
    private static int USER_TASK = 2;
    private static int LOGOUT_TASK = 3;
    private static int SAVE_CONF_TASK = 4;
    private static int STUDENT_TASK = 5;
    public static int GET_TRAININGS_TASK = 6;
    public static int SEND_RESULTS_TASK = 7;
    public static int SAVE_STANDARD_VALUES = 8;
    public static int SEARCH_STUDENT_TASK = 9;
    public static int GET_DEVICE_INFO = 10;
    public static int SEND_USER_CONF_TASK = 11;


    /**
     * Creates the singleton on first use; later calls return the same object.
     */
    public static EmsApi getInstance() {
        if (instance == null) {
            instance = new EmsApi();
        }
        return instance;
    }


    /**
     * Every request, the preferences and the connectivity service use the application object from
     * EmsApp rather than an Activity, so these methods can run without a screen being shown.
     */
    private static Context getContext() {
        return EmsApp.getInstance();
    }


    /**
     * A network that is still connecting counts as available. When there is no active network,
     * getActiveNetworkInfo returns null and the method returns false.
     */
    public static boolean isThereInternetConnection() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnectedOrConnecting();

    }

    /**
     * Posts the password grant to the login endpoint with the client fields from
     * generateParamsRequest. The reply is parsed as a User and posted as a sticky UserEvent.
     * Errors are handled here and do not go through checkCallRefreshToken, so a 401 on login is
     * reported as an error and never starts a refresh.
     */
    public void doLoginTask(String mail, String pass) {
        HashMap<String, String> params = generateParamsRequest();

        params.put("username", "staff:" + mail);
        params.put("password", pass);
        params.put("grant_type", "password");

        if (isThereInternetConnection()) {
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    "https://api.service.example/ems/1/login",
                    new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LogApp.v("Login", response.toString());

                            Gson gson = new Gson();

                            User user = gson.fromJson(response.toString(), User.class);
                            // The second argument is 1 here, while the /me and configuration
                            // replies post 0.
                            EventBus.getDefault().postSticky(new UserEvent(user, 1));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // A server reply has its body parsed as ErrorWs. With no reply at all,
                            // such as a timeout, or a body that is not JSON, such as an HTML error
                            // page, an empty ErrorWs is sent, so subscribers always receive an
                            // error object.
                            if (error.networkResponse != null) {
                                Gson gson = new Gson();
                                ErrorWs errorWs = null;
                                try {
                                    errorWs = gson.fromJson(new String(error.networkResponse.data), ErrorWs.class);
                                } catch (JsonSyntaxException e) {
                                }

                                // The fallback covers both a body that is not JSON and a JSON body
                                // that Gson maps to null, such as the literal "null".
                                EventBus.getDefault().postSticky(new DefaultEvent(LOGIN_TASK, errorWs != null ? errorWs : new ErrorWs("")));
                            } else {
                                ErrorWs errorWs = new ErrorWs("");

                                EventBus.getDefault().postSticky(new DefaultEvent(LOGIN_TASK, errorWs));
                            }
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Base headers carry no Authorization header, since no token exists before
                    // login.
                    return generateBaseHeaders();
                }
            };


            // Each request here uses this policy: an initial timeout of 0 ms, at most one retry
            // and a backoff multiplier of 1.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
            VolleyManager.getInstance(getContext()).addToRequestQueue(jsonObjectRequest);
        } else {
            // Unlike the result events, the connection error is posted without sticky, so only
            // subscribers registered at this moment receive it and no request is queued.
            EventBus.getDefault().post(new ConnectionErrorEvent(getContext()));
        }

    }

    /**
     * Fetches the training list and posts it as a sticky TrainingsEvent.
     */
    public void doGetTrainingsTask() {
        if (isThereInternetConnection()) {

            JsonArrayRequest jsObjRequest = new JsonArrayRequest(Request.Method.GET,
                    "https://api.service.example/ems/2/training", null,
                    new Response.Listener<JSONArray>() {

                        @Override
                        public void onResponse(JSONArray response) {
                            // A successful reply re-arms the one-time token refresh in
                            // checkCallRefreshToken.
                            firstTime = true;

                            Gson gson = new Gson();
                            // The anonymous TypeToken subclass keeps the generic type
                            // ArrayList<Training> at runtime, so Gson builds Training objects
                            // rather than maps.
                            Type trainings = new TypeToken<ArrayList<Training>>() {
                            }.getType();

                            ArrayList<Training> trainingList = gson.fromJson(response.toString(), trainings);
                            EventBus.getDefault().postSticky(new TrainingsEvent(trainingList));


                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    // The return value is ignored, so this call posts no follow-up event; a
                    // non-401 failure gives only the error event that checkCallRefreshToken posts.
                    checkCallRefreshToken(error, GET_TRAININGS_TASK, null, null, 0, null, null, false, null);


                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return generateLogedHeaders();
                }
            };

            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
            VolleyManager.getInstance(getContext()).addToRequestQueue(jsObjRequest);
        } else {
            EventBus.getDefault().post(new ConnectionErrorEvent(getContext()));
        }

    }

    /**
     * Fetches app info without a session and posts a sticky AppInfoEvent. This is not routed
     * through the refresh logic.
     */
    public void getAppInfo() {
        if (isThereInternetConnection()) {

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                    "https://api.service.example/ems/1/info", null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LogApp.v("App info", response.toString());

                            Gson gson = new Gson();

                            AppInfo appInfo = gson.fromJson(response.toString(), AppInfo.class);
                            EventBus.getDefault().postSticky(new AppInfoEvent(appInfo));

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // Every failure is reported as DefaultEvent(false), with no task code
                            // and no parsed error body.
                            EventBus.getDefault().postSticky(new DefaultEvent(false));

                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return generateBaseHeaders();
                }
            };


            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
            VolleyManager.getInstance(getContext()).addToRequestQueue(jsonObjectRequest);
        } else {
            EventBus.getDefault().post(new ConnectionErrorEvent(getContext()));
        }

    }

    /**
     * Loads the logged-in user's profile from /me and posts it as a sticky UserEvent with 0 as its
     * second argument.
     */
    public void doUserTask() {
        if (isThereInternetConnection()) {


            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                    "https://api.service.example/ems/1/me", null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            firstTime = true;

                            Gson gson = new Gson();

                            User user = gson.fromJson(response.toString(), User.class);
                            EventBus.getDefault().postSticky(new UserEvent(user, 0));

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    checkCallRefreshToken(error, USER_TASK, null, null, 0, null, null, false, null);
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    return generateLogedHeaders();
                }
            };

            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
            VolleyManager.getInstance(getContext()).addToRequestQueue(jsObjRequest);
        } else {
            EventBus.getDefault().post(new ConnectionErrorEvent(getContext()));
        }

    }

    /**
     * colorId travels in the int "page" slot of checkCallRefreshToken, and recallTasks maps it
     * back. That is why the retry passes (text, page) to this method.
     */
    public void saveConfiguration(final String unitLength, final int colorId) {
        // The values go into an Object map, so "color" is sent as a JSON number and
        // "unit_of_length" as a string.
        HashMap<String, Object> params = new HashMap<>();

        params.put("unit_of_length", unitLength);
        params.put("color", colorId);

        if (isThereInternetConnection()) {
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, "https://api.service.example/ems/1/config",
                    new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            firstTime = true;
                            LogApp.v("queryTest", response.toString());


                            Gson gson = new Gson();

                            // The reply is parsed as a full User, the same shape the /me call
                            // returns.
                            User user = gson.fromJson(response.toString(), User.class);
                            EventBus.getDefault().postSticky(new UserEvent(user, 0));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // False means checkCallRefreshToken has already posted the
                            // SAVE_CONF_TASK error event, and DefaultEvent(true) then follows it.
                            // True means a refresh or a restart has taken over.
                            if (!checkCallRefreshToken(error, SAVE_CONF_TASK, unitLength, null, colorId, null, null, false, null)) {
                                EventBus.getDefault().postSticky(new DefaultEvent(true));
                            }
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return generateLogedHeaders();
                }
            };


            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
            VolleyManager.getInstance(getContext()).addToRequestQueue(jsonObjectRequest);
        } else {
            EventBus.getDefault().post(new ConnectionErrorEvent(getContext()));
        }

    }


    /**
     * Requests one page of the user list with a fixed page size of 20.
     */
    public void getStudentsTask(final int page) {
        if (isThereInternetConnection()) {

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                    "https://api.service.example/ems/2/user?p=" + page + "&l=20", null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            firstTime = true;


                            Gson gson = new Gson();
                            UsersResponse usersResponse = gson.fromJson(response.toString(), UsersResponse.class);

                            // The event carries the page and total count from the reply, not the
                            // page that was requested.
                            EventBus.getDefault().postSticky(new StudentsEvent(usersResponse.getUsers(), usersResponse.getPage(), usersResponse.getTotalItems()));
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!checkCallRefreshToken(error, STUDENT_TASK, null, null, page, null, null, false, null)) {
                        EventBus.getDefault().postSticky(new DefaultEvent(true));
                    }
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return generateLogedHeaders();
                }
            };


            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
            VolleyManager.getInstance(getContext()).addToRequestQueue(jsObjRequest);
        } else {
            EventBus.getDefault().post(new ConnectionErrorEvent(getContext()));
        }
    }

    /**
     * The search text is URL-encoded into the query string, so spaces and "&" stay part of it.
     */
    public void searchStudentsTask(final String text) {
        if (isThereInternetConnection()) {

            // This uses the same user endpoint as getStudentsTask, but with the s parameter and no
            // page or limit.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                    "https://api.service.example/ems/2/user?s=" + Uri.encode(text), null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            firstTime = true;


                            Gson gson = new Gson();
                            UsersResponse usersResponse = gson.fromJson(response.toString(), UsersResponse.class);

                            EventBus.getDefault().postSticky(new SearchEvent(usersResponse.getUsers(), usersResponse.getPage(), usersResponse.getTotalItems()));
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // The search text travels in the text slot, so recallTasks repeats the same
                    // search after a refresh.
                    if (!checkCallRefreshToken(error, SEARCH_STUDENT_TASK, text, null, 0, null, null, false, null)) {
                        EventBus.getDefault().postSticky(new DefaultEvent(true));
                    }
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return generateLogedHeaders();
                }
            };


            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
            VolleyManager.getInstance(getContext()).addToRequestQueue(jsObjRequest);
        } else {
            EventBus.getDefault().post(new ConnectionErrorEvent(getContext()));
        }
    }


    /**
     * Posts the list of device ids and receives a JSON array of DeviceInfo objects.
     */
    public void getDevicesInformation(final ArrayList<String> listDeviceIds) {


        if (isThereInternetConnection()) {


            JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, "https://api.service.example/ems/1/machines",
                    new JSONArray(listDeviceIds),
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            firstTime = true;

                            Gson gson = new Gson();
                            Type devicesType = new TypeToken<ArrayList<DeviceInfo>>() {
                            }.getType();

                            ArrayList<DeviceInfo> devicesList = gson.fromJson(response.toString(), devicesType);

                            EventBus.getDefault().postSticky(new DeviceInfoEvent(devicesList));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // Having no server reply at all is reported as an empty error, as
                            // checkCallRefreshToken reports it.
                            if (error.networkResponse == null) {
                                EventBus.getDefault().postSticky(new DefaultEvent(GET_DEVICE_INFO, new ErrorWs("")));
                            } else if (!checkCallRefreshToken(error, GET_DEVICE_INFO, null, null, 0, null, listDeviceIds, false, null)) {
                                EventBus.getDefault().postSticky(new DefaultEvent(true));
                            }
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return generateLogedHeaders();
                }
            };

            request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
            VolleyManager.getInstance(getContext()).addToRequestQueue(request);
        } else {
            EventBus.getDefault().post(new ConnectionErrorEvent(getContext()));
        }
    }


    /**
     * Static, and it uses base headers, so it can run before login.
     */
    public static void recoveryPasswordTask(final String email) {
        HashMap<String, Object> params = new HashMap<>();

        params.put("email", email);

        if (isThereInternetConnection()) {
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://api.service.example/ems/1/send-reset-password",
                    new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LogApp.v("queryTest", response.toString());
                            // Success and failure post the same DefaultEvent(true), so subscribers
                            // cannot tell from the event whether the reset mail was requested.
                            EventBus.getDefault().postSticky(new DefaultEvent(true));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            EventBus.getDefault().postSticky(new DefaultEvent(true));
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return generateBaseHeaders();
                }
            };


            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
            VolleyManager.getInstance(getContext()).addToRequestQueue(jsonObjectRequest);
        } else {
            EventBus.getDefault().post(new ConnectionErrorEvent(getContext()));
        }

    }


    /**
     * Posts a session result body that the caller builds, unchanged, to session/new.
     */
    public void doSendResults(final JSONObject params) {

        if (isThereInternetConnection()) {

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://api.service.example/ems/1/session/new",
                    params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            firstTime = true;
                            EventBus.getDefault().postSticky(new DefaultEvent(true));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // With no server reply, only DefaultEvent(true) is posted, with no
                            // error event for SEND_RESULTS_TASK.
                            if (error.networkResponse == null) {
                                EventBus.getDefault().postSticky(new DefaultEvent(true));
                                return;
                            }
                            // The original JSONObject travels in the parameters slot, so a retry
                            // after a refresh posts the same object.
                            if (!checkCallRefreshToken(error, SEND_RESULTS_TASK, null, null, 0, params, null, false, null)) {
                                EventBus.getDefault().postSticky(new DefaultEvent(true));
                            }
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return generateLogedHeaders();
                }
            };

            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
            VolleyManager.getInstance(getContext()).addToRequestQueue(jsonObjectRequest);
        } else {
            EventBus.getDefault().post(new ConnectionErrorEvent(getContext()));
        }

    }


    /**
     * Merges the levels and cronaxies of the given training into the user's zone for that
     * training, then sends all of the user's zones together with the stored log.
     */
    public void doSendUserConfig(Training training, User user, int potency) {

        if (isThereInternetConnection()) {
            // The list from getCorporalZones is changed in place below, with one zone removed and
            // one added.
            ArrayList<CorporalZone> corporalZoneArrayList = user.getCorporalZones();
            CorporalZone corporalZoneTrain = user.getCorporalZone(training.getIdTraining());

            // With no zone stored for this training, a new one is built from the training's values
            // and the potency is used as given, 0 included.
            if (corporalZoneTrain == null) {
                corporalZoneTrain = new CorporalZone(training.getIdTraining(), training.getLevelAbs(), training.getLevelBic(), training.getLevelDor(), training.getLevelLum(),
                        training.getLevelSho(), training.getLevelLeg(), training.getLevelGlu(), training.getLevelPec(), training.getLevelAux(), training.getLevelAux2(),
                        training.getCronaxyAbs(), training.getCronaxyBic(), training.getCronaxyDor(), training.getCronaxyLum(), training.getCronaxySho(), training.getCronaxyLeg(),
                        training.getCronaxyGlu(), training.getCronaxyPec(), training.getCronaxyAux(), training.getCronaxyAux2(), potency);
            } else {
                corporalZoneArrayList.remove(corporalZoneTrain);

                corporalZoneTrain.setId(training.getIdTraining());
                corporalZoneTrain.setLeg(training.getLevelLeg());
                corporalZoneTrain.setGlu(training.getLevelGlu());
                corporalZoneTrain.setLum(training.getLevelLum());
                corporalZoneTrain.setDor(training.getLevelDor());
                corporalZoneTrain.setSho(training.getLevelSho());
                corporalZoneTrain.setAbs(training.getLevelAbs());
                corporalZoneTrain.setPec(training.getLevelPec());
                corporalZoneTrain.setBic(training.getLevelBic());
                corporalZoneTrain.setAux(training.getLevelAux());
                corporalZoneTrain.setAux2(training.getLevelAux2());

                corporalZoneTrain.setCronAbs(training.getCronaxyAbs());
                corporalZoneTrain.setCronBic(training.getCronaxyBic());
                corporalZoneTrain.setCronDor(training.getCronaxyDor());
                corporalZoneTrain.setCronLum(training.getCronaxyLum());
                corporalZoneTrain.setCronSho(training.getCronaxySho());
                corporalZoneTrain.setCronLeg(training.getCronaxyLeg());
                corporalZoneTrain.setCronGlu(training.getCronaxyGlu());
                corporalZoneTrain.setCronPec(training.getCronaxyPec());
                corporalZoneTrain.setCronAux(training.getCronaxyAux());
                corporalZoneTrain.setCronAux2(training.getCronaxyAux2());

                // A potency of 0 or less keeps the zone's earlier potency; for example 0 leaves a
                // stored 40 unchanged, while 35 replaces it.
                if (potency > 0) {
                    corporalZoneTrain.setPotency(potency);
                }
            }

            // The zone is always added back, whether it was new or updated.
            corporalZoneArrayList.add(corporalZoneTrain);


            // Unlike saveStandardValues, every zone value is turned into a string with "" +, so 12
            // is sent as "12" and the AUX and AUX2 values are included.
            ArrayList<JSONObject> params = new ArrayList<>();

            for (CorporalZone corporalZone : corporalZoneArrayList) {
                HashMap<String, String> zone = new HashMap<>();

                zone.put("id", corporalZone.getId());
                zone.put("LEG", "" + corporalZone.getLeg());
                zone.put("GLU", "" + corporalZone.getGlu());
                zone.put("LUM", "" + corporalZone.getLum());
                zone.put("DOR", "" + corporalZone.getDor());
                zone.put("SHO", "" + corporalZone.getSho());
                zone.put("ABS", "" + corporalZone.getAbs());
                zone.put("PEC", "" + corporalZone.getPec());
                zone.put("BIC", "" + corporalZone.getBic());
                zone.put("AUX", "" + corporalZone.getAux());
                zone.put("AUX2", "" + corporalZone.getAux2());

                zone.put("CRON_LEG", "" + corporalZone.getCronLeg());
                zone.put("CRON_GLU", "" + corporalZone.getCronGlu());
                zone.put("CRON_LUM", "" + corporalZone.getCronLum());
                zone.put("CRON_DOR", "" + corporalZone.getCronDor());
                zone.put("CRON_SHO", "" + corporalZone.getCronSho());
                zone.put("CRON_ABS", "" + corporalZone.getCronAbs());
                zone.put("CRON_PEC", "" + corporalZone.getCronPec());
                zone.put("CRON_BIC", "" + corporalZone.getCronBic());
                zone.put("CRON_AUX", "" + corporalZone.getCronAux());
                zone.put("CRON_AUX2", "" + corporalZone.getCronAux2());


                zone.put("POTENCY", "" + corporalZone.getPotency());

                params.add(new JSONObject(zone));
            }


            // The stored log entries are sent as "log" with the zones.
            final ArrayList<LogRegister> logList = PreferencesManagerLocal.getInstance(getContext()).getAllLog();
            // The body has the shape {"data": [zones...], "log": [entries...]}.
            HashMap<String, Object> body = new HashMap<>();

            body.put("data", new JSONArray(params));
            body.put("log", new JSONArray(logParams(logList)));


            // The local log is cleared before the request is sent. A failed request stores its
            // entries again.
            PreferencesManagerLocal.getInstance(getContext()).clearLog();

            // The user id is part of the path, so the configuration is written for that user and
            // not for the caller.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, "https://api.service.example/ems/2/user/" + user.getId() + "/user-conf",
                    new JSONObject(body),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            firstTime = true;
                            EventBus.getDefault().postSticky(new DefaultEvent(true));
                        }
                    },
                    new Response.ErrorListener() {
                        // Errors go through the refresh logic like the other calls. A refresh
                        // does not repeat this call.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The saved copy of the entries is written back before the error is
                            // routed, so a refresh or a restart does not lose them.
                            for (LogRegister register : logList) {
                                PreferencesManagerLocal.getInstance(getContext()).saveLog(register);
                            }
                            if (!checkCallRefreshToken(error, SEND_USER_CONF_TASK, null, null, 0, null, null, false, null)) {
                                EventBus.getDefault().postSticky(new DefaultEvent(true));
                            }
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return generateLogedHeaders();
                }
            };

            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
            VolleyManager.getInstance(getContext()).addToRequestQueue(jsonObjectRequest);
        } else {
            EventBus.getDefault().post(new ConnectionErrorEvent(getContext()));
        }
    }


    /** The log entries in the shape the API takes them. */
    private static ArrayList<JSONObject> logParams(ArrayList<LogRegister> list) {
        // An empty list gives an empty result, which is sent as "log": []. Each entry becomes an
        // object with date, uuid, command and data, all as strings.
        ArrayList<JSONObject> paramsLog = new ArrayList<>();
        for (LogRegister register : list) {
            HashMap<String, String> log = new HashMap<>();

            log.put("date", register.getDate());
            log.put("uuid", register.getUuid());
            log.put("command", register.getCommand());
            log.put("data", register.getData());

            paramsLog.add(new JSONObject(log));
        }
        return paramsLog;
    }

    /**
     * Uploads the stored log entries on their own, outside doSendUserConfig.
     */
    public void sendLog() {
        if (isThereInternetConnection()) {
            PreferencesManagerLocal prefs = PreferencesManagerLocal.getInstance(getContext());
            final ArrayList<LogRegister> list = new ArrayList<>();


            // Entries are taken only when more than one is stored. With one or none, list stays
            // empty, the stored entries stay in place and an empty log array is posted.
            if (prefs.getAllLog() != null && prefs.getAllLog().size() > 1) {

                // Reading the entries also clears them from storage. If the upload then fails,
                // those entries are stored again.
                list.addAll(prefs.getAllLogAndClear());
            }

            HashMap<String, Object> body = new HashMap<>();

            // The body is {"log": [...]} built by logParams.
            body.put("log", new JSONArray(logParams(list)));


            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://api.service.example/ems/1/log",
                    new JSONObject(body),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            EventBus.getDefault().postSticky(new DefaultEvent(true));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // The captured entries are written back one by one, so a failed upload
                            // keeps them for the next attempt.
                            for (LogRegister register : list) {
                                prefs.saveLog(register);
                            }
                            EventBus.getDefault().postSticky(new DefaultEvent(SAVE_STANDARD_VALUES, null));
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return generateLogedHeaders();
                }
            };

            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
            VolleyManager.getInstance(getContext()).addToRequestQueue(jsonObjectRequest);

        } else {
            EventBus.getDefault().post(new ConnectionErrorEvent(getContext()));
        }
    }

    /**
     * Sends the eight main zone levels and cronaxies as numbers, without AUX and AUX2. Errors are
     * not routed through the refresh logic.
     */
    public void saveStandardValues(Training training) {

        if (isThereInternetConnection()) {


            HashMap<String, Object> params = new HashMap<>();
            params.put("LEG", training.getLevelLeg());
            params.put("GLU", training.getLevelGlu());
            params.put("LUM", training.getLevelLum());
            params.put("DOR", training.getLevelDor());
            params.put("SHO", training.getLevelSho());
            params.put("ABS", training.getLevelAbs());
            params.put("PEC", training.getLevelPec());
            params.put("BIC", training.getLevelBic());

            params.put("CRON_LEG", training.getCronaxyLeg());
            params.put("CRON_GLU", training.getCronaxyGlu());
            params.put("CRON_LUM", training.getCronaxyLum());
            params.put("CRON_DOR", training.getCronaxyDor());
            params.put("CRON_SHO", training.getCronaxySho());
            params.put("CRON_ABS", training.getCronaxyAbs());
            params.put("CRON_PEC", training.getCronaxyPec());
            params.put("CRON_BIC", training.getCronaxyBic());


            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, "https://api.service.example/ems/1/standard-values",
                    new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Success and failure post the same DefaultEvent(SAVE_STANDARD_VALUES,
                            // null), so the event only signals that the call has finished.
                            EventBus.getDefault().postSticky(new DefaultEvent(SAVE_STANDARD_VALUES, null));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            EventBus.getDefault().postSticky(new DefaultEvent(SAVE_STANDARD_VALUES, null));
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return generateLogedHeaders();
                }
            };

            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
            VolleyManager.getInstance(getContext()).addToRequestQueue(jsonObjectRequest);

        } else {
            EventBus.getDefault().post(new ConnectionErrorEvent(getContext()));
        }
    }

    /**
     * This is a process-wide static. It is set to false on a 401 that starts a refresh and set back
     * when a call that can refresh goes through.
     */
    public static boolean firstTime = true;


    /**
     * Routes an error. It returns true when a token refresh or an app restart takes over, and
     * false when an error event has already been posted for the task. Callers use false to post their
     * own follow-up event. The extra arguments carry whatever recallTasks needs to repeat the
     * call.
     */
    public boolean checkCallRefreshToken(VolleyError error, final int task, final String text, final ArrayList<Integer> zoneList, final int page, final JSONObject parameters, final ArrayList<String> devices, boolean isThereOneUser, final String password) {

        // No server response (e.g. timeout): report an empty error instead of reading a missing response
        if (error == null || error.networkResponse == null) {
            EventBus.getDefault().postSticky(new DefaultEvent(task, new ErrorWs("")));
            return false;
        }

        // Example: a 401 while firstTime is true sets it to false, starts a refresh and returns
        // true. If the repeated call gets another 401 before any success has set firstTime back to
        // true, the else branch runs restartApp.
        if (error.networkResponse.statusCode == 401) {
            // A 401 starts a refresh. A 401 of the repeated call, before any call has gone through
            // since the refresh, restarts the app.
            if (firstTime) {
                // The flag is cleared before the refresh starts, so a second 401 that arrives
                // while the refresh is still pending leads to a restart rather than a second
                // refresh.
                firstTime = false;
                LogApp.v("queryTest", "Error 401");
                PreferencesManager prefs = PreferencesManager.getInstance(getContext());
                // Every argument is passed on unchanged, so the refresh success handler can hand
                // them to recallTasks.
                doRefreshTokenTask(prefs.getRefreshToken(), task, text, zoneList, page, parameters, devices, isThereOneUser, password);
                return true;
            } else {
                LogApp.v("queryTest", "Error2 401");
                restartApp();
                return true;
            }
        } else {
            // A response that is not 401 has its body decoded as ErrorWs. A body that is not JSON,
            // such as an HTML error page, is reported as an empty error, like no reply.
            Gson gson = new Gson();
            ErrorWs errors = null;
            try {
                errors = gson.fromJson(new String(error.networkResponse.data), ErrorWs.class);
            } catch (JsonSyntaxException e) {
            }
            // The error event is tagged with the task code, so subscribers can match it to the
            // failed call. A body that Gson maps to null also falls back to an empty ErrorWs.
            EventBus.getDefault().postSticky(new DefaultEvent(task, errors != null ? errors : new ErrorWs("")));

            return false;
        }

    }

    /**
     * Exchanges the stored refresh token at the same login endpoint, then saves the new tokens and
     * replays the original call.
     */
    public void doRefreshTokenTask(final String refreshToken, final int task, final String text, final ArrayList<Integer> zoneList, final int page, final JSONObject parameters, final ArrayList<String> devices, final boolean isThereOneUser, final String password) {

        HashMap<String, String> params = generateParamsRequest();

        // The refresh token may be null if none was saved; it is put into the body as it is.
        params.put("refresh_token", refreshToken);
        params.put("grant_type", "refresh_token");

        if (isThereInternetConnection()) {
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://api.service.example/ems/1/login",
                    new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LogApp.v("queryTest", response.toString());

                            Gson gson = new Gson();

                            User user = gson.fromJson(response.toString(), User.class);

                            PreferencesManager prefs = PreferencesManager.getInstance(getContext());
                            // Both tokens are saved before recallTasks, so the repeated call's
                            // generateLogedHeaders reads the new access token.
                            prefs.saveAccessToken(user.getAccesToken());
                            prefs.saveRefreshToken(user.getRefreshToken());

                            // For a task code that recallTasks does not list, nothing further is
                            // posted after the refresh.
                            recallTasks(task, text, zoneList, page, parameters, devices, isThereOneUser, password);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Any failure of the refresh, whatever its status, restarts the app
                            // and so ends the session.
                            restartApp();
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Base headers are used because the stored access token has just been
                    // rejected.
                    return generateBaseHeaders();
                }
            };

            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
            VolleyManager.getInstance(getContext()).addToRequestQueue(jsonObjectRequest);
        } else {
            // Without a connection, the refresh is skipped and firstTime stays false, so the next
            // 401 goes straight to restartApp.
            EventBus.getDefault().post(new ConnectionErrorEvent(getContext()));
        }

    }


    /**
     * Posts to logout with the session headers and no body.
     */
    public void doLogout() {
        if (isThereInternetConnection()) {
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    "https://api.service.example/ems/1/logout", null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            firstTime = true;
                            LogApp.v("Logout", response.toString());
                            EventBus.getDefault().postSticky(new DefaultEvent(true));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // With no server reply, logout is reported as done with
                            // DefaultEvent(true) and no error event.
                            if (error.networkResponse == null) {
                                EventBus.getDefault().postSticky(new DefaultEvent(true));
                                return;
                            }
                            if (!checkCallRefreshToken(error, LOGOUT_TASK, null, null, 0, null, null, false, null)) {
                                EventBus.getDefault().postSticky(new DefaultEvent(true));
                            }
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    return generateLogedHeaders();
                }
            };


            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
            VolleyManager.getInstance(getContext()).addToRequestQueue(jsonObjectRequest);
        } else {
            EventBus.getDefault().post(new ConnectionErrorEvent(getContext()));
        }
    }


    /**
     * Dispatches on the task code to repeat a call after a refresh. LOGIN_TASK is not listed, so
     * nothing is repeated for it.
     */
    public void recallTasks(int task, String text, ArrayList<Integer> zoneList, int page, JSONObject parameters, ArrayList<String> devices, boolean isThereOneUser, String password) {
        // The caller's arguments are reused as each call needs them: text for the search and the
        // unit of length, page for the student page and the colour id, devices for the id list and
        // parameters for the session body. The other arguments are not read.
        if (USER_TASK == task) {
            doUserTask();
        } else if (SAVE_CONF_TASK == task) {
            saveConfiguration(text, page);
        } else if (LOGOUT_TASK == task) {
            doLogout();
        } else if (STUDENT_TASK == task) {
            getStudentsTask(page);
        } else if (GET_TRAININGS_TASK == task) {
            doGetTrainingsTask();
        } else if (GET_DEVICE_INFO == task) {
            getDevicesInformation(devices);
        } else if (SEND_RESULTS_TASK == task) {
            doSendResults(parameters);
        } else if (SEARCH_STUDENT_TASK == task) {
            searchStudentsTask(text);
        }

    }


    /**
     * A new map is built on each call, so callers may change it without affecting other requests.
     */
    public static Map<String, String> generateBaseHeaders() {
        Map<String, String> headers = new HashMap<>();

        headers.put("X-VERSION-ID", "com.lorsavex.ems");
        headers.put("X-LANG", Locale.getDefault().getLanguage());
        headers.put("X-VERSION-ID", "1.6.4");
        headers.put("X-DEVICE-ID", "a48e-9874d");
        headers.put("Content-Type", "application/json");
        headers.put("accept-language", Locale.getDefault().getLanguage());
        return headers;
    }

    /**
     * This builds the same headers as generateBaseHeaders plus the session values, and it reads
     * preferences at the moment each request asks for its headers.
     */
    public static Map<String, String> generateLogedHeaders() {
        PreferencesManager prefs = PreferencesManager.getInstance(getContext());


        Map<String, String> headers = new HashMap<>();

        headers.put("X-VERSION-ID", "com.lorsavex.ems");
        headers.put("X-LANG", Locale.getDefault().getLanguage());
        headers.put("X-VERSION-ID", "1.6.4");
        headers.put("X-DEVICE-ID", "a48e-9874d");
        headers.put("Content-Type", "application/json");
        headers.put("accept-language", Locale.getDefault().getLanguage());

        // With no stored token, the request is sent without Authorization, and a 401 reply goes
        // through checkCallRefreshToken.
        if (prefs.getAccessToken() != null) {
            headers.put("Authorization", "Bearer " + prefs.getAccessToken());
        }

        // X-PROFILE is added only when a profile is stored in preferences.
        if (prefs.getProfile() != null) {
            headers.put("X-PROFILE", prefs.getProfile());
        }

        return headers;
    }


    /**
     * Returns a new map holding only the client fields; each caller adds its own grant fields,
     * password for login and refresh_token for the refresh.
     */
    public HashMap<String, String> generateParamsRequest() {
        HashMap<String, String> params = new HashMap<>();

        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("client_secret", "YOUR_CLIENT_SECRET");

        return params;
    }


    /**
     * Ends the session: it resets the theme, clears PreferencesManager and relaunches the app's
     * start activity.
     */
    public void restartApp() {
        // The theme is saved before PreferencesManager.clear() runs.
        PreferencesManager.getInstance(getContext()).saveColorTheme(R.style.AppThemeBlue);
        PreferencesManager.clear();

        Intent i = getContext().getPackageManager()
                .getLaunchIntentForPackage(getContext().getPackageName());
        // NEW_TASK is required to start an activity from the application context, and CLEAR_TASK
        // finishes the activities already in the task, so the relaunch starts with an empty back
        // stack.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
    }
}
