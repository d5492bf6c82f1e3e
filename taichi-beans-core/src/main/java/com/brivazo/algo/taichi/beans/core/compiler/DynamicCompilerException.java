package com.brivazo.algo.taichi.beans.core.compiler;

/**
 * Raised when the sources given to DynamicCompiler do not compile; the message holds the
 * compiler's diagnostics.
 */
public class DynamicCompilerException extends RuntimeException {
    public DynamicCompilerException(String msg) {
        super(msg);
    }
}
