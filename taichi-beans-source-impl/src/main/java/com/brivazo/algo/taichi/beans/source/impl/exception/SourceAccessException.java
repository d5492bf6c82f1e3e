package com.brivazo.algo.taichi.beans.source.impl.exception;

import com.brivazo.algo.taichi.beans.source.api.PackageException;

/**
 * Raised when a bean source cannot be read from its provider.
 */
public class SourceAccessException extends PackageException {
    public SourceAccessException(String msg) {
        super(msg);
    }

    public SourceAccessException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
