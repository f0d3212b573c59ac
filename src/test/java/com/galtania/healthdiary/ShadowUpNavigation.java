package com.galtania.healthdiary;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test helper, given to every test in robolectric.properties: the host does not carry out up
 * navigation, so this does what the platform does, starting the parent and finishing, where a
 * test can see it.
 */
@Implements(Activity.class)
public class ShadowUpNavigation extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        activity.startActivity(upIntent);
        activity.finish();
        return true;
    }
}
