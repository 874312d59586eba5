/*
 * Wraps the app's backend REST API in blocking OkHttp calls. Each public method builds a URL from
 * Constants.APP_API_ENDPOINT_URL plus path segments, sends it with the instance's pinned client,
 * and maps the JSON body to an entity or response type through Gson. A sign-in method has to
 * succeed first, because it stores the session token that most later URLs end with. Two of the
 * sign-in methods also hand an HMAC key to HMacUtil, which the signed checkup and measurement
 * calls use. A client interceptor drops the token on any 401, and most methods record the last
 * HTTP status for isTokenInvalid. Every call except logout blocks the calling thread, so callers
 * must stay off the Android main thread.
 */
package com.mimenix.driverscheck.Networking;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.mimenix.driverscheck.Constants;
import com.mimenix.driverscheck.Entity.BackendTime;
import com.mimenix.driverscheck.Entity.Checkup;
import com.mimenix.driverscheck.Entity.ForeignDriver;
import com.mimenix.driverscheck.Entity.Info;
import com.mimenix.driverscheck.Entity.Licence;
import com.mimenix.driverscheck.Entity.Measure;
import com.mimenix.driverscheck.Entity.ServiceInterval;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.Deserializer.NextCheckupDeserializer;
import com.mimenix.driverscheck.Networking.Deserializer.UserDeserializer;
import com.mimenix.driverscheck.Networking.Exception.BackendException;
import com.mimenix.driverscheck.Networking.Exception.NetworkException;
import com.mimenix.driverscheck.Networking.Responses.AuthenticationResponse;
import com.mimenix.driverscheck.Networking.Responses.CheckupRequestedResponse;
import com.mimenix.driverscheck.Networking.Responses.CredentialsResponse;
import com.mimenix.driverscheck.Networking.Responses.ResultResponseCode;
import com.mimenix.driverscheck.Networking.Responses.NextCheckupResponse;
import com.mimenix.driverscheck.Networking.Responses.PasswordStatResponse;
import com.mimenix.driverscheck.Networking.Responses.ResultResponse;
import com.mimenix.driverscheck.Utility.HMacUtil;
import com.mimenix.driverscheck.Utility.RandomStringGenerator;
import com.mimenix.driverscheck.Utility.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Session state lives in plain instance fields. The logout task reads the token on a background
 * thread, while every other method runs on whichever thread calls it.
 */
public class Repository {
    /**
     * Created eagerly when the class loads. If building the pinned client throws, the
     * constructor's RuntimeException surfaces as a failure to initialise the class.
     */
    private final static Repository m_instance = new Repository();

    private final String TAG = "Repository";

    /**
     * Built once per instance by getHttpClientWithCertificatePinning. Its interceptor writes
     * m_authenticationToken, so this client and the token belong to the same instance.
     */
    private final OkHttpClient m_client;
    /**
     * Plain Gson for response types that need no custom adapter. Methods needing UserDeserializer
     * or NextCheckupDeserializer build their own Gson on each call.
     */
    private final Gson m_gson;

    /**
     * Set on a successful result by openIdAuthentication, emailPasswordAuthentication and
     * tokenAuthentication, and set back to null by the client interceptor on any 401. String
     * concatenation turns a null token into the text "null" in every URL that appends it.
     */
    private String m_authenticationToken = null;

    /**
     * Zero until the first call that records a status. After that it holds whatever code the most
     * recent recording call saw, success or failure.
     */
    private int lastStatusCode = 0;

    /**
     * True only when the last recorded status was 401. This says nothing about calls that don't
     * set lastStatusCode.
     */
    public boolean isTokenInvalid() {
        return lastStatusCode == HttpErrorCode.HTTP_STATUS_401.getValue();
    }

    /**
     * getAuthProvider maps the server reply to one of these values. password is its result for any
     * reply or error it does not recognise.
     */
    public enum AuthProvider {
        azure,
        gas,
        password,
    }

    /**
     * Each instance has its own client, token and lastStatusCode. State is shared only when
     * callers go through getInstance().
     */
    public Repository() {
        m_client = getHttpClientWithCertificatePinning();
        m_gson = new Gson();
    }

    public static Repository getInstance() {
        return m_instance;
    }

    /**
     * Asks which sign-in method the account uses. It never throws: every failure is logged and
     * mapped to password.
     */
    public AuthProvider getAuthProvider(String email) {
        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/users/auth-method/" + email)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .get()
                .build();

        String responseBody;

        try (Response response = m_client.newCall(request).execute()) {
            // Recorded before the success check, so a 401 here is visible to isTokenInvalid even
            // though the method then falls back to password.
            lastStatusCode = response.code();

            // A non-2xx status becomes an exception so that it lands in the same catch as
            // transport errors and yields password.
            if (!response.isSuccessful()) {
                throw new Exception("Unsuccessful: " + response);
            }

            responseBody = Objects.requireNonNull(response.body()).string();

            Log.d(TAG, "getAuthProvider: body: " + responseBody);

            // Compares the whole body as exact text, not as parsed JSON. {"method":"azure"} gives
            // azure, but {"method": "azure"} with a space, any extra field or any other method
            // value all give password.
            switch (responseBody){
                case "{\"method\":\"azure\"}":
                    return AuthProvider.azure;
                case "{\"method\":\"gas\"}":
                    return AuthProvider.gas;
                default:
                    return AuthProvider.password;
            }

        } catch (Exception e) {
            Log.d(TAG, "getAuthProvider error: " + e);
            return AuthProvider.password;
        }
    }


