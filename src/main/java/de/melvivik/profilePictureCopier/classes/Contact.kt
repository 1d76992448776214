package de.melvivik.profilePictureCopier.classes

/**
 * A contact with a phone number in international form, such as "+491234".
 */
data class Contact(val name: String, val number: String) {
    companion object {
        /** Characters that a file name cannot hold. */
        val illegalCharRegex = Regex("[\\\\/:*?\"<>|\\x00-\\x1F]")
    }
}
