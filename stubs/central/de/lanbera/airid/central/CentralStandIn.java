/*
 * Stand-in for the central app (package de.lanbera.airid.central), another app that the code
 * names and that can't be had here: compiled with the tests and used by the start. Installed on
 * the Robolectric phone, it holds the default reader in its shared preferences, where AirIDConfig
 * reads them (unless it keeps them to itself, as other apps can't read them on newer phones), and
 * answers the GET_DEFAULT request through AirIDConfig's own provider side (handleIntent,
 * sendIntent). Leave it out of a run to have no central app.
 */
package de.lanbera.airid.central;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import de.lanbera.airiddriverandroid.interapp.AirIDConfig;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

public class CentralStandIn extends Activity {

    public static final String PACKAGE = "de.lanbera.airid.central";
    private static final String GET_DEFAULT = PACKAGE + ".GET_DEFAULT";
    private static final String TYPE = "device/airid";
    private static final String CONFIGURATION = "AIRID_CENTRAL_CONFIGURATION";
    private static final String DEFAULT_READER = "DEFAULT_AIRID_PREFERENCE";

    /** Whether other apps can read the central app's preferences. */
    private static boolean shared;

    /**
     * Installs the central app on the phone, with the given default reader (null for none).
     *
     * @param shared whether other apps can read its preferences, or only ask it by intent
     */
    public static void install(Application application, String defaultReader, boolean shared) {
        CentralStandIn.shared = shared;
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.dataDir = new File(application.getDataDir().getParentFile(), PACKAGE).getAbsolutePath();
        shadowOf(application.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(PACKAGE, CentralStandIn.class.getName());
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(GET_DEFAULT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType(TYPE);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(component, filter);
        setDefault(application, defaultReader);
    }

    /**
     * The user picks another default reader in the central app (null: none).
     */
    public static void setDefault(Context context, String reader) {
        for (SharedPreferences preferences : shared ? new SharedPreferences[]{own(context), readable(context)}
                : new SharedPreferences[]{own(context)}) {
            SharedPreferences.Editor editor = preferences.edit();
            if (reader == null) {
                editor.remove(DEFAULT_READER);
            } else {
                editor.putString(DEFAULT_READER, reader);
            }
            editor.commit();
        }
    }

    /** The central app's own store. */
    private static SharedPreferences own(Context context) {
        return context.getApplicationContext().getSharedPreferences(PACKAGE + "." + CONFIGURATION, Context.MODE_PRIVATE);
    }

    /** The preferences other apps read through the central app's package. */
    private static SharedPreferences readable(Context context) {
        try {
            return context.createPackageContext(PACKAGE, 0).getSharedPreferences(CONFIGURATION, Context.MODE_PRIVATE);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Central app not installed", e);
        }
    }

    /**
     * Plays Android's part: runs the central app on the request the requester started for a
     * result, and hands the answer back to the requester's onActivityResult.
     */
    public static void answer(Activity requester) {
        ShadowActivity.IntentForResult request = shadowOf(requester).getNextStartedActivityForResult();
        Intent intent = new Intent(request.intent).setComponent(new ComponentName(requester, CentralStandIn.class));
        try (ActivityController<CentralStandIn> central = Robolectric.buildActivity(CentralStandIn.class, intent).setup()) {
            shadowOf(requester).receiveResult(request.intent, shadowOf(central.get()).getResultCode(),
                    shadowOf(central.get()).getResultIntent());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AirIDConfig.handleIntent(this, getIntent(), () -> AirIDConfig.sendIntent(this, true));
    }

    /** The central app's own preferences, not those of the app it runs beside here. */
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return name.equals(CONFIGURATION) ? own(this) : super.getSharedPreferences(name, mode);
    }
}
