/*
 * Hands out one shared OkHttpClient whose interceptor rewrites each request according to its tag.
 * Requests tagged with ThriftRequestInfo go to the server base URL plus an optional variant and
 * the plugin id. Requests tagged with RawRequestInfo go to a raw-prefixed plugin path that keeps
 * their query, and are retried after silent re-authentication when auth fails. Untagged requests
 * pass through unchanged. Both tagged kinds get headers from attachExtraHeaders, and their
 * responses go through processServerHeaders, which updates shared session, location and ticket
 * state and may throw.
 */
package org.valrivik.platform.android.io;

import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.annimon.stream.function.BiConsumer;
import com.annimon.stream.function.Function;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.valrivik.platform.android.PCConstants;
import org.valrivik.platform.android.auth.ServerHeaderCapturer;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.errors.AuthenticationError;
import org.valrivik.platform.android.errors.LegitimateError;
import org.valrivik.platform.android.tracker.FirebaseAnalyticsTracker;
import org.valrivik.platform.android.tuple.GenericBanner;
import org.valrivik.platform.android.utils.CollectionUtils;
import org.valrivik.platform.android.utils.StringUtils;
import org.threeten.bp.ZoneId;

import timber.log.Timber;

/**
 * An helper class (singleton) providing a properly configured OkHttpClient object,
 * to send request to plugin endpoints
 */
public class ValriVikHttpClient {
    /**
     * Set only inside create, so it holds the GlobalContext passed to the first get call.
     * overrideRawUrl dereferences it and fails with a NullPointerException if it is used before
     * then.
     */
    private static GlobalContext globalContext = null;

    /**
     * These three hooks are public and non-final, so other code can replace them, and they are
     * read on every request. By default an HTTP 401 counts as an auth failure.
     */
    public static Function<Response, Boolean> AUTH_ERROR_CHECKER = response -> response.code() == 401;
    /**
     * header sets rather than adds, so a session header from an earlier attempt is replaced, not
     * duplicated.
     */
    public static BiConsumer<Request.Builder, String> AUTH_SESSION_ATTACHER = (req, sid) -> req.header(PCConstants.HTTP_HEADER_AUTH_PCSESSID, sid);
    public static Function<Response, String> SCOPE_HEADER_EXTRACTOR = response -> response.header(PCConstants.HTTP_HEADER_AUTH_SCOPE);

    /* Placeholder URL; the interceptor replaces it for plugin requests */
    public static final HttpUrl DUMMY_URL = new HttpUrl.Builder().
            scheme("https").
            host("app.example").
            build();

    private ValriVikHttpClient() {}

    private static final Gson GSON = new Gson();

    /**
     * The basic HTTP client object, serves for all connections
     */
    private static OkHttpClient client = null;

    /**
     * Synchronized so that concurrent first calls build only one client. Once the client exists,
     * the global argument of later calls is ignored.
     */
    public synchronized static OkHttpClient get(GlobalContext global) {
        if (client == null) {// Lazy initialize the client
            client = create(global);
        }
        return client;
    }


