/*
 * Checked exception declared by LibFC.getInstance() and init(); its constructors only pass an
 * optional message and cause to Exception.
 */
package com.briritro.framecapture;

public class LibFCException extends Exception {

    private static final long serialVersionUID = -1909522348226924189L;

    public LibFCException() {
    }

    public LibFCException(String message) {
        super(message);
    }

    public LibFCException(Throwable cause) {
        super(cause);
    }

    public LibFCException(String message, Throwable cause) {
        super(message, cause);
    }

}
