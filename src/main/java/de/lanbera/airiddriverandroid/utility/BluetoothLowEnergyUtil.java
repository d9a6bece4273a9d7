package de.lanbera.airiddriverandroid.utility;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Helper class for connecting to bluetooth devices.
 */
public class BluetoothLowEnergyUtil {
    //region creation

    /**
     * Connects to a gatt server hosted by bluetooth device.
     *
     * @param context  context
     * @param device   device to connect to
     * @param callback callback for gatt client events
     * @return object that represents a server on the client
     */
    public static BluetoothGatt connect(Context context, BluetoothDevice device, BluetoothGattCallback callback) {
        // GattConnector is constructed per call, so no connection state is shared between calls.
        GattConnector connector = new GattConnector(context);
        // autoConnect is false, so the connection attempt is direct and the returned gatt object
        // belongs to the caller, who must close it.
        return connector.connectGatt(device, false, callback);
    }

    //endregion

    //region bluetooth

    /**
     * Gets the current bluetooth adapter.
     *
     * @param context context
     * @return adapter
     */
    @SuppressWarnings("deprecation")
    public static BluetoothAdapter getAdapter(Context context) {
        BluetoothAdapter ret;
        // BluetoothManager only exists from API 18, so older releases fall back to the static
        // default adapter.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ret = BluetoothAdapter.getDefaultAdapter();
        } else {
            // Throws if the system service lookup returns null, since getAdapter is called on the
            // result directly.
            ret = getManager(context).getAdapter();
        }
        return ret;
    }

    /**
     * Gets the bluetooth manager.
     *
     * @param context context
     * @return manager
     */
    public static BluetoothManager getManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    //endregion

    //region misc

    /**
     * Removes the cached data of the bluetooth device.
     *
     * @param gatt Gatt connection
     * @return true if successful
     */
    public static boolean refreshDeviceCache(@NonNull BluetoothGatt gatt){
        try {
            // "refresh" is looked up by reflection because it is not part of the public
            // BluetoothGatt API; getMethod throws rather than returning null when it is absent.
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        }
        catch (Exception e) {
            // Any reflection or invocation failure is reported as false rather than propagated.
            Log.e("Util", "An exception occured while refreshing device");
        }
        return false;
    }

    //endregion
}
