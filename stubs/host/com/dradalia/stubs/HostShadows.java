package com.dradalia.stubs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * STAND-IN HOST: the shadows that let the app's ActivityGroup and services run under Robolectric.
 */
public class HostShadows {

    /**
     * Children of an ActivityGroup reach it through getParent(), which Robolectric's shadow drops,
     * and tell it of their finish.
     */
    @Implements(Activity.class)
    public static class GroupChildActivity extends ShadowActivity {
        @RealObject
        private Activity realActivity;

        @Implementation
        protected Activity getParent() {
            return ReflectionHelpers.getField(realActivity, "mParent");
        }

        /** A child's finish goes to its group, as Activity.finish does on a device. */
        @Implementation
        protected void finish() {
            super.finish();
            Activity parent = getParent();
            if (parent != null) parent.finishFromChild(realActivity);
        }
    }

    /** The group itself gets the same getParent, and the real getCurrentActivity of ActivityGroup. */
    @Implements(ActivityGroup.class)
    public static class Group extends GroupChildActivity {
    }

    /** SDK 35 asks this while launching an activity, through a package-manager call Robolectric lacks. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
            isInAndroidSdk = false)
    public static class SdkSandboxAuthority {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /** startService is recorded by Robolectric and, as on a device, handed to the service. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ServiceStarter extends ShadowContextImpl {
        @Implementation
        protected ComponentName startService(Intent service) {
            ComponentName name = super.startService(service);
            Host.deliver(service);
            return name;
        }
    }
}
