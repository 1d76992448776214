package de.melvivik.profilePictureCopier;

/**
 * Ids of the generated R that the Java code reads from here.
 */
public abstract class R$id {
    public static final int closeButton = de.melvivik.profilepicureextractor.R.id.closeButton;
}
