/*
 * Requests a client-credentials OAuth token with a form POST, since callWS posts a non-null body,
 * and takes the access_token member from the JSON reply. Every failure comes back as null.
 */
package org.braviria.nice.data.dao;

import org.braviria.nice.Urls;
import org.braviria.nice.util.StringUtils;
import org.json.JSONObject;

/**
 * Fetches the OAuth token that the content calls carry.
 */
public class AuthTokenDAO {

    private static final String GRANT = "grant_type=client_credentials";
    private static final String FIELD_TOKEN = "access_token";

    /**
     * Blocking. Returns the token, or null on any failure.
     */
    public static String getToken() {
        // The token request itself sends no Authorization header, since auth is false.
        String body = RESTWSUtility.callWS(Urls.OAUTH_URL, null, GRANT, false);
        JSONObject answer = StringUtils.parseToJSONObject(body);
        if (answer == null) {
            return null;
        }
        // A missing member gives the fallback "", which maps to null like any failure, so callers
        // see only null or a non-empty token.
        String token = answer.optString(FIELD_TOKEN, "");
        return token.isEmpty() ? null : token;
    }
}
