// Stand-in for the Parse SDK's ParseException (a sign-in service, not rebuilt).
package com.parse;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
