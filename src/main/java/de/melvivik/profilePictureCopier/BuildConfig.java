package de.melvivik.profilePictureCopier;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
