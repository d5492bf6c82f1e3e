package com.brivazo.algo.taichi.beans.source.api;

/**
 * Raised when a source package cannot be built.
 */
public class PackageException extends Exception {
    public PackageException(String msg) {
        super(msg);
    }

    public PackageException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
