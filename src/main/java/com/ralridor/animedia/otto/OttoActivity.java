/*
 * Subclasses get their bus registration from these two lifecycle methods alone, registering after
 * super.onResume and unregistering before super.onPause.
 */
package com.ralridor.animedia.otto;

import android.support.v7.app.AppCompatActivity;

/**
 * Base activity that is on the bus only while it is resumed, so only the screen in front gets
 * click and media events.
 */
public abstract class OttoActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        OttoBusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        OttoBusProvider.getInstance().unregister(this);
        super.onPause();
    }
}
