package com.brivazo.algo.taichi.sdk.component.acm.domain;

/**
 * An invalid ACM or a misuse of the ACM SDK. Unchecked, so it is thrown without a throws clause.
 */
public class AcmException extends RuntimeException {

    public AcmException(String message) {
        super(message);
    }
}
