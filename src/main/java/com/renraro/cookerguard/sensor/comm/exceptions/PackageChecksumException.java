/*
 * Narrower InvalidPackageException built from a message only, so callers can catch it on its own.
 */
package com.renraro.cookerguard.sensor.comm.exceptions;

public class PackageChecksumException extends InvalidPackageException {

    public PackageChecksumException(String message) {
        super(message);
    }
}
