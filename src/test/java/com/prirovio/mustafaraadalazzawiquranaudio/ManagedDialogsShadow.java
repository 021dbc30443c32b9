/*
 * Routes an Activity's showDialog, dismissDialog and removeDialog calls under Robolectric to
 * Android's own Activity code. Each call goes through a reflector whose methods are marked
 * @Direct, which reach the real implementation instead of coming back into this shadow.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Part of the Android host (see AndroidHost): Robolectric's own Activity shadow keeps managed
 * dialogs apart from the activity, so a dialog shown again is not prepared again and is not
 * saved and restored across a configuration change. This shadow leaves managed dialogs to
 * Android's own Activity code, as a device runs them. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
    /**
     * Robolectric injects the Activity this shadow is attached to.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void showDialog(int id) {
        // The one-argument form forwards with null arguments, so both showDialog forms end in the
        // same framework method.
        reflector(ActivityDialogs.class, activity).showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