    private static OkHttpClient create(GlobalContext global) {
        globalContext = global;

        // Registered as an application interceptor, which OkHttp allows to call chain.proceed more
        // than once; the raw retry loop depends on this.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            // The tag set through Request.Builder.tag picks the branch: ThriftRequestInfo is
            // checked first, then RawRequestInfo.
            Object rawTag = request.tag();

            // Are we in a non-raw call ?
            ThriftRequestInfo thriftCall = rawTag instanceof ThriftRequestInfo ?
                    (ThriftRequestInfo) rawTag : null;

            if (thriftCall != null) {
                // Change URL to target PC plugins
                HttpUrl.Builder urlBuilder = HttpUrl.parse(globalContext.getModel().getServerBaseUrl()).newBuilder();
                if (thriftCall.variant() != null) {
                    urlBuilder.addPathSegment(thriftCall.variant());
                }
                urlBuilder.addPathSegment(thriftCall.pluginId());
                // Attach the required headers
                request = attachExtraHeaders(global, request.newBuilder(), thriftCall.variant()).url(urlBuilder.build()).build();

                // Proceed with the new request
                Response response = chain.proceed(request);
                // Server headers are handled before the auth check, so session updates and a
                // LegitimateError take effect even on a 401, and the call's own capturer receives
                // the auth reason and scope.
                processServerHeaders(global, thriftCall.variant(), response, thriftCall.serverHeaderCapturer());

                // Thrift calls are not retried here, auth errors go to the caller
                if (AUTH_ERROR_CHECKER.apply(response)) {
                    // Closed before throwing because the body never reaches the caller, which
                    // releases the connection.
                    response.close();
                    throw new AuthenticationError();
                }
                return response;
            }

            // Are we in a raw call ?
            RawRequestInfo rawCall = rawTag instanceof RawRequestInfo ?
                    (RawRequestInfo) rawTag : null;

            if (rawCall != null) {
                // Change URL to target PC raw plugins
                HttpUrl finalUrl = overrideRawUrl(request.url(), rawCall.pluginId(), rawCall.variant());

                // Retry loop
                int maxRetries = 10;
                boolean tryAgain = false;
                Response response = null;
                // One capturer per request, filled by every attempt and passed to
                // performSilentAuth.
                ServerHeaderCapturer serverHeaderCapturer = new ServerHeaderCapturer();

                // maxRetries is decremented before each attempt, and the loop stops at zero:
                // attempt 1 leaves 9 and attempt 10 leaves 0. At most ten requests go out, with up
                // to nine silent re-authentications between them.
                do {
                    maxRetries--;
                    // Only true after a failed attempt, when response is non-null. Headers are
                    // rebuilt below on every pass, so a session id renewed here gets attached.
                    if (tryAgain) {
                        response.close();
                        // Try to renew session
                        global.performSilentAuth(
                                rawCall.variant(),
                                rawCall.callPreprocessor(),
                                serverHeaderCapturer
                        );
                    }
                    // (requires session id)
                    request = attachExtraHeaders(global, request.newBuilder(), rawCall.variant()).url(finalUrl).build();
                    // Proceed with the new request
                    response = chain.proceed(request);
                    // A LegitimateError thrown here ends the loop at once, whatever retries are
                    // left.
                    processServerHeaders(global, rawCall.variant(), response, serverHeaderCapturer);
                    // Check if auth failed (we will have to do it over again if we still have tries left)
                    tryAgain = AUTH_ERROR_CHECKER.apply(response) || rawCall.checkAuthError(response);

                } while (tryAgain && maxRetries > 0);

                // Give the error to the caller if we ran out of tries
                if (tryAgain) {
                    // Reached only when the tenth attempt still failed auth. The last response is
                    // closed because nothing returns it.
                    response.close();
                    throw new AuthenticationError();
                }
                return response;
            }
            // Untagged requests keep their URL and headers, and their responses skip
            // processServerHeaders.
            return chain.proceed(request);
        });

        // Redirects are not followed, so a 3xx response reaches the caller as it is.
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        builder.connectTimeout(5, TimeUnit.SECONDS);
        builder.readTimeout(15, TimeUnit.SECONDS);
        return builder.build();
    }

    public static HttpUrl overrideRawUrl(HttpUrl in, String pluginId, String variant) {
        HttpUrl baseUrl = HttpUrl.parse(globalContext.getModel().getServerBaseUrl());
        HttpUrl.Builder urlBuilder = baseUrl.newBuilder();
        if (variant != null) {
            urlBuilder.addPathSegment(variant);
        }
        // The raw- prefix separates raw endpoints from Thrift ones, which use the bare plugin id.
        urlBuilder.addPathSegment("raw-" + pluginId);

        // --------------- Code to copy query parameters from in to out ------------------
        Set<String> queryNames = in.queryParameterNames();
        for (String name : queryNames) {
            for (String value : in.queryParameterValues(name)) {
                urlBuilder.addQueryParameter(name, value);
            }
        }
        // -------------------------------------------------------------------------------
        return urlBuilder.build();
    }

    /**
     * Uses header, which replaces any value of the same name. Calling this again on a rebuilt
     * request, as the raw retry loop does, therefore leaves one copy of each header. Returns the
     * same builder for chaining.
     */
    public static Request.Builder attachExtraHeaders(GlobalContext global, Request.Builder builder, String variant) {
        String token = global.getPushNotifToken();
        if (token != null) {
            // Line breaks are removed because OkHttp rejects header values that contain them.
            builder.header(PCConstants.HTTP_HEADER_PUSHNOTIF_TOKEN, stripNewLines(token));
        }
        Set<String> tickets = global.getEventTickets();
        if (tickets != null) {
            // Tickets are joined with commas in the set's iteration order, so {a, b} gives a,b.
            builder.header(PCConstants.HTTP_HEADER_EVENTS_TICKETS, stripNewLines(TextUtils.join(",", tickets)));
        }
        // Location is sent only while the model flag is on; processServerHeaders switches that
        // flag from a response header.
        if (global.getModel().getLocationSending()) {
            Location l = global.getLastKnownLocation();
            if (l != null) {
                try {
                    JSONObject loc = new JSONObject();
                    loc.put("latitude", l.getLatitude());
                    loc.put("longitude", l.getLongitude());
                    builder.header(PCConstants.HTTP_HEADER_LOCATION, loc.toString());
                } catch (JSONException e) {
                    // This should obviously never happen
                    Timber.e(e, "Problem with JSON location");
                }
            }
        }
        builder.header(PCConstants.HTTP_HEADER_DEVICE_ID, global.getAndroidId());
        builder.header(PCConstants.HTTP_HEADER_PUSHNOTIF_OS, "ANDROID");
        builder.header(PCConstants.HTTP_HEADER_APP_VERSION, global.getAppVersion());
        builder.header(PCConstants.HTTP_HEADER_OS_VERSION, Build.VERSION.RELEASE);
        builder.header(PCConstants.HTTP_HEADER_USER_LANG_CODE, global.getCurrentLocale().getLanguage());
        builder.header(PCConstants.HTTP_HEADER_APP_IDENTIFIER, global.getPackageName());
        builder.header(PCConstants.HTTP_HEADER_TIMEZONE, ZoneId.systemDefault().getId());
        builder.header(PCConstants.HTTP_HEADER_COLOR_BLIND_MODE, "" + global.getModel().getColorBlindMode());
        builder.header(PCConstants.HTTP_HEADER_DARK_MODE, global.isDark() ? "1" : "0");
        builder.header(PCConstants.HTTP_HEADER_SERVER_BASE_URL, global.getModel().getServerBaseUrl());

        DisplayMetrics metrics = global.getSystemDisplayMetrics();
        if (metrics != null) {
            // Density is sent as a float string, such as 2.0. No header is sent when metrics are
            // unavailable.
            builder.header(PCConstants.HTTP_HEADER_PIXEL_POINT_RATIO, "" + metrics.density);
        }
        // Sessions are kept per variant. With no session for this variant, the request goes out
        // without the session header.
        String sessionId = global.getSessionId(variant);
        if (sessionId != null) {
            AUTH_SESSION_ATTACHER.accept(builder, stripNewLines(sessionId));
        }

        String debugHeader = global.getModel().getDebugHeader();
        if (debugHeader != null) {
            builder.header(PCConstants.HTTP_HEADER_DEBUG_MODE, debugHeader);
        }
        return builder;
    }

    /**
     * Process headers sent by the server (X-PC...)
     */
    public static void processServerHeaders(GlobalContext global, String variant, Response response, ServerHeaderCapturer serverHeaderCapturer) {
        // Thrift auth system header
        serverHeaderCapturer.setAuthReason(StringUtils.decodeHeader(response.header(PCConstants.HTTP_HEADER_AUTH_REASON)));
        // Reason and scope are overwritten on every response, and are null when absent, so after
        // retries the capturer describes only the last response.
        serverHeaderCapturer.setAuthScope(SCOPE_HEADER_EXTRACTOR.apply(response));

        // Session id and refresh token reception
        String newSessionId = response.header(PCConstants.HTTP_HEADER_UPDATE_SESSID);
        String newRefreshToken = response.header(PCConstants.HTTP_HEADER_UPDATE_REFRESH_TOKEN);
        // A session id together with a refresh token finishes an interactive login. A session id
        // alone only replaces the current one, and a refresh token alone is ignored.
        if (newSessionId != null && newRefreshToken != null) {
            global.interactiveAuthFinished(variant, newSessionId, newRefreshToken);
        } else if (newSessionId != null) {
            global.updateSessionId(variant, newSessionId);
        }

        // Location service enable/disable
        String requireLocation = response.header(PCConstants.HTTP_HEADER_REQUIRE_LOCATION);
        if (requireLocation != null) {
            // Exactly 1 enables location sending and any other value disables it. A missing header
            // leaves the setting unchanged.
            global.getModel().setLocationSending("1".equals(requireLocation));
        }

        // Set Firebase Analytics User Properties (JSON object)
        String userProperties = StringUtils.decodeHeader(response.header(PCConstants.HTTP_HEADER_GA_USER_PROP));
        if (userProperties != null) {
            try {
                // Each key of the JSON object becomes one analytics user property. On a parse
                // error, properties already set stay set and processing moves on to the banner.
                JSONObject json = new JSONObject(userProperties);
                Iterator<String> nameIt = json.keys();
                while (nameIt.hasNext()) {
                    String propertyName = nameIt.next();
                    FirebaseAnalyticsTracker.getInstance()
                            .userProperty(propertyName, json.getString(propertyName));
                }
            } catch (JSONException e) {
                Timber.e(e);
            }
        }

        // Generic banner
        String genericBanner = StringUtils.decodeHeader(response.header(PCConstants.HTTP_HEADER_GENERIC_BANNER));
        if (genericBanner != null) {
            // Malformed banner JSON makes Gson throw, and the exception propagates out of the
            // interceptor.
            serverHeaderCapturer.setGenericBanner(GSON.fromJson(genericBanner, GenericBanner.class));
        }

        // Legitimate error
        String legitimateError = StringUtils.decodeHeader(response.header(PCConstants.HTTP_HEADER_LEGITIMATE_ERROR));
        // Thrown after the session, location, analytics and banner headers are handled, so the
        // open-URL and ticket headers of this response are skipped.
        if (legitimateError != null) {
            LegitimateError.LegitimateErrorButton button = null;
            String buttonJson = StringUtils.decodeHeader(response.header(PCConstants.HTTP_HEADER_LEGITIMATE_ERROR_BUTTON));
            if (buttonJson != null) {
                // Parse button
                button = GSON.fromJson(buttonJson, LegitimateError.LegitimateErrorButton.class);
            }
            // The response goes no further than here, so it is closed before the error is thrown.
            response.close();
            throw new LegitimateError(legitimateError, button);
        }

        // Open external URL
        String externalUrl = StringUtils.decodeHeader(response.header(PCConstants.HTTP_HEADER_OPEN_URL));
        if (externalUrl != null) {
            global.openUrl(global, externalUrl);
        }

        // Events tickets
        String ticketToAdd = StringUtils.decodeHeader(response.header(PCConstants.HTTP_HEADER_ADD_EVENTS_TICKET));
        String ticketToRemove = StringUtils.decodeHeader(response.header(PCConstants.HTTP_HEADER_REMOVE_EVENTS_TICKET));
        // Add runs before remove: with current {a}, adding b and removing a gives {b}. If both
        // headers name the same ticket, it ends up absent.
        if (ticketToAdd != null || ticketToRemove != null) {
            // Get current tickets
            Set<String> tickets = global.getEventTickets();
            if (tickets == null) {
                tickets = new HashSet<>();
            }
            if (ticketToAdd != null) {
                // Add ticket
                tickets.add(ticketToAdd);
            }
            if (ticketToRemove != null) {
                // Remove ticket
                tickets.remove(ticketToRemove);
            }
            // Store updated tickets
            global.setEventTickets(CollectionUtils.treatEmptyAsNull(tickets));
        }
    }

    /**
     * Remove \n and \r from a string, if it is not null.
     *
     * @return null if parameter is null, a cleaned string otherwise
     */
    private static String stripNewLines(String str) {
        // Every line feed and carriage return is removed wherever it appears, so ab\r\ncd becomes
        // abcd.
        return (str == null) ? null : str.replace("\n", "").replace("\r", "");
    }
}
