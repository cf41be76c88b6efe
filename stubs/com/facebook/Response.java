// Stand-in for the Facebook SDK's Response (a sign-in service, not rebuilt).
package com.facebook;

public class Response {
    private final String error;

    Response(String error) {
        this.error = error;
    }

    /** What went wrong, or null. */
    public String getError() {
        return error;
    }
}
