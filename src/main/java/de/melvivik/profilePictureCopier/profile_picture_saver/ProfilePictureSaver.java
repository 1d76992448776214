/*
 * Decides how a SaveContactsJob is saved. Subclasses implement save, and get picks the shared
 * root-based or non-root saver from the stored preference.
 */
package de.melvivik.profilePictureCopier.profile_picture_saver;

import de.melvivik.profilePictureCopier.preferences.Preferences;
import de.melvivik.profilePictureCopier.preferences.UseRoot;
import de.melvivik.profilePictureCopier.profile_picture_saver.noRoot.NoRootProfilePictureSaver;
import de.melvivik.profilePictureCopier.profile_picture_saver.root.RootProfilePictureSaver;

public abstract class ProfilePictureSaver {
    public abstract void save(SaveContactsJob saveContactsJob);
    
    /**
     * The saver of the mode that the user chose.
     */
    public static ProfilePictureSaver get() {
        // Only the AskRoot preference value selects the root saver. Every other UseRoot value
        // falls back to the non-root saver.
        return Preferences.INSTANCE.getUseRoot() == UseRoot.AskRoot.INSTANCE
                ? RootProfilePictureSaver.INSTANCE
                : NoRootProfilePictureSaver.INSTANCE;
    }
}
