package com.raldelio.yiguanmap.session;

/**
 * An AR engine failure, with a message that can be shown to the user.
 */
public class ArException extends Exception {

    public ArException(String message) {
        super(message);
    }

    /**
     * The same text that was passed to the constructor.
     */
    public String getErrorMessage() {
        return getMessage();
    }
}
