/*
 * Declares an empty abstract class with no id constants.
 */
package de.melvivik.profilePictureCopier;

public abstract class R$id {
}
