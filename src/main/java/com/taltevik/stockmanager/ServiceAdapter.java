/*
 * Sends one JSON POST to a PHP endpoint on a background thread and reports the outcome through a
 * Listener on the UI thread. The constructor fixes the endpoint path and, when a user is required,
 * reads the current user's id and token from AppGlobal. doInBackground packs the varargs key/value
 * pairs into one JSON object, posts it and parses a 200 response. onPostExecute then passes
 * "SUCCESS" with the parsed object, or "ERROR" with null, to the listener.
 */
package com.taltevik.stockmanager;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceAdapter extends AsyncTask<Pair<String, ?>, Void, JSONObject> {
    public interface Listener {
        /**
         * result is "SUCCESS" or "ERROR"; responseData is null whenever result is "ERROR".
         */
        void onComplete(String result, JSONObject responseData);
    }

    private String path;
    private String userId;
    private String token;
    private ServiceAdapter.Listener listener;

    public ServiceAdapter(String path, boolean isUserRequired, Listener listener) {
        this.path = path;
        this.listener = listener;

        // Without a user, userId and token stay null and the request URL gets no query string.
        if (isUserRequired) {
            userId = AppGlobal.getInstance().getUser().getUserId();
            token = AppGlobal.getInstance().getUser().getToken();
        }
    }

    @Override
    protected JSONObject doInBackground(Pair<String, ?>... requestData) {
        JSONObject responseJson = null;
        HttpURLConnection connection = null;
        try {
            // Example: path "items" gives the endpoint followed by "/items.php", then
            // "?user_id=…&token=…" is appended when both credentials are set.
            String requestURL = AppGlobal.getRestfulAPIEndpoint() + "/" + path + ".php";
            if (userId != null && token != null) {
                requestURL += "?user_id=" + userId + "&token=" + token;
            }
            if (AppGlobal.SHOW_LOG) {
                // keep the auth token out of the log
                Log.d("requestURL", token != null ? requestURL.replace(token, "***") : requestURL);
            }

            JSONObject requestJson = new JSONObject();
            for (Pair<String, ?> data : requestData) {
                // Object arrays such as a String[] become JSONArray entries, and other values are
                // put as they are. A null value throws here, and the catch then turns the whole
                // request into a null result.
                if (data.second.getClass().isArray()) {
                    JSONArray partJsonArray = new JSONArray();
                    for (Object o : (Object[]) data.second) {
                        partJsonArray.put(o);
                    }
                    requestJson.put(data.first, partJsonArray);
                } else {
                    requestJson.put(data.first, data.second);
                }
            }

            URL url = new URL(requestURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches (false);
            // Both timeouts are sixty seconds, given in milliseconds.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Content-Type", "text/plain;charset=utf-8");

            connection.connect();

            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            if (AppGlobal.SHOW_LOG) {
                Log.d("requestBody", requestJson.toString());
            }
            wr.write(requestJson.toString());
            wr.close();

            // Only HTTP 200 has its body read; any other status leaves responseJson null, which
            // onPostExecute reports as "ERROR".
            int HttpResult = connection.getResponseCode();
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                StringBuilder responseSb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                String line = null;
                // readLine drops line breaks, so the lines are joined without them before parsing,
                // which JSON tolerates.
                while ((line = reader.readLine()) != null) {
                    responseSb.append(line);
                }
                reader.close();
                if (AppGlobal.SHOW_LOG) {
                    Log.d("response", responseSb.toString());
                }
                responseJson = new JSONObject(responseSb.toString());
            }
        } catch(Exception e) {
        } finally {
            // Runs after success and after any exception alike.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return responseJson;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // A body that parsed as JSON is still reported as "ERROR" unless isValidResponseObject
        // accepts it.
        if (result != null && isValidResponseObject(result)) {
            listener.onComplete("SUCCESS", result);
        } else {
            listener.onComplete("ERROR", null);
        }
    }

    /**
     * Valid means "state" equals "success" and a "return_data" key is present with any value. A
     * missing state makes getString throw, and the catch leaves the answer false.
     */
    private boolean isValidResponseObject(JSONObject result) {
        boolean isValid = false;

        try {
            String stateResult = result.getString("state");
            if (stateResult != null && stateResult.equals("success") && result.has("return_data")) {
                isValid = true;
            }
        } catch (Exception e) {
        }

        return isValid;
    }

}
