/*
 * Implements the authorizer by calling a remote access service over HTTP through one OkHttp client
 * built in the constructor and shared by both methods. hasRight sends a GET with system, action
 * and comma-joined resources as query parameters and the caller's token in a "token" header, then
 * reads the value under the JSON field "data". getUsernameByToken sends the token to a name
 * endpoint and reads "data.username". Both log and return a negative result, false or an empty
 * string, when the body is absent or an IOException is thrown, so callers never see that
 * exception.
 */
package com.lenovo.research.cv.access.starter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lenovo.research.cv.access.api.auth.IAuthorizer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessCenterClient implements IAuthorizer {
    private static final Logger log = LoggerFactory.getLogger(AccessCenterClient.class);

    /**
     * String field of 'data' for getting response object.
     */
    private static final String DATA = "data";
    /**
     * The field needs to be extracted when get the username.
     */
    private static final String USERNAME = "username";

    /**
     * An url for the sso server.
     */
    private final String url;

    /**
     * An okhttp client used to send request.
     */
    private final OkHttpClient okHttpClient;

    /**
     * A constant variable of the context for access checking.
     */
    private static final String ACCESS_CHECK_CONTEXT = "/api/v1/access-check";
    /**
     * A constant variable of the context for getting the username from token.
     */
    private static final String TOKEN_CONTEXT = "/api/v1/user/name";

    /**
     * Simple constructor for this class.
     * !!!Notice: Check this part for the timeout setting of the okHttpClient builder.
     *
     * @param url sso service url (including the protocol)
     */
    public AccessCenterClient(String url) {
        this.url = url;
        // Connect, read and write each time out after 10000 ms (10 seconds), and a failed
        // connection is retried by OkHttp before the call gives up.
        okHttpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .writeTimeout(10000, TimeUnit.MILLISECONDS).build();
    }

    @Override
    public boolean hasRight(String system, String action, List<String> resources, String token) {
        // No method is set, so OkHttp sends a GET; resources ["a","b"] become the query value
        // "a,b", and addQueryParameter URL-encodes each value.
        final Request request = new Request.Builder()
                .url(
                        HttpUrl.get(url + ACCESS_CHECK_CONTEXT).newBuilder()
                                .addQueryParameter("system", system)
                                .addQueryParameter("action", action)
                                .addQueryParameter("resources", String.join(",", resources)).build())
                .header("token", token).build();

        Call call = okHttpClient.newCall(request);
        try {
            Response response = call.execute();
            // A missing body counts as a denial rather than an error, so the protected call is
            // refused.
            if (response.body() == null) {
                log.error(
                        "There is no response from access center. Request body is {}, request url is {}",
                        request.body(), request.url());
                return false;
            }
            // string() reads the whole body into memory, so the debug log and the JSON parse below
            // use the same text.
            String body = response.body().string();
            log.debug("Response body for access checking: {}", body);
            ObjectMapper mapper = new ObjectMapper();
            // Jackson's asBoolean coerces the "data" node, giving false for values it cannot read
            // as a boolean.
            return mapper.readTree(body).get(DATA).asBoolean();
        } catch (IOException e) {
            log.error("Exception thrown when send http request to access center service.", e);
            return false;
        }
    }

    public String getUsernameByToken(String token) {
        // Same header convention as hasRight, but with no query parameters; the token alone
        // identifies the user.
        final Request request = new Request.Builder()
                .url(url + TOKEN_CONTEXT)
                .header("token", token).build();

        Call call = okHttpClient.newCall(request);
        try {
            Response response = call.execute();
            if (response.body() == null) {
                log.error(
                        "There is no response from access center. Request body is {}, request url is {}",
                        request.body(), request.url());
                // An empty string stands for "unknown user" on every failure path of this method.
                return "";
            }

            String body = response.body().string();
            log.debug("Response body for access checking: {}", body);
            ObjectMapper mapper = new ObjectMapper();
            // Expects a nested object: data.username is read and returned as text.
            return mapper.readTree(body).get(DATA).get(USERNAME).asText();
        } catch (IOException e) {
            log.error("Exception thrown when send http request to access center service.", e);
            return "";
        }
    }
}
