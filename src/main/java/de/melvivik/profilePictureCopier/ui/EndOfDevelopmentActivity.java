/*
 * Shows the end-of-development notice and records in Preferences that it was read, whether the
 * user leaves with the back action or with the close button.
 */
package de.melvivik.profilePictureCopier.ui;

import android.os.Bundle;
import android.view.View;

import com.google.android.material.button.MaterialButton;

import de.melvivik.profilePictureCopier.preferences.Preferences;
import de.melvivik.profilepicureextractor.R;

public final class EndOfDevelopmentActivity extends ThemedActivity {
    @Override
    public void onBackPressed() {
        // Back is routed through the dispatcher, and the read flag is then stored so that leaving
        // this way also marks the notice as seen.
        this.getOnBackPressedDispatcher().onBackPressed();
        Preferences.INSTANCE.setReadEndOfDevelopment(true);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that it is in effect when the layout is
        // inflated.
        this.setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.end_of_development_activity);
        MaterialButton closeButton = this.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // This has the same outcome as back: the screen closes and the notice is marked
                // read.
                EndOfDevelopmentActivity.this.finish();
                Preferences.INSTANCE.setReadEndOfDevelopment(true);
            }
        });
    }
}
