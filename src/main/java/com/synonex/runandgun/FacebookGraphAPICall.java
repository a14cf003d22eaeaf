package com.synonex.runandgun;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Graph API request for the current user ("me") or the user's friends ("me/friends"). An answer
 * with an error goes to handleError, any other to handleResponse.
 */
public class FacebookGraphAPICall {
    private final GraphRequest m_Request;

    private FacebookGraphAPICall(String graphPath, String fields, final FacebookGraphAPICallback callback) {
        m_Request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), graphPath, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null)
                    callback.handleError(response.getError());
                else
                    callback.handleResponse(response);
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", fields);
        m_Request.setParameters(parameters);
    }

    public static FacebookGraphAPICall callMe(String fields, FacebookGraphAPICallback callback) {
        return new FacebookGraphAPICall("me", fields, callback);
    }

    /**
     * Returns null when there is no access token.
     */
    public static FacebookGraphAPICall callMeFriends(String fields, FacebookGraphAPICallback callback) {
        if (AccessToken.getCurrentAccessToken() == null)
            return null;
        return new FacebookGraphAPICall("me/friends", fields, callback);
    }

    /**
     * The "data" array of the response, or null when it has none.
     */
    public static JSONArray getDataFromResponse(GraphResponse response) {
        JSONObject object = response.getJSONObject();
        return object == null ? null : object.optJSONArray("data");
    }

    public void executeAsync() {
        m_Request.executeAsync();
    }
}