    /**
     * Completes an OpenID Connect code exchange by sending the authorization code, code verifier
     * and email as headers. It returns the parsed response on success and null on any failure, and
     * never throws.
     */
    public AuthenticationResponse openIdAuthentication(String email, String authCode, String codeVerifier) {
        Log.d(TAG, "openIdAuthentication");

        try {
            // Uses authHeader(), which leaves out X-APP-OS. The outer catch only sees exceptions
            // thrown while building this request; everything after that is handled by the inner
            // catch.
            Request request = new Request.Builder()
                    .url(Constants.APP_API_ENDPOINT_URL + "/users/auth")
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .headers(authHeader())
                    .header("X-AUTH-OIDC-CODE", authCode)
                    .header("X-AUTH-OIDC-VERIFIER", codeVerifier)
                    .header("X-AUTH-EMAIL", email)
                    .get()
                    .build();

            try (Response resp = m_client.newCall(request).execute()) {
                Log.d(TAG, "openIdAuthentication: resp: " + resp);
                lastStatusCode = resp.code();

                // A non-2xx status, a failed body read or a JSON error all end in the inner catch
                // and return null.
                if (!resp.isSuccessful()) {
                    throw new Exception("Unsuccessful: " + resp);
                }


                String body = Objects.requireNonNull(resp.body()).string();
                AuthenticationResponse authResp = m_gson.fromJson(body, AuthenticationResponse.class);
                Log.d(TAG, "openIdAuthentication: authResponse: " + authResp);

                // On success both the session token and the HMAC key are stored, so the signed
                // calls postLicenseCheckup and sendMeasure can sign afterwards. A false result or
                // a null parse skips this block, leaves the inner try normally and reaches the
                // final return null.
                if (authResp != null && authResp.getResult()) {

                    m_authenticationToken = authResp.getToken();

                    HMacUtil.getInstance().setKey(authResp.getHmacKey());

                    Log.d(TAG, "openIdAuthentication: success");

                    return authResp;
                }
            } catch (Exception e) {
                Log.d(TAG, "openIdAuthentication: exception: " + e);
                return null;
            }


        } catch (Exception e) {
            Log.d(TAG, "openIdAuthentication: error hmac" + e);
        }
        return null;
    }

    /**
     * Password sign-in, with the password sent as a header after encodePassword. Unlike
     * openIdAuthentication, this throws on a non-2xx status or a transport error. It also returns
     * the response even when its result is false, so callers must check getResult; an empty body
     * gives null.
     */
    public AuthenticationResponse emailPasswordAuthentication(String email, String password) throws Exception {
        Log.d(TAG, "emailPasswordAuthentication");

        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/users/auth")
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .header("X-AUTH-EMAIL", email)
                .header("X-AUTH-PASSWORD", encodePassword(password))
                .get()
                .build();

        String body;
        AuthenticationResponse resp;

        try (Response response = m_client.newCall(request).execute()) {
            Log.d(TAG, "emailPasswordAuthentication: response: " + response);
            // Recorded before the status check, so a 401 is visible to isTokenInvalid after the
            // exception propagates.
            lastStatusCode = response.code();

            if (!response.isSuccessful()) {
                throw new Exception("Unsuccessful: " + response);
            }

            body = Objects.requireNonNull(response.body()).string();

            resp = m_gson.fromJson(body, AuthenticationResponse.class);
            Log.d(TAG, "emailPasswordAuthentication: " + resp);

            if (resp != null && resp.getResult()) {

                m_authenticationToken = resp.getToken();

                HMacUtil.getInstance().setKey(resp.getHmacKey());

                Log.d(TAG, "emailPasswordAuthentication: success");

            }
        }

        return resp;
    }

    /**
     * Fire-and-forget: resets the HMAC key synchronously, then sends the server logout on an
     * AsyncTask and returns at once. The task's outcome is only logged: -2 with no app user, -1 on
     * an IOException, otherwise the HTTP status. m_authenticationToken is left as it was.
     */
    public void logout() {

        // Runs before the task is started, so the key is replaced whatever happens to the logout
        // request.
        HMacUtil.getInstance().setKey("HMAC_KEY_PLACEHOLDER");
        // Taken now: callers clear the app user right after this call, before the task runs.
        final User user = User.getAppUser();

        AsyncTask<Void, Void, Integer> httpPostTask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {

                // user was captured when logout was called; -2 reports that there was no app user
                // at that moment.
                if (user == null) {
                    return -2;
                }

                try {

                    // The token is read when the task runs on the background thread, not when
                    // logout was called. The empty byte body is there because OkHttp requires a
                    // body for POST.
                    Request request = new Request.Builder()
                            .url(Constants.APP_API_ENDPOINT_URL + "/users/userId/" + user.getUserId() + "/logout/" + m_authenticationToken)
                            .cacheControl(CacheControl.FORCE_NETWORK)
                            .headers(defaultHeaders())
                            .post(RequestBody.create(new byte[0]))
                            .build();


                    try (Response resp = m_client.newCall(request).execute()) {
                        Log.d(TAG, "logout: " + resp);
                        // The body is never read; only the status reaches onPostExecute, which
                        // just logs it.
                        return resp.code();

                    }

                } catch (IOException e) {
                    Log.e(TAG, "logout: ", e);
                    e.printStackTrace();
                    return -1;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                Log.d(TAG, "onPostExecute: " + result);
            }
        };

        httpPostTask.execute();
    }

