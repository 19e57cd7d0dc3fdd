/*
 * Checked exception for a received package that is rejected, with a message and an optional
 * underlying cause.
 */
package com.renraro.cookerguard.sensor.comm.exceptions;

public class InvalidPackageException extends Exception {

    public InvalidPackageException(String message) {
        super(message);
    }

    public InvalidPackageException(String message, Throwable cause) {
        super(message, cause);
    }
}
