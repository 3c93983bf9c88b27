/*
 * Wraps the class-typed Intent and Bundle getters and the PackageManager flag objects. These
 * overloads and flag classes exist only from Android API level 33, so callers need an SDK check
 * before using any method here. Each getter returns null when its key is absent.
 */
package app.intent;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/** Typed access to extras and package manager flags. */
public abstract class IntentExtras {

    /**
     * Reads the component the user chose in a chooser and returns it as an Object.
     */
    public static Object getChosenComponent(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName.class);
    }

    /**
     * MATCH_DEFAULT_ONLY limits resolution to activities that accept CATEGORY_DEFAULT.
     */
    public static PackageManager.ResolveInfoFlags resolveInfoFlags() {
        return PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY);
    }

    /**
     * Reads a profile-picture Uri from a sign-in result bundle under a fixed library key.
     */
    public static Object getProfilePictureUri(Bundle result) {
        return result.getParcelable(
                "com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI",
                Uri.class);
    }

    /**
     * Reads the extra under this fixed key, requesting it as a HashMap.
     */
    public static Serializable getCallKitExtra(Bundle extras) {
        return extras.getSerializable("EXTRA_CALLKIT_EXTRA", HashMap.class);
    }

    /**
     * Combines both flags with bitwise OR, so disabled components are included and their meta-data
     * is loaded.
     */
    public static PackageManager.ComponentInfoFlags componentInfoFlags() {
        return PackageManager.ComponentInfoFlags.of(
                PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_META_DATA);
    }

    /**
     * Asks for the application's meta-data.
     */
    public static PackageManager.ApplicationInfoFlags applicationInfoFlags() {
        return PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA);
    }

    /**
     * Zero asks for no optional package information.
     */
    public static PackageManager.PackageInfoFlags packageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(0);
    }

    /**
     * Elements are read as Parcelable, so callers cast each item to its actual type.
     */
    public static ArrayList getSelectedItems(Bundle extras) {
        return extras.getParcelableArrayList("selectedItems", Parcelable.class);
    }
}
