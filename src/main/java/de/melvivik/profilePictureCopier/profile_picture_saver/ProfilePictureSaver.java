package de.melvivik.profilePictureCopier.profile_picture_saver;

/**
 * Implementations decide how the contacts carried by the job are stored; nothing is returned.
 */
public abstract class ProfilePictureSaver {
    public abstract void save(SaveContactsJob saveContactsJob);
}
