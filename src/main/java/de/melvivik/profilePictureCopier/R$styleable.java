/*
 * Holds two int arrays of attribute ids, with two and one entries.
 */
package de.melvivik.profilePictureCopier;

public abstract class R$styleable {
    public static final int[] GroupVisibility = {16842960, 2130903377};
    public static final int[] MaxWidthLinearLayout = {16843039};
}
