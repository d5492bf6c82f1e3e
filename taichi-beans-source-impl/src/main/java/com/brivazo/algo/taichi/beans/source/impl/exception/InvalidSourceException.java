package com.brivazo.algo.taichi.beans.source.impl.exception;

import com.brivazo.algo.taichi.beans.source.api.PackageException;

/**
 * Raised when a bean source breaks the packaging rules.
 */
public class InvalidSourceException extends PackageException {
    public InvalidSourceException(String msg) {
        super(msg);
    }
}
