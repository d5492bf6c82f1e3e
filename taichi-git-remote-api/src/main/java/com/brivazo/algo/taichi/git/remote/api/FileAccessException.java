package com.brivazo.algo.taichi.git.remote.api;

/**
 * Raised when a file cannot be read from the remote git repository.
 */
public class FileAccessException extends Exception {
    public FileAccessException(String msg) {
        super(msg);
    }

    public FileAccessException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
