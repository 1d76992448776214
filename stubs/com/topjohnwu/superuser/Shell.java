/*
 * Stand-in for libsu's Shell (com.topjohnwu.superuser), which no registry serves: only the members
 * that the app calls. Each job runs in a new process of the su command, "su" unless the system
 * property "su.command" names another one (for example "sh", or "false" for a refusing su).
 */
package com.topjohnwu.superuser;

import com.topjohnwu.superuser.internal.MainShell;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class Shell {
    public static final int NON_ROOT_SHELL = 0;
    public static final int ROOT_SHELL = 1;

    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final int status;

    private Shell(int status) {
        this.status = status;
    }

    /** ROOT_SHELL when the shell runs as uid 0, else NON_ROOT_SHELL. */
    public int getStatus() {
        return status;
    }

    public static void setDefaultBuilder(Builder builder) {
        MainShell.setBuilder(builder);
    }

    /** A job that runs the commands in the main shell. */
    public static Job su(String... commands) {
        return new Job(commands);
    }

    /** Runs the commands, one line each, in a new process of the su command. */
    static Result run(String... commands) {
        String[] su = System.getProperty("su.command", "su").trim().split("\\s+");
        List<String> command = new ArrayList<>(Arrays.asList(su));
        command.add("-c");
        command.add(String.join("\n", commands));
        try {
            Process process = new ProcessBuilder(command).start();
            process.getOutputStream().close();
            Future<List<String>> err = EXECUTOR.submit(() -> lines(process.getErrorStream()));
            List<String> out = lines(process.getInputStream());
            return new Result(out, err.get(), process.waitFor());
        } catch (Exception e) {
            return Result.failure(String.valueOf(e.getMessage()));
        }
    }

    private static List<String> lines(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        List<String> lines = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
        if (text.isEmpty() || text.endsWith("\n")) lines.remove(lines.size() - 1);
        return lines;
    }

    public static final class Builder {
        private int flags;

        public static Builder create() {
            return new Builder();
        }

        public Builder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        /** Starts the su command once; it must answer with its uid. */
        public Shell build() {
            Result result = run("id -u");
            if (result.getCode() != 0 || result.getOut().isEmpty()) {
                throw new NoShellException("Unable to start a shell: " + result.getErr());
            }
            return new Shell("0".equals(result.getOut().get(0).trim()) ? ROOT_SHELL : NON_ROOT_SHELL);
        }
    }

    public static final class Job {
        private final String[] commands;

        Job(String[] commands) {
            this.commands = commands;
        }

        public Result exec() {
            try {
                MainShell.get();
            } catch (NoShellException e) {
                return Result.failure(e.getMessage());
            }
            return run(commands);
        }
    }

    public static final class Result {
        private final List<String> out;
        private final List<String> err;
        private final int code;

        Result(List<String> out, List<String> err, int code) {
            this.out = out;
            this.err = err;
            this.code = code;
        }

        /** A job that did not run: no output, the message as its error. */
        static Result failure(String message) {
            return new Result(new ArrayList<>(), new ArrayList<>(Arrays.asList(message)), -1);
        }

        public List<String> getOut() {
            return out;
        }

        public List<String> getErr() {
            return err;
        }

        public int getCode() {
            return code;
        }

        public boolean isSuccess() {
            return code == 0;
        }
    }
}
