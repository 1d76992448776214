package de.melvivik.profilePictureCopier.preferences

/**
 * How the pictures are saved: not chosen yet, with root, or without root.
 */
sealed class UseRoot(override val value: String) : SealedClassEnumPreference {
    object Ask : UseRoot("ask")
    object AskRoot : UseRoot("root")
    object AskNoRoot : UseRoot("noRoot")
    
    companion object : SealedClassEnumPreferenceCompanion<UseRoot> {
        override val key = "useRoot"
        override val values get() = listOf(Ask, AskRoot, AskNoRoot)
    }
}