    /**
     * Signs in with an SSO token placed in the URL path. On success it stores only the session
     * token and leaves HMacUtil's key as it was, unlike the other two sign-in paths. It returns
     * false on a false or null result and throws on a non-2xx status or a transport error.
     */
    public boolean tokenAuthentication(String email, String token) throws Exception {

        Log.d(TAG, "tokenAuthentication: email:" + email);

        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/users/auth/email/" + email + "/ssoToken/" + token)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .get()
                .build();

        try (Response resp = m_client.newCall(request).execute()) {
            lastStatusCode = resp.code();
            Log.d(TAG, "tokenAuthentication: " + resp);

            if (!resp.isSuccessful()) {
                Log.d(TAG, "tokenAuthentication: error1");
                throw new Exception("Unsuccessful: " + resp);
            }

            String body = Objects.requireNonNull(resp.body()).string();
            Log.d(TAG, "tokenAuthentication: body received");
            AuthenticationResponse authResp = m_gson.fromJson(body, AuthenticationResponse.class);

            if (authResp != null && authResp.getResult()) {
                Log.d(TAG, "tokenAuthentication: success: resp:" + authResp.toString());
                m_authenticationToken = authResp.getToken();

                return true;
            }
        }

        Log.d(TAG, "tokenAuthentication: error 2");

        return false;
    }

    /**
     * Looks up a user by email. It does not record lastStatusCode, and a non-2xx status is thrown
     * as a NetworkException carrying the response.
     */
    public User getUserFromApi(String email) throws Exception {
        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/users/email/" + email + "/" + m_authenticationToken)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .get()
                .build();

        User userResp;

        try (Response response = m_client.newCall(request).execute()) {
            Log.d(TAG, "getUserFromApi: responds:" + response);
            if (!response.isSuccessful()) {
                throw new NetworkException(response);
            }

            String body = Objects.requireNonNull(response.body()).string();
            Log.d(TAG, "getUserFromApi: body:" + body);

            try {
                // try-catch needed to handle errors while parsing json
                Gson gson = new GsonBuilder().registerTypeAdapter(User.class, new UserDeserializer(true)).create();

                Log.d("API RESPONSE", "getUserFromApi: " + body);

                // This lookup passes true to UserDeserializer; the id, tag and licence-number
                // lookups use its no-argument constructor.
                userResp = gson.fromJson(body, User.class);
            } catch (Exception e) {
                // todo parse details of backend exception from json object
                e.printStackTrace();
                // If the body can't be read as a User, it is read again as a ResultResponseCode and
                // its code is rethrown as a BackendException. If that second parse also fails, its
                // exception propagates instead.
                ResultResponseCode errorResponse = m_gson.fromJson(body, ResultResponseCode.class);

                throw new BackendException(errorResponse.getErrorCode());
            }
        }

        return userResp;
    }

