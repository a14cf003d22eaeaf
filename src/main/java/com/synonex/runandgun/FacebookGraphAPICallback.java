/*
 * Callback pair for Graph API requests: one method receives a request error, the other a response.
 */
package com.synonex.runandgun;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

public interface FacebookGraphAPICallback {
    void handleError(FacebookRequestError error);

    void handleResponse(GraphResponse response);
}
