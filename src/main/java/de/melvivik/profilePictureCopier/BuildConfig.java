package de.melvivik.profilePictureCopier;

public final class BuildConfig {
}
