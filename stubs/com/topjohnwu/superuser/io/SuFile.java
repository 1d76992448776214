/*
 * Stand-in for libsu's SuFile, which no registry serves: a File whose existence is checked in the
 * su shell, so that it sees what only root can.
 */
package com.topjohnwu.superuser.io;

import com.topjohnwu.superuser.Shell;

import java.io.File;

public class SuFile extends File {
    public SuFile(String pathname) {
        super(pathname);
    }

    public SuFile(String parent, String child) {
        super(parent, child);
    }

    public SuFile(File parent, String child) {
        super(parent, child);
    }

    @Override
    public boolean exists() {
        return Shell.su("[ -e '" + getPath().replace("'", "'\\''") + "' ]").exec().isSuccess();
    }
}
