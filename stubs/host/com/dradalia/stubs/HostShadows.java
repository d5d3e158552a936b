package com.dradalia.stubs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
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

    /**
     * The system's search service: an activity's searchable info is its manifest's
     * android.app.searchable, or that of the activity its android.app.default_searchable (or the
     * application's) names. Robolectric's answers none.
     */
    @Implements(SearchManager.class)
    public static class Searchables {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) {
            Context app = RuntimeEnvironment.getApplication();
            PackageManager pm = app.getPackageManager();
            try {
                ActivityInfo info = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
                if (info.metaData == null || !info.metaData.containsKey("android.app.searchable")) {
                    String ref = defaultSearchable(info.metaData);
                    if (ref == null) ref = defaultSearchable(info.applicationInfo.metaData);
                    if (ref == null) return null;
                    String pkg = component.getPackageName();
                    info = pm.getActivityInfo(new ComponentName(pkg, ref.startsWith(".") ? pkg + ref : ref),
                            PackageManager.GET_META_DATA);
                }
                return SearchableInfo.getActivityMetaData(app, info, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        private static String defaultSearchable(Bundle metaData) {
            return metaData == null ? null : metaData.getString("android.app.default_searchable");
        }
    }

    /**
     * A device's partial widget update: the views' actions applied to the widget as it shows now.
     * Robolectric's AppWidgetManager has only the full update.
     */
    @Implements(AppWidgetManager.class)
    public static class PartialWidgetUpdate extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            for (int id : ids) {
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
            }
        }
    }
}
