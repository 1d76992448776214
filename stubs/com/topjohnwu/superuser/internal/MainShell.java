/*
 * Stand-in for libsu's MainShell, which no registry serves: the cached main shell, built by the
 * default builder on first use.
 */
package com.topjohnwu.superuser.internal;

import com.topjohnwu.superuser.NoShellException;
import com.topjohnwu.superuser.Shell;

public final class MainShell {
    private static Shell mainShell;
    private static Shell.Builder builder = Shell.Builder.create();

    private MainShell() {
    }

    public static synchronized void setBuilder(Shell.Builder defaultBuilder) {
        builder = defaultBuilder;
    }

    public static synchronized Shell get() throws NoShellException {
        if (mainShell == null) {
            mainShell = builder.build();
        }
        return mainShell;
    }
}
