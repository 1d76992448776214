package de.melvivik.profilePictureCopier.preferences

/**
 * The app's settings and state, kept in the default SharedPreferences.
 */
object Preferences {
    var theme by SealedClassEnumPreferenceProperty(Theme, Theme.FollowSystem)
    var useRoot by SealedClassEnumPreferenceProperty(UseRoot, UseRoot.Ask)
    
    /** The mode of the last successful save. */
    var lastWorkingUseRoot by SealedClassEnumPreferenceProperty(object : SealedClassEnumPreferenceCompanion<UseRoot> by UseRoot {
        override val key = "lastWorkingUseRoot"
    }, UseRoot.Ask)
    var acceptedPrivacyPolicy by PreferenceProperty("acceptedPrivacyPolicy", false)
    var readEndOfDevelopment by PreferenceProperty("readEndOfDevelopment", false)
    
    /** Milliseconds to wait before each screen capture; the settings' seek bar stores it as an Int. */
    val delay: Long get() = delayMillis.toLong()
    private var delayMillis by PreferenceProperty("delay", 500)
    
    /** Whether an all-black screen capture is saved all the same. */
    var ignoreBlack by PreferenceProperty("ignoreBlack", false)
    var successfulSaves by PreferenceProperty("successfulSaves", 0)
    var notSuccessfulSaves by PreferenceProperty("notSuccessfulSaves", 0)
}
