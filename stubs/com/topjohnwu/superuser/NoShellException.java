/*
 * Stand-in for libsu's NoShellException, which no registry serves: thrown when no shell starts.
 */
package com.topjohnwu.superuser;

public class NoShellException extends RuntimeException {
    public NoShellException(String message) {
        super(message);
    }
}
