package com.evsatro.evsatro.work.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsatro.evsatro.work.ConnectionManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Keeps the list of endpoints as a single Gson JSON string under the key "all".
 */
public class EndpointStorage {
    // prefs file name
    private final static String ENDPOINT_PREFS_FILE = "endpoints_prefs";
    // prefs name
    private final static String ENDPOINT_PREFS_ALL = "all";

    private Type listType;
    private Gson gson;
    private SharedPreferences preferences;

    private static EndpointStorage instance = null;

    private EndpointStorage() {
        gson = new Gson();
        preferences = ConnectionManager.getContext().
                getSharedPreferences(ENDPOINT_PREFS_FILE, Context.MODE_PRIVATE);
        listType = new TypeToken<ArrayList<Endpoint>>() {
        }.getType();
        // Defaults are written only when nothing is stored, so user edits are never replaced on
        // later starts.
        if (preferences.getString(ENDPOINT_PREFS_ALL, "").isEmpty()) {
            saveDefaults();
        }
    }

    // Store data which are use to create endpoints to shared preferences
    private void saveDefaults() {
        ArrayList<Endpoint> _endpoints = new ArrayList<>();
        _endpoints.add(Endpoint.createProd());
        _endpoints.add(Endpoint.createDev());
        // parse object to Json string
        String toSave = gson.toJson(_endpoints, listType);
        // save string to prefs
        preferences.edit().putString(ENDPOINT_PREFS_ALL, toSave).apply();
    }

    public static EndpointStorage getInstance() {
        if (instance == null) {
            instance = new EndpointStorage();
        }
        return instance;
    }

    /**
     * ... add new endpoint to the list adn save all data back to shared preferences
     *
     * @param newEndpoint new end point
     */
    public void add(Endpoint newEndpoint) {
        ArrayList<Endpoint> endpoints = getAll();
        endpoints.add(newEndpoint);
        String toSave = gson.toJson(endpoints, listType);
        preferences.edit().putString(ENDPOINT_PREFS_ALL, toSave).apply();
    }

    /**
     * ... get all saved endpoints
     *
     * @return [ArrayList]
     */
    public ArrayList<Endpoint> getAll() {
        String fromPrefs = preferences.getString(ENDPOINT_PREFS_ALL, "");
        // Gson returns null for an empty string. Callers here rely on the defaults written by the
        // constructor.
        return gson.fromJson(fromPrefs, listType);
    }

    /**
     * ... update endpoint to the get list adn save all data back to shared preferences
     *
     * @param endpoint updatable end point
     */
    public void update(Endpoint endpoint) {
        ArrayList<Endpoint> currentEndpoints = getAll();
        for (int i = 0; i < currentEndpoints.size(); i++) {
            // An endpoint is replaced at the same index, keeping list order. If no uuid matches,
            // the list is saved back unchanged.
            if (currentEndpoints.get(i).getUuid().equals(endpoint.getUuid())) {
                currentEndpoints.remove(i);
                currentEndpoints.add(i, endpoint);
            }
        }
        String endpointsAfterUpdate = gson.toJson(currentEndpoints, listType);
        // commit() writes synchronously, unlike add(), which uses apply().
        preferences.edit().putString(ENDPOINT_PREFS_ALL, endpointsAfterUpdate).commit();
    }

    /**
     * ... update all ndpoints list adn save to shared preferences
     *
     * @param endpoints updatable list endpoints
     */
    public void saveAll(ArrayList<Endpoint> endpoints) {
        String endpointsAfterUpdate = gson.toJson(endpoints, listType);
        preferences.edit().putString(ENDPOINT_PREFS_ALL, endpointsAfterUpdate).commit();
    }

    /**
     * Copies the active endpoint's hosts into this same preferences file. If several are active,
     * each writes in list order and the last one wins.
     */
    public void activateSelected() {
        ArrayList<Endpoint> currentEndpoints = getAll();
        for (Endpoint endpoint : currentEndpoints) {
            if (endpoint.isActive()) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("use_endpoint", true);
                // endpoint for api
                editor.putString("backend_url", endpoint.getApiHost());
                // endpoint for web
                editor.putString("frontend_url", endpoint.getFrontendHost());
                editor.apply();
            }
        }
    }

    public interface EndpointCallback {
        void onEndpoint(Endpoint endpoint);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }
}
