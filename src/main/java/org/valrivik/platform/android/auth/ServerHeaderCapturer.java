package org.valrivik.platform.android.auth;

import org.valrivik.platform.android.tuple.GenericBanner;

/**
 * Holds values captured from the headers of a server response: the
 * authentication reason and scope, and a generic banner.
 */
public class ServerHeaderCapturer {

    /**
     * Every field starts as null and stays null until its setter is called. Callers must treat
     * null as "header not captured".
     */
    private String authScope;
    private String authReason;
    private GenericBanner genericBanner;

    /**
     * Plain setter with no validation; null is stored as given.
     */
    public void setAuthReason(String authReason) {
        this.authReason = authReason;
    }
    public String getAuthReason() {
        return authReason;
    }
    public void setAuthScope(String authScope) {
        this.authScope = authScope;
    }
    public String getAuthScope() {
        return authScope;
    }
    public void setGenericBanner(GenericBanner genericBanner) {
        this.genericBanner = genericBanner;
    }
    public GenericBanner getGenericBanner() {
        return genericBanner;
    }
}