    /**
     * Looks up a user by numeric id. Status handling is the same as the email lookup: a
     * NetworkException on non-2xx, and a BackendException with the server's error code when the
     * body is not a User.
     */
    public User getUserFromApi(int userId) throws Exception {
        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/users/userId/" + userId + "/" + m_authenticationToken)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .get()
                .build();

        User userResp;

        try (Response response = m_client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new NetworkException(response);
            }

            String body = Objects.requireNonNull(response.body()).string();


            try {
                // try-catch needed to handle errors while parsing json
                Log.d(TAG, "getUserFromApi with id: " + body);

                Gson gson = new GsonBuilder().registerTypeAdapter(User.class, new UserDeserializer()).create();

                userResp = gson.fromJson(body, User.class);
            } catch (Exception e) {
                // todo parse details of backend exception from json object
                e.printStackTrace();
                // If this error body also fails to parse, or parses to null, that exception
                // reaches the caller in place of the BackendException.
                ResultResponseCode errorResponse = m_gson.fromJson(body, ResultResponseCode.class);
                throw new BackendException(errorResponse.getErrorCode());
            }
        }
        return userResp;
    }

    /**
     * Resolves a user from the content read from a licence tag. tagContent is concatenated into
     * the path as is, so it must form a single path segment.
     */
    public User getUserFromApiByTagContent(String tagContent) throws Exception {
        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/licenses/tagUser/" + tagContent + "/" + m_authenticationToken)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .get()
                .build();

        User userResp;

        try (Response response = m_client.newCall(request).execute()) {

            if (!response.isSuccessful()) {
                throw new NetworkException(response);
            }

            String body = Objects.requireNonNull(response.body()).string();

            try {
                // try-catch needed to handle errors while parsing json
                Log.d(TAG, "getUserFromApiByTagContent: " + body);

                Gson gson = new GsonBuilder().registerTypeAdapter(User.class, new UserDeserializer()).create();

                userResp = gson.fromJson(body, User.class);
            } catch (Exception e) {
                // todo parse details of backend exception from json object
                e.printStackTrace();
                ResultResponseCode errorResponse = m_gson.fromJson(body, ResultResponseCode.class);
                throw new BackendException(errorResponse.getErrorCode());
            }
        }

        return userResp;
    }

    /**
     * Same lookup and fallback pattern keyed by licence number, which is likewise concatenated
     * into the path unchanged.
     */
    public User getUserFromApiByLicenseNumber(String licenseNumber) throws Exception {
        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/licenses/licenseUser/" + licenseNumber + "/" + m_authenticationToken)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .get()
                .build();

        User userResp;

        try (Response response = m_client.newCall(request).execute()) {
            Log.d("debug", "getUserFromApiByLicenseNumber: " + response);
            if (!response.isSuccessful()) {
                throw new NetworkException(response);
            }

            String body = Objects.requireNonNull(response.body()).string();

            try {
                // try-catch needed to handle errors while parsing json
                Gson gson = new GsonBuilder().registerTypeAdapter(User.class, new UserDeserializer()).create();

                userResp = gson.fromJson(body, User.class);
            } catch (Exception e) {
                // todo parse details of backend exception from json object
                e.printStackTrace();
                ResultResponseCode errorResponse = m_gson.fromJson(body, ResultResponseCode.class);
                throw new BackendException(errorResponse.getErrorCode());
            }
        }

        return userResp;
    }

    /**
     * Asks the server to send new login credentials for an email; no session token is needed. It
     * throws on non-2xx, and a null parse surfaces as a NullPointerException from getResult.
     */
    public boolean requestNewCredentialsForEmail(String email) throws Exception {
        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/users/newLoginCredentials/email/" + email)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .get()
                .build();

        try (Response resp = m_client.newCall(request).execute()) {
            lastStatusCode = resp.code();
            if (!resp.isSuccessful()) {
                throw new Exception("Unsuccessful: " + resp);
            }

            String body = Objects.requireNonNull(resp.body()).string();
            ResultResponse res = m_gson.fromJson(body, ResultResponse.class);

            return res.getResult();
        }
    }

    /**
     * Returns whether the server flags a checkup as requested for this user, and throws on any
     * non-2xx status.
     */
    public boolean getCheckupRequired(int userId) throws Exception {
        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/licenseCheckup/userId/" + userId + "/checkupRequested/" + m_authenticationToken)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .get()
                .build();

        try (Response resp = m_client.newCall(request).execute()) {
            lastStatusCode = resp.code();

            if (!resp.isSuccessful()) {

                throw new Exception("Unsuccessful: " + resp);
            }

            if (lastStatusCode == HttpErrorCode.HTTP_STATUS_401.getValue()) {
                throw new BackendException();
            }

            String body = Objects.requireNonNull(resp.body()).string();
            CheckupRequestedResponse res = m_gson.fromJson(body, CheckupRequestedResponse.class);

            return res.isRequested();
        }
    }

    /**
     * Stores new tag content on the user's licence via PUT. The empty byte body is there because
     * OkHttp requires a body for PUT. Returns the server's result flag.
     */
    public boolean changeTagContent(int userId, String tagContent) throws Exception {
        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/licenses/userId/" + userId + "/licenseTag/" + tagContent + "/" + m_authenticationToken)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .put(RequestBody.create(new byte[0]))
                .build();

        try (Response resp = m_client.newCall(request).execute()) {
            lastStatusCode = resp.code();

            if (!resp.isSuccessful()) {

                throw new Exception("Unsuccessful: " + resp);
            }

            if (lastStatusCode == HttpErrorCode.HTTP_STATUS_401.getValue()) {
                throw new BackendException();
            }

            String body = Objects.requireNonNull(resp.body()).string();
            ResultResponse res = m_gson.fromJson(body, ResultResponse.class);

            return res.getResult();
        }
    }

    /**
     * Same PUT pattern as changeTagContent, this time for the licence number; it returns the
     * server's result flag.
     */
    public boolean changeLicenseNo(int userId, String licenseNo) throws Exception {
        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/licenses/userId/" + userId + "/licenseNo/" + licenseNo + "/" + m_authenticationToken)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .put(RequestBody.create(new byte[0]))
                .build();

        try (Response resp = m_client.newCall(request).execute()) {
            lastStatusCode = resp.code();

            if (!resp.isSuccessful()) {

                throw new Exception("Unsuccessful: " + resp);
            }

            String body = Objects.requireNonNull(resp.body()).string();
            ResultResponse res = m_gson.fromJson(body, ResultResponse.class);

            return res.getResult();
        }
    }

    /**
     * Both passwords go through encodePassword, the same encoding sign-in uses, and travel in a
     * JSON body rather than the URL. Returns the parsed CredentialsResponse, or null for an empty
     * body.
     */
    public CredentialsResponse changePassword(int userId, String oldPassword, String newPassword) throws Exception {
        JSONObject json = new JSONObject();
        json.put("oldPassword", encodePassword(oldPassword));

        json.put("newPassword", encodePassword(newPassword));

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");


        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/users/userId/" + userId + "/changePassword/" + m_authenticationToken)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .put(RequestBody.create(json.toString(), JSON))
                .build();

        try (Response resp = m_client.newCall(request).execute()) {
            lastStatusCode = resp.code();

            if (!resp.isSuccessful()) {

                throw new Exception("Unsuccessful: " + resp);
            }

            String body = Objects.requireNonNull(resp.body()).string();

            return m_gson.fromJson(body, CredentialsResponse.class);
        }
    }

    /**
     * Every failure is logged and passed on to the caller, including a non-2xx status.
     */
    public void postExpirationDate(int userId, String expireDate) throws Exception {
        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/licenses/userId/" + userId + "/expireDate/" + expireDate + "/" + m_authenticationToken)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .put(RequestBody.create(new byte[0]))
                .build();

        try (Response resp = m_client.newCall(request).execute()) {
            lastStatusCode = resp.code();
            if (!resp.isSuccessful()) {
                throw new Exception("Unsuccessful: " + resp);
            }

            String body = Objects.requireNonNull(resp.body()).string();
            // Parsed only so that a malformed body throws. The result flag is discarded, so a
            // false result still returns normally.
            m_gson.fromJson(body, ResultResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Asks the backend to record a checkup of driverId by userId. When HMacUtil holds a non-empty
     * key, the request carries an X-HMAC header; otherwise the same URL and empty body go out
     * unsigned.
     */
    public boolean postLicenseCheckup(int driverId, int userId) throws Exception {

        HMacUtil hMacUtil = HMacUtil.getInstance();

        Request request;
        // getKey() must not return null here, since isEmpty is called on it directly.
        if (!hMacUtil.getKey().isEmpty()) {
            RandomStringGenerator generator = new RandomStringGenerator(32);

            // A generator built on each call with 32 supplies the value. The header is value|hmac
            // with newlines removed from the HMAC text: for value V and HMAC output "ab\ncd\n" the
            // header is V|abcd.
            String value = generator.nextString();
            String hmac = hMacUtil.generateHMac(value);

            StringBuilder builder = new StringBuilder();
            builder.append(value).append("|").append(hmac.replace("\n", ""));
            request = new Request.Builder()
                    .url(Constants.APP_API_ENDPOINT_URL + "/licenseCheckup/userId/" + userId + "/driverId/" + driverId + "/" + m_authenticationToken)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .headers(defaultHeaders())
                    .header("X-HMAC", builder.toString())
                    .post(RequestBody.create(new byte[0]))
                    .build();

            Log.d(TAG, "postLicenseCheckup: Request:" + request);
        } else {
            request = new Request.Builder()
                    .url(Constants.APP_API_ENDPOINT_URL + "/licenseCheckup/userId/" + userId + "/driverId/" + driverId + "/" + m_authenticationToken)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .headers(defaultHeaders())
                    .post(RequestBody.create(new byte[0]))
                    .build();
        }


        try (Response resp = m_client.newCall(request).execute()) {
            // body().toString() only describes the body object and does not consume it, so
            // string() below can still read the body.
            Log.d(TAG, "postLicenseCheckup: " + resp + "headers: " + resp.headers() + "body: " + resp.body().toString());

            lastStatusCode = resp.code();
            if (!resp.isSuccessful()) {

                throw new Exception("Unsuccessful: " + resp);
            }

            String body = Objects.requireNonNull(resp.body()).string();
            ResultResponse res = m_gson.fromJson(body, ResultResponse.class);

            Log.d(TAG, "postLicenseCheckup: apiResult:" + res.getResult() + "body:" + body);
            return res.getResult();
        }
    }

    /**
     * Asks the server to issue a new PIN for the user, returns its result flag, and throws on
     * non-2xx.
     */
    public boolean requestNewPin(int userId) throws Exception {
        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/users/userId/" + userId + "/newPin/" + m_authenticationToken)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .get()
                .build();

        Log.d(TAG, "requestNewPin request: " + request);

        try (Response resp = m_client.newCall(request).execute()) {
            Log.d(TAG, "requestNewPin response: " + resp);
            lastStatusCode = resp.code();

            if (!resp.isSuccessful()) {
                throw new Exception("Unsuccessful: " + resp);
            }

            String body = Objects.requireNonNull(resp.body()).string();
            ResultResponse res = m_gson.fromJson(body, ResultResponse.class);

            return res.getResult();
        }
    }

    /**
     * The PIN travels in the X-PIN header, not in the URL; true means the server accepted it.
     */
    public boolean checkPin(int userId, String pin) throws Exception {
        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/users/userId/" + userId + "/checkPin/" + m_authenticationToken)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .header("X-PIN", pin)
                .get()
                .build();

        try (Response resp = m_client.newCall(request).execute()) {
            Log.d(TAG, "checkPin: " + resp);
            lastStatusCode = resp.code();

            if (!resp.isSuccessful()) {
                throw new Exception("Unsuccessful: " + resp);
            }

            String body = Objects.requireNonNull(resp.body()).string();
            ResultResponse res = m_gson.fromJson(body, ResultResponse.class);

            return res.getResult();
        }
    }

    /**
     * Unlike changePassword, the PINs are sent exactly as given, without encodePassword.
     */
    public CredentialsResponse changePin(int userId, String oldPin, String newPin) throws Exception {

        JSONObject json = new JSONObject();
        json.put("oldPin", oldPin);
        json.put("newPin", newPin);

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/users/userId/" + userId + "/changePin/" + m_authenticationToken)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .put(RequestBody.create(json.toString(), JSON))
                .build();

        try (Response resp = m_client.newCall(request).execute()) {
            lastStatusCode = resp.code();

            if (!resp.isSuccessful()) {

                throw new Exception("Unsuccessful: " + resp);
            }

            String body = Objects.requireNonNull(resp.body()).string();

            return m_gson.fromJson(body, CredentialsResponse.class);
        }
    }

    /**
     * Returns the drivers in the user's organisation. A body that is not a JSON array of drivers
     * gives an empty array instead of an exception, but non-2xx statuses and exceptions other than
     * JsonSyntaxException still throw. An empty body returns null.
     */
    public ForeignDriver[] getDriversInUsersOrg(int userId) throws Exception {
        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/drivers/userId/" + userId + "/" + m_authenticationToken)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .get()
                .build();

        try (Response resp = m_client.newCall(request).execute()) {
            lastStatusCode = resp.code();

            if (!resp.isSuccessful()) {

                throw new Exception("Unsuccessful: " + resp);
            }

            String body = Objects.requireNonNull(resp.body()).string();

            try {
                return m_gson.fromJson(body, ForeignDriver[].class);
            } catch (JsonSyntaxException e) {
                try {
                    // This second parse only tests whether the body reads as a ResultResponse, and
                    // its value is discarded. The first failure's stack trace is printed only when
                    // this parse also fails; either way the method falls through to the empty
                    // array.
                    m_gson.fromJson(body, ResultResponse.class);
                } catch (Exception e1) {
                    e.printStackTrace();
                }
            }

            return new ForeignDriver[0];
        }
    }

    /**
     * Follows the same parse-then-ResultResponseCode pattern as getUserFromApi, with a deserializer
     * built only for NextCheckupResponse.
     */
    public String getNextCheckupDate(int userId) throws Exception {
        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/licenseCheckup/userId/" + userId + "/nextCheckup/" + m_authenticationToken)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .get()
                .build();

        // Does not record lastStatusCode, so isTokenInvalid does not reflect this call.
        try (Response resp = m_client.newCall(request).execute()) {

            if (!resp.isSuccessful()) {

                throw new NetworkException(resp);
            }

            String body = Objects.requireNonNull(resp.body()).string();

            try {
                // try-catch needed to handle errors while parsing json

                Gson gson = new GsonBuilder().registerTypeAdapter(NextCheckupResponse.class, new NextCheckupDeserializer()).create();

                // An empty body parses to null, which makes getNextCheckupDate throw; the catch
                // handles that like any other parse failure.
                NextCheckupResponse response = gson.fromJson(body, NextCheckupResponse.class);
                return response.getNextCheckupDate();

            } catch (Exception e) {
                // todo parse details of backend exception from json object
                e.printStackTrace();
                ResultResponseCode errorResponse = m_gson.fromJson(body, ResultResponseCode.class);
                throw new BackendException(errorResponse.getErrorCode());
            }
        }
    }

    /**
     * Returns the user's recent checkups as parsed by plain Gson, or null for an empty body.
     */
    public Checkup[] getLastCheckupsForUser(int userId) throws Exception {
        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/licenseCheckup/userId/" + userId + "/" + m_authenticationToken)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .get()
                .build();

        try (Response resp = m_client.newCall(request).execute()) {
            lastStatusCode = resp.code();

            if (!resp.isSuccessful()) {

                throw new Exception("Unsuccessful: " + resp);
            }

            String body = Objects.requireNonNull(resp.body()).string();

            return m_gson.fromJson(body, Checkup[].class);
        }
    }

    public List<ServiceInterval> getVideoIdentTimeslotsForUser(int userId) throws Exception {
        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/users/userId/" + userId + "/getVideoIdentTimeslots/" + m_authenticationToken)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .get()
                .build();

        try (Response resp = m_client.newCall(request).execute()) {
            lastStatusCode = resp.code();

            if (!resp.isSuccessful()) {

                throw new Exception("Unsuccessful: " + resp);
            }

            String body = Objects.requireNonNull(resp.body()).string();

            // A TypeToken is needed because the generic element type is erased at runtime. With a
            // raw List type, Gson would return maps instead of ServiceInterval objects.
            Type serviceIntervalListType = new TypeToken<ArrayList<ServiceInterval>>() {
            }.getType();
            return m_gson.fromJson(body, serviceIntervalListType);
        }
    }

    /**
     * Returns the user's licence details parsed by plain Gson, or null for an empty body.
     */
    public Licence getLicenceDetailsForUser(int userId) throws Exception {
        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/licenses/getDetails/userId/" + userId + "/" + m_authenticationToken)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .get()
                .build();

        try (Response resp = m_client.newCall(request).execute()) {
            lastStatusCode = resp.code();

            if (!resp.isSuccessful()) {

                throw new Exception("Unsuccessful: " + resp);
            }

            String body = Objects.requireNonNull(resp.body()).string();

            return m_gson.fromJson(body, Licence.class);
        }
    }

    /**
     * Reads the server clock as a BackendTime; the session token goes in the path.
     */
    public BackendTime currentBackendTime() throws Exception {
        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/services/currentTime/" + m_authenticationToken)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .get()
                .build();

        try (Response resp = m_client.newCall(request).execute()) {
            lastStatusCode = resp.code();

            if (!resp.isSuccessful()) {

                throw new Exception("Unsuccessful: " + resp);
            }

            String body = Objects.requireNonNull(resp.body()).string();

            return m_gson.fromJson(body, BackendTime.class);
        }
    }

    /**
     * Sends a measurement record as {"message": data, "hmac": ...}, where the HMAC covers the data
     * object's JSON text. It does not record lastStatusCode; only a non-2xx status or a failing
     * parse throws.
     */
    public void sendMeasure(Measure measure) throws Exception {

        JSONObject json = new JSONObject();

        JSONObject data = new JSONObject();

        data.put("device", measure.getDevice());
        data.put("platform", measure.getPlatform());
        data.put("osVers", measure.getOsVersion());
        data.put("appVers", measure.getAppVersion());
        data.put("timeFront", measure.getTimeFront());
        data.put("timeBack", measure.getTimeBack());
        data.put("interruptCnt", measure.getInterruptCnt());
        data.put("completed", measure.isCompleted());

        json.put("message", data);

        HMacUtil hMacUtil = HMacUtil.getInstance();

        // Computed from data.toString() before data is nested. json.toString() serialises the same
        // object again, so any change to data after this line would make the signed text differ
        // from the sent text.
        String hmac = hMacUtil.generateHMac(data.toString());

        json.put("hmac", hmac);

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");


        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/statistics/tagless/" + m_authenticationToken)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .post(RequestBody.create(json.toString(), JSON))
                .build();

        try (Response resp = m_client.newCall(request).execute()) {

            if (!resp.isSuccessful()) {

                throw new Exception("Unsuccessful: " + resp);
            }

            String body = Objects.requireNonNull(resp.body()).string();

            // The result flag is dropped; a null parse throws a NullPointerException here.
            m_gson.fromJson(body, ResultResponse.class).getResult();
        }
    }

    /**
     * Posts a support ticket built from the current app user and the device. User.getAppUser()
     * must be non-null, or this throws before any request is made.
     */
    public boolean postSupportTicket(String subject, String message) throws Exception {
        JSONObject json = new JSONObject();

        json.put("email", User.getAppUser().getEmail());
        json.put("userName", User.getAppUser().getFullName());
        json.put("device", Build.MODEL);
        // The platform and app version repeat what defaultHeaders() sends.
        json.put("platform", Constants.DEVICE_PLATFORM);
        // Build.VERSION.SDK_INT is the integer API level, so osVersion goes out as a JSON number.
        json.put("osVersion", Build.VERSION.SDK_INT);
        json.put("appVersion", Constants.APP_VERSION);

        json.put("message", message);
        json.put("subject", subject);

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/services/ticket/" + m_authenticationToken)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .post(RequestBody.create(json.toString(), JSON))
                .build();

        try (Response resp = m_client.newCall(request).execute()) {
            lastStatusCode = resp.code();

            if (!resp.isSuccessful()) {

                throw new Exception("Unsuccessful: " + resp);
            }

            String body = Objects.requireNonNull(resp.body()).string();

            return m_gson.fromJson(body, ResultResponse.class).getResult();
        }
    }

    /**
     * Registers an email as a tester; the email is sent in the JSON body, not in the path.
     */
    public boolean postTesterEmail(String email) throws Exception {
        JSONObject json = new JSONObject();

        json.put("email", email);

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/testers/email/" + m_authenticationToken)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .post(RequestBody.create(json.toString(), JSON))
                .build();

        try (Response resp = m_client.newCall(request).execute()) {
            lastStatusCode = resp.code();

            if (!resp.isSuccessful()) {

                throw new Exception("Unsuccessful: " + resp);
            }

            String body = Objects.requireNonNull(resp.body()).string();

            return m_gson.fromJson(body, ResultResponse.class).getResult();
        }
    }

    /**
     * Queries the reset-credentials endpoint for the email without a session token, and returns
     * the result flag of PasswordStatResponse.
     */
    public boolean checkPasswordStat(String email) throws Exception {
        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/users/resetCredentialsReq/" + email)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .get()
                .build();

        try (Response resp = m_client.newCall(request).execute()) {
            lastStatusCode = resp.code();

            if (!resp.isSuccessful()) {

                throw new Exception("Unsuccessful: " + resp);
            }

            String body = Objects.requireNonNull(resp.body()).string();
            PasswordStatResponse response = m_gson.fromJson(body, PasswordStatResponse.class);

            return response.getResult();
        }
    }

    /**
     * Fetches an Info hint for this app type and version without a session token. The path uses
     * the same literal 2 that defaultHeaders sends as X-APP-PLATFORM.
     */
    public Info getBugsInfo() throws Exception {
        Request request = new Request.Builder()
                .url(Constants.APP_API_ENDPOINT_URL + "/services/appHint/" + Utils.getAppType() + "/2/" + Utils.getAppVersion())
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(defaultHeaders())
                .get()
                .build();


        try (Response resp = m_client.newCall(request).execute()) {
            lastStatusCode = resp.code();

            if (!resp.isSuccessful()) {
                throw new Exception("Unsuccessful: " + resp);
            }

            String body = Objects.requireNonNull(resp.body()).string();
            return m_gson.fromJson(body, Info.class);
        }
    }

    /**
     * Sets up standard chain validation plus a leaf-certificate check, a 401 interceptor and no
     * automatic retries, all fixed for the client's lifetime. Any setup failure is wrapped in a
     * RuntimeException and fails the constructor.
     */
    private OkHttpClient getHttpClientWithCertificatePinning() {
        // wraps the platform trust manager and additionally requires a known subject alternative name

        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore initialises the factory with the platform's default trusted
            // CAs.
            tmf.init((KeyStore) null);

            // Keeps the first X509TrustManager the factory offers. The wrapper below delegates its
            // client check, its server check and getAcceptedIssuers to it.
            final X509TrustManager finalTm = Arrays.stream(tmf.getTrustManagers()).filter(trustManager -> trustManager instanceof X509TrustManager).map(trustManager -> (X509TrustManager) trustManager).findFirst().orElse(null);

            X509TrustManager tmWrapper = new X509TrustManager() {

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    finalTm.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // Standard path validation runs first, so the SAN check only ever sees chains
                    // that the platform already trusts.
                    finalTm.checkServerTrusted(chain, authType);

                    // Only the leaf certificate chain[0] is examined. Each SAN entry is a
                    // two-element list of type and value, and the value is looked up in
                    // Constants.CERTIFICATE_PIN_VALID_SAN. Example: leaf SANs A and B with an
                    // allow-list holding B returns at B; no SANs or no match reaches the exception
                    // below.
                    Collection<List<?>> SANs = chain[0].getSubjectAlternativeNames();
                    if (SANs != null) {
                        for (List<?> SAN : SANs) {
                            String SAN_domain = (String) SAN.get(1);

                            List<String> validSANs = Arrays.asList(Constants.CERTIFICATE_PIN_VALID_SAN);
                            if (validSANs.contains(SAN_domain)) {
                                return;
                            }
                        }
                    }
                    throw new CertificateException("Certificate was not valid during pinning validation process.");
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return finalTm.getAcceptedIssuers();
                }
            };

            // The same wrapper instance is passed here and to OkHttp below, so the socket factory
            // and OkHttp use one trust manager.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, new TrustManager[]{tmWrapper}, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sc.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Runs on every call made by this client, including the logout task. Any 401 from any
            // endpoint clears the session token once the response arrives. Later calls then append
            // "null" until a sign-in method stores a new token.
            builder.addInterceptor(chain -> {
                Response response = chain.proceed(chain.request());

                if (response.code() == HttpErrorCode.HTTP_STATUS_401.getValue()) {
                    m_authenticationToken = null;
                }

                return response;
            });

            builder.sslSocketFactory(sslSocketFactory, tmWrapper);

            // With this off, OkHttp does not retry a request after a connection failure; the
            // IOException reaches the caller instead.
            builder.retryOnConnectionFailure(false);

            return builder.build();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Headers sent on every call except openIdAuthentication.
     */
    private Headers defaultHeaders() {
        Headers.Builder headers = new Headers.Builder();

        headers
                .add("X-APP-VERSION", Constants.APP_VERSION)
                .add("X-APP-PLATFORM", "2")
                .add("X-APP-OS", Constants.OS_VERSION);

        return headers.build();
    }

    /**
     * Used only by openIdAuthentication; it matches defaultHeaders minus X-APP-OS.
     */
    private Headers authHeader() {
        Headers.Builder headers = new Headers.Builder();

        headers
                .add("X-APP-VERSION", Constants.APP_VERSION)
                .add("X-APP-PLATFORM", "2");

        return headers.build();
    }

    /**
     * Converts umlauts with Utils.convertUmlaut, URL-encodes the result as UTF-8 and prepends
     * Constants.PASSWORD_URLENCODE_PREFIX. Example: if the converted text is "a b&c", URLEncoder
     * gives "a+b%26c", so the result is the prefix followed by a+b%26c. Used for the sign-in
     * header and both change-password fields.
     */
    private String encodePassword(String password) throws UnsupportedEncodingException {
        return Constants.PASSWORD_URLENCODE_PREFIX + URLEncoder.encode(Utils.convertUmlaut(password), StandardCharsets.UTF_8.toString());
    }
}
