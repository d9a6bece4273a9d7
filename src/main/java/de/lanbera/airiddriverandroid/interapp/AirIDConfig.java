/*
 * Holds the identifier of a default AirID device and shares it between apps through one key in a
 * named SharedPreferences file. That file is read either from the provider package through
 * createPackageContext or from the calling app's own cached copy of the same name. When the
 * provider package cannot be opened, a requester asks it with loadFromIntent, the provider answers
 * through handleIntent and sendIntent, and receiveIntent stores the reply. Registered listeners
 * get a reloaded config whenever the provider's device key changes.
 */
package de.lanbera.airiddriverandroid.interapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AirIDConfig implements Parcelable {

    private static final String INTENT_ACTION = "de.lanbera.airid.central.GET_DEFAULT";
    private static final String INTENT_ACTION_RESULT = "de.lanbera.airid.central.GET_DEFAULT_RESULT";
    private static final String INTENT_TYPE = "device/airid";
    private static final String INTENT_EXTRA = "airid";

    private static final String SHARED_NAMESPACE = "de.lanbera.airid.central";
    private static final String SHARED_CONFIGURATION = "AIRID_CENTRAL_CONFIGURATION";
    private static final String SHARED_PREFERENCE_DEVICE = "DEFAULT_AIRID_PREFERENCE";

    private static final int INTENT_REQUEST_CODE = 0x42424242;

    @NonNull
    private final String device;

    private AirIDConfig(@NonNull final String device) {
        this.device = device;
    }

    /**
     * A null device gives a null config, so every instance built here keeps a non-null device
     * field.
     */
    public static AirIDConfig create(final String device) {
        return (device != null) ? new AirIDConfig(device) : null;
    }

    @NonNull
    public String getDevice() {
        return device;
    }

    // region Parcelable implementation

    private AirIDConfig(final Parcel in) {
        // Reads the single string that writeToParcel writes; both sides must keep the same field
        // order if fields are added.
        this.device = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags) {
        dest.writeString(device);
    }

    public static final Creator<AirIDConfig> CREATOR = new Creator<AirIDConfig>() {
        @Override
        public AirIDConfig createFromParcel(final Parcel source) {
            return new AirIDConfig(source);
        }

        @Override
        public AirIDConfig[] newArray(final int size) {
            return new AirIDConfig[size];
        }
    };

    // endregion

    private static Map<Listener, SharedPreferences.OnSharedPreferenceChangeListener> listeners = new HashMap<>();

    /**
     * Returns false for a listener that was never registered. If the provider package cannot be
     * found, the mapping stays and false is returned. Otherwise the stored wrapper is removed and
     * that same instance is handed to the provider's preferences, which is why register keeps it
     * in the map.
     */
    public static boolean unregister(final Context context, final Listener listener) {
        if (listener == null || !listeners.containsKey(listener)) return false;
        try {
            final Context ctx = context.createPackageContext(SHARED_NAMESPACE, 0);
            final SharedPreferences sp = ctx.getSharedPreferences(SHARED_CONFIGURATION, Context.MODE_PRIVATE);
            sp.unregisterOnSharedPreferenceChangeListener(listeners.remove(listener));
            return true;
        } catch (final PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    public static boolean register(final Context context, final Listener listener) {
        // A listener already in the map, judged by its equals and hashCode, is refused, so it
        // never gets two wrappers.
        if (listener == null || listeners.containsKey(listener)) return false;
        try {
            final Context ctx = context.createPackageContext(SHARED_NAMESPACE, 0);
            final SharedPreferences sp = ctx.getSharedPreferences(SHARED_CONFIGURATION, Context.MODE_PRIVATE);
            listeners.put(listener, new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
                    // Changes to other keys are ignored. For the device key the config is reloaded
                    // from the provider package, so the listener receives null if that package is
                    // gone or the key was removed.
                    switch (key) {
                        case SHARED_PREFERENCE_DEVICE:
                            listener.onConfigChanged(loadSharedPreferencesExternal(context));
                            break;
                    }
                }
            });
            sp.registerOnSharedPreferenceChangeListener(listeners.get(listener));
            return true;
        } catch (final PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    public static boolean isProviderAccessible(final Activity activity) {
        // Opening the provider package's context counts as accessible. Otherwise the provider may
        // still be reachable through an activity that answers the request intent sent by
        // loadFromIntent.
        try {
            activity.createPackageContext(SHARED_NAMESPACE, 0);
            return true;
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        final Intent intent = new Intent(Intent.CATEGORY_DEFAULT);
        intent.setAction(INTENT_ACTION);
        intent.setType(INTENT_TYPE);
        final PackageManager manager = activity.getPackageManager();
        return intent.resolveActivity(manager) != null;
    }

    public static AirIDConfig loadSharedPreferencesExternal(final Context context) {
        try {
            return loadSharedPreferencesFromContext(context.createPackageContext(SHARED_NAMESPACE, 0));
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        return null;
    }

    /**
     * The provider's value wins and is copied into the app's own preferences, so a later call
     * still returns it once the provider package is gone. The cached copy is read only when the
     * provider gives nothing.
     */
    public static AirIDConfig loadSharedPreferences(final Context context) {
        final AirIDConfig external = loadSharedPreferencesExternal(context);
        if (external != null) {
            Log.v("AirIDConfig", "loadSharedPreferencesExternal OKAY");
            saveSharedPreferencesInternal(context, external);
            return external;
        }
        Log.v("AirIDConfig", "loadSharedPreferencesExternal FAIL");
        return loadSharedPreferencesInternal(context);
    }

    public static AirIDConfig loadSharedPreferencesInternal(final Context context) {
        return loadSharedPreferencesFromContext(context);
    }

    private static AirIDConfig loadSharedPreferencesFromContext(@NonNull final Context context) {
        final SharedPreferences sp = context.getSharedPreferences(SHARED_CONFIGURATION, Context.MODE_PRIVATE);
        return sp.contains(SHARED_PREFERENCE_DEVICE) ? new AirIDConfig(sp.getString(SHARED_PREFERENCE_DEVICE, null)) : null;
    }

    public static void removeSharedPreferencesInternal(@NonNull final Context context) {
        saveSharedPreferencesInternal(context, null);
    }

    public static void saveSharedPreferencesInternal(@NonNull final Context context, final AirIDConfig config) {
        final SharedPreferences sp = context.getSharedPreferences(SHARED_CONFIGURATION, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        // A null config removes the key instead of storing null, which
        // removeSharedPreferencesInternal relies on.
        if (config != null) {
            editor.putString(SHARED_PREFERENCE_DEVICE, config.getDevice());
            Log.v("AirIDConfig", "saveSharedPreferencesInternal");
        } else {
            editor.remove(SHARED_PREFERENCE_DEVICE);
            Log.v("AirIDConfig", "removeSharedPreferencesInternal");
        }
        editor.apply();
    }

    public static boolean loadFromIntent(final Activity activity) {
        final Intent intent = new Intent(Intent.CATEGORY_DEFAULT);
        intent.setAction(INTENT_ACTION);
        intent.setType(INTENT_TYPE);
        // Returns false without starting anything when no installed activity handles the action
        // and type; the answer arrives through receiveIntent.
        if (intent.resolveActivity(activity.getPackageManager()) == null) return false;
        activity.startActivityForResult(intent, INTENT_REQUEST_CODE);
        return true;
    }

    public static boolean handleIntent(final Activity activity, final Intent intent, final Runnable react) {
        // Provider side: only intents with the request action and type are handled, and each
        // returns true. With no cached config the request is answered at once without a config;
        // otherwise react runs and must be non-null.
        if (intent != null && INTENT_ACTION.equals(intent.getAction()) && INTENT_TYPE.equals(intent.getType())) {
            if (loadSharedPreferencesInternal(activity) == null)
                sendIntent(activity, false);
            else
                react.run();
            return true;
        }
        return false;
    }

    public static void sendIntent(final Activity activity, final boolean addConfig) {
        final Intent intent = new Intent(INTENT_ACTION_RESULT);
        // The extra is added even when loadSharedPreferences returns null, so the requester then
        // sees the key holding null. finish makes this the last step of the request.
        if (addConfig) intent.putExtra(INTENT_EXTRA, AirIDConfig.loadSharedPreferences(activity));
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /**
     * Requester side. A cancelled result returns null; an empty one restarts the request and
     * returns null.
     */
    public static AirIDConfig receiveIntent(final Activity activity, final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == INTENT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (intent == null)
                loadFromIntent(activity);
            else if (intent.hasExtra(INTENT_EXTRA)) {
                final AirIDConfig config = intent.getParcelableExtra(INTENT_EXTRA);
                saveSharedPreferencesInternal(activity, config);
                return config;
            }
        }
        return null;
    }

    public interface Listener {
        void onConfigChanged(AirIDConfig config);
    }

}
