/*
 * Acts only as a redirect: it opens the end-of-development screen and closes itself at once,
 * showing nothing of its own.
 */
package de.melvivik.profilePictureCopier.ui.activities.feedback;

import android.content.Intent;
import android.os.Bundle;

import de.melvivik.profilePictureCopier.ui.EndOfDevelopmentActivity;
import de.melvivik.profilePictureCopier.ui.ThemedActivity;
import de.melvivik.profilePictureCopier.util.extensions.Context_ktxKt;

public final class FeedbackActivity extends ThemedActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context_ktxKt.safeStartActivity(this, new Intent(this, EndOfDevelopmentActivity.class));
        // Finishing immediately keeps this activity off the back stack.
        this.finish();
    }
}
