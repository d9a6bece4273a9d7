/*
 * Main screen that connects to an AirID card terminal, reads the certificate stores on the
 * inserted card and lists them with sign, decrypt and info actions. DeviceConnector callbacks
 * arrive through the DeviceListener methods. Each one that touches views updates a status image
 * whose tag records the connection stage. Which AirID to connect to is resolved by checkAirId,
 * askCentralAppForActiveAirId or onActivityResult, and all three end in setAndConnectTargetAirID.
 * A card must first be reported by onCardInserted, because the background fetch builds its CSP
 * from that card. The csp it creates is shared with the signing and decryption screens and
 * released by logout or onDestroy.
 */
package de.lanbera.airid.howto.crypto;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.lanbera.airid.howto.crypto.util.AirIDPagesAdapter;
import de.lanbera.airid.howto.crypto.util.AnimationManager;
import de.lanbera.airid.howto.crypto.util.Constants;
import de.lanbera.airid.howto.crypto.util.HelpingPagesAdapter;
import de.lanbera.airidcspandroid.CSP;
import de.lanbera.airidcspandroid.CSPCertificateStore;
import de.lanbera.airidcspandroid.CSPException;
import de.lanbera.airiddriverandroid.AirIdCardTerminal;
import de.lanbera.airiddriverandroid.AirIdCardTerminalListener;
import de.lanbera.airiddriverandroid.AirIdSettings;
import de.lanbera.airiddriverandroid.CardStatus;
import de.lanbera.airiddriverandroid.CardType;
import de.lanbera.airiddriverandroid.DeviceDescriptor;
import de.lanbera.airiddriverandroid.interapp.AirIDConfig;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.utility.DeviceConnector;
import de.lanbera.airiddriverandroid.utility.DeviceListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

/**
 * DeviceListener callbacks that change views post the change with runOnUiThread; the remaining
 * callbacks are left empty.
 */
public class MainActivity extends BaseActivity implements DeviceListener {

    /**
     * Created in onCreate, registered for callbacks in onStart, started by
     * setAndConnectTargetAirID and stopped by forgetAirID.
     */
    private DeviceConnector connector = null;
    /**
     * True while a certificate fetch task runs, so a second tap on the certificates button is
     * ignored instead of starting a parallel card read.
     */
    private boolean fetching;
    /**
     * Set by onCardInserted and handed to the CSP constructor the first time certificates are
     * fetched.
     */
    private Card card;

    /**
     * True once a target AirID configuration was applied; it decides the forget-button action and
     * which image is shown after a disconnect.
     */
    private boolean defaultAirIdSet = false;
    /**
     * Created lazily by the fetch task. SigningActivity and DecryptionActivity get a reference to
     * it. Released and nulled by logout and onDestroy.
     */
    private CSP csp;
    private ListView certificateListView;
    /**
     * Null until a fetch succeeds; logout clears it and sets it back to null.
     */
    private ArrayAdapter<CSPCertificateStore> cspCertificateStoreAdapter = null;


    /**
     * Its tag holds the connection stage alongside the image. 0 means no AirID configured, 1
     * connecting, 2 connected without card and 3 card inserted. The tag is also used as the start
     * page of the AirID info pages.
     */
    private ImageView airIdImage;
    /**
     * Taken from the connected terminal. It is shown as the title and passed to the certificate
     * screens, and reset to null when the AirID is forgotten.
     */
    private String deviceName;


    private AnimationManager animationManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same connector instance is handed to the base class and kept here, so both act on
        // one device connection.
        connector = new DeviceConnector(this);
        setConnector(connector);

        // Two resource flags choose how the target AirID is configured: through an intent to the
        // central app, or through its shared preferences. Checks later in this class branch on
        // them.
        configureWithIntent = getResources().getBoolean(R.bool.configureWithIntent);
        configureWithSharedPreferences = getResources().getBoolean(R.bool.configureWithSharedPreferences);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // The layout, listeners and connector registration are built only while appInForeground is
        // false. The flag is set to true at the end, so a later onStart with the flag still true
        // skips the whole setup.
        if (!appInForeground) {
            // Reload content layout
            setContentView(R.layout.activity_main);
            animationManager = new AnimationManager(this);

            certificateListView = findViewById(R.id.certificateList);

            airIdImage = findViewById(R.id.air_id_image);
            // Start in stage 0 (no AirID) until a configuration or device callback changes it.
            airIdImage.setTag(0);

            Button certificatesButton = findViewById(R.id.certificateButton);
            certificatesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFetchingCertificatesDialog();
                }
            });

            airIdImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current stage tag picks the page the info pager opens on. For example,
                    // tag 3 opens the page for an inserted card.
                    showInfo(new AirIDPagesAdapter(MainActivity.this), (int) airIdImage.getTag());
                }
            });

            Button infoButton = findViewById(R.id.info_button);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInfo(new HelpingPagesAdapter(MainActivity.this), 0);
                }
            });

            TextView versionView = findViewById(R.id.version_name);
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;

                // Only the part before the first hyphen is shown. For example, "2.1.0-debug" is
                // displayed as "2.1.0".
                if (version.contains("-")) {
                    version = version.substring(0, version.indexOf("-"));
                }
                versionView.setText(version);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(Constants.LOG_TAG, "Unable to get package info...");
            }

            // AirID preparations
            prepareForgetAirIDButton(null, false);
            if (configureWithIntent) {
                forgetAirIdButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With an AirID set, the button offers to forget it; otherwise it asks the
                        // central app for the active AirID.
                        if (defaultAirIdSet) {
                            showForgetAirIdDialog();
                        } else {
                            askCentralAppForActiveAirId();
                        }
                    }
                });
            }

            // The activity registers as listener before checkAirId, which may start the connector,
            // so that no early device callback is missed.
            connector.register(this);
            appInForeground = true;
            checkPermissions();
            checkAirId();
        }
    }

    private void showFetchingCertificatesDialog() {
        // The first choice reads certificates through the CSP cache and the second clears the
        // cache first, forcing a fresh read from the card.
        dialogManager.showAlertDialog(
                R.string.certs_dialog_title,
                R.string.certs_dialog_massage,
                R.string.certs_dialog_cache,
                new Runnable() {
                    @Override
                    public void run() {
                        fetchCertificates(false);
                    }
                },
                R.string.certs_dialog_card,
                new Runnable() {
                    @Override
                    public void run() {
                        fetchCertificates(true);
                    }
                });
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Release CSP
            if (csp != null) {
                csp.release();
                csp = null;
            }
        } catch (CSPException e) {
            Log.e(Constants.LOG_TAG, "Exception while releasing csp", e);
        }
    }


    @Override
    public void onStarted() {

    }

    @Override
    public void onScanning(String mode) {

    }

    /**
     * Only key exchange events are acted on. They show a progress dialog while keys are exchanged
     * and close it when the exchange ends.
     */
    @Override
    public void onFound(AirIdCardTerminal airIdCardTerminal) {
        // Set listener for device changes
        airIdCardTerminal.setTerminalListener(new AirIdCardTerminalListener() {
            @Override
            public void onBatteryLevelChanged(short batteryLevel) {
            }

            @Override
            public void onUsbCableStatusChanged(short usbCableStatus) {
            }

            @Override
            public void onDeviceDescriptorReceived(DeviceDescriptor deviceDescriptor) {

            }

            @Override
            public void onCardOSChanged(CardType cardOS) {

            }

            @Override
            public void onSignalStrengthChanged(short signalStrength) {

            }

            @Override
            public void onCardStatusChanged(CardStatus cardStatus) {

            }

            @Override
            public void onEncryptionStatusChanged(AirIdSettings.Encryption encryption) {

            }

            @Override
            public void onBondedDevicesChanged(SparseArray<String> bondedDevices, int connectedIndex) {

            }

            @Override
            public void onExchangingKeys() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogManager.showProgressDialog(R.string.exchanging_keys_title, getString(R.string.exchanging_keys_message));
                    }
                });
            }

            @Override
            public void onKeysExchanged(boolean success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is hidden whether or not the exchange succeeded; the success
                        // flag is not used.
                        dialogManager.hideProgressDialog();
                    }
                });
            }

            @Override
            public void onError(String s) {

            }
        });

    }

    @Override
    public void onPairing(AirIdCardTerminal airIdCardTerminal) {

    }

    @Override
    public void onPairingFailed(AirIdCardTerminal airIdCardTerminal) {

    }

    @Override
    public void onConnected(AirIdCardTerminal airIdCardTerminal) {

        // Remember the name of the connected device
        deviceName = airIdCardTerminal.getName();

        // Set device name as title and set connected image
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTitle(deviceName);
                airIdImage.setImageResource(R.drawable.airid_connected_no_card);
                // Stage 2: connected, no card yet.
                airIdImage.setTag(2);
            }
        });
    }

    @Override
    public void onLost(AirIdCardTerminal airIdCardTerminal) {

    }

    @Override
    public void onCardInserted(AirIdCardTerminal airIdCardTerminal, Card card) {
        // Kept for the next certificate fetch, which builds a new CSP from it only when no CSP
        // exists.
        this.card = card;
        Log.i(Constants.LOG_TAG, "Card inserted...");


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                airIdImage.setImageResource(R.drawable.airid_connected_with_card);
                // Stage 3: card present; the opening animation reveals the certificate area.
                airIdImage.setTag(3);
                animationManager.startOpeningAnimation();
            }
        });
    }

    @Override
    public void onCardRemoved(AirIdCardTerminal airIdCardTerminal) {
        // Clear certificate list
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                airIdImage.setTag(2);
                airIdImage.setImageResource(R.drawable.airid_connected_no_card);
                // Removing the card drops the list and releases the CSP through logout, so the
                // next fetch opens a new session on the next card.
                logout();
            }
        });
    }

    @Override
    public void onDisconnected(AirIdCardTerminal airIdCardTerminal) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After a disconnect, a configured AirID falls back to stage 1 (reconnecting);
                // otherwise the screen returns to stage 0.
                if (defaultAirIdSet) {
                    airIdImage.setTag(1);
                    airIdImage.setImageResource(R.drawable.airid_build_connection);
                } else {
                    airIdImage.setImageResource(R.drawable.airid_not_connected_no_airid);
                    airIdImage.setTag(0);
                }
            }
        });

    }

    @Override
    public void onStopped(boolean b) {

    }

    @Override
    public void onDetached() {

    }

    @Override
    public void onError(String s) {

    }

    private void logout() {
        // Clears the visible rows first, then releases the CSP. If release throws, csp keeps its
        // reference and is released again later by onDestroy.
        if (cspCertificateStoreAdapter != null) {
            cspCertificateStoreAdapter.clear();
            cspCertificateStoreAdapter.notifyDataSetChanged();
            cspCertificateStoreAdapter = null;
        }
        if (csp != null) {
            try {
                csp.release();
                csp = null;
            } catch (CSPException e) {
                Log.w(Constants.LOG_TAG, "Failed to release CSP", e);
            }
        }

        // While in foreground, the activity restarts itself with CLEAR_TOP so screens opened above
        // it close. The intent carries no "forget" extra, so onNewIntent leaves the AirID
        // configuration untouched.
        if (appInForeground) {
            // Clear and restart main activity
            Intent logoutIntent = new Intent(this, MainActivity.class);
            logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(logoutIntent);
            animationManager.startClosingAnimation();
        }
    }


    /**
     * Reads all certificate stores on an AsyncTask. The card work runs in doInBackground, while
     * progress and result are shown on the UI thread. The fetching flag is reset in onPostExecute.
     */
    private void fetchCertificates(final boolean clearCache) {
        Log.i(Constants.LOG_TAG, "Fetching certificates...");

        if (fetching) {
            Log.w(Constants.LOG_TAG, "Already fetching");
        } else {
            fetching = true;
            new AsyncTask<Void, Integer, List<CSPCertificateStore>>() {
                // Set in the background and checked in onPostExecute to tell a failed read from a
                // successful one.
                private Exception exception;
                 // Written in the background before any count-based progress is published, and
                 // read by onProgressUpdate to build the "n of total" text.
                 int certCount = 0;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    dialogManager.showProgressDialog(R.string.reading_card, null);
                }

                @Override
                protected List<CSPCertificateStore> doInBackground(Void... voids) {
                    List<CSPCertificateStore> certificateStores = null;
                    try {
                        // The CSP is created lazily on the background thread and reused for later
                        // fetches. It is released only by logout or onDestroy; the task keeps its
                        // own reference, so a logout meanwhile fails its calls with a CSPException.
                        CSP fetchCsp = csp;
                        if (fetchCsp == null) {
                            // A value of -1 marks the CSP initialization step. Non-negative values
                            // are 1-based store numbers.
                            publishProgress(-1);
                            fetchCsp = new CSP(card, getApplicationContext());
                            csp = fetchCsp;
                        }
                        // With clearCache false, the CSP may answer from its cache instead of
                        // reading every store from the card.
                        if (clearCache) {
                            fetchCsp.clearCache();
                        }
                        certCount = fetchCsp.getCertificateStoreCount();
                        certificateStores = new ArrayList<>(certCount);
                        // Progress runs from 1 to certCount. For example, with 3 stores it
                        // publishes 1, 2 and 3 before each store is read.
                        for (int i=0; i<certCount; i++) {
                            publishProgress(i+1);
                            certificateStores.add(fetchCsp.getCertificateStore(i));
                        }
                    } catch (CSPException | CardException e) {
                        // Any CSP or card failure discards partial results, so the list is never
                        // filled with only some of the stores.
                        exception = e;
                        certificateStores = null;
                    }
                    return certificateStores;
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    // Skips dialog updates once the activity is destroyed, since the task can
                    // outlive it.
                    if (!isDestroyed()) {
                        super.onProgressUpdate(values);
                        if(values[0] == -1) {
                            dialogManager.updateProgressDialog(getString(R.string.init_csp));
                        } else {
                            dialogManager.updateProgressDialog(String.format(getString(R.string.reading_certs), values[0], certCount));
                        }
                    }
                }

                @Override
                protected void onPostExecute(List<CSPCertificateStore> certificateStores) {
                    // Reset before the destroyed check so that a finished task always unblocks the
                    // next fetch.
                    fetching = false;
                    if (!isDestroyed()) {
                        dialogManager.hideProgressDialog();
                        if (exception != null) {
                            dialogManager.updateInfoToast(R.string.import_certs_failed);
                            Log.w(Constants.LOG_TAG, "Failed to read certificates", exception);
                        } else {
                            updateCertificateList(certificateStores);
                        }
                    }
                }
            }.execute();
        }
    }


    /**
     * The CSP session is handed over through static fields of the target activity rather than the
     * intent. Only the device name travels as an extra.
     */
    private void showCertificateSigning(CSPCertificateStore certificateStore) {
        Intent intent = new Intent(this, SigningActivity.class);
        intent.putExtra("deviceName", deviceName);
        SigningActivity.csp = csp;
        SigningActivity.certificateStore = certificateStore;
        startActivity(intent);
    }

    private void showCertificateDecryption(CSPCertificateStore certificateStore) {
        Intent intent = new Intent(this, DecryptionActivity.class);
        intent.putExtra("deviceName", deviceName);
        DecryptionActivity.csp = csp;
        DecryptionActivity.certificateStore = certificateStore;
        startActivity(intent);
    }

    /**
     * The info screen gets the store itself as an intent extra and needs no CSP.
     */
    private void showCertificateInfo(CSPCertificateStore certificateStore) {
        Intent intent = new Intent(this, InfoActivity.class);
        intent.putExtra("deviceName", deviceName);
        intent.putExtra("certificate", certificateStore);
        startActivity(intent);
    }

    /**
     * Builds a new adapter whose rows are inflated from certificate_row, sorts the stores by
     * expiry and attaches the adapter to the list view.
     */
    private void updateCertificateList(List<CSPCertificateStore> certificateStores) {

        cspCertificateStoreAdapter = null;

        if (certificateStores != null) {
            cspCertificateStoreAdapter = new ArrayAdapter<CSPCertificateStore>(this, 0, 0, certificateStores) {
                @NonNull
                @Override
                public View getView(int position, View convertView, @NonNull ViewGroup parent) {

                    LayoutInflater inflater = getLayoutInflater();
                    ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.certificate_row, parent, false);

                    // The row's store is fetched back through the list view, which returns the
                    // item of this adapter at that position.
                    final CSPCertificateStore certificateStore = (CSPCertificateStore) certificateListView.getItemAtPosition(position);

                    TextView subjectView = viewGroup.findViewById(R.id.certificateRowSubject);
                    TextView issuerView = viewGroup.findViewById(R.id.certificateRowIssuer);
                    TextView validityView = viewGroup.findViewById(R.id.certificateRowValidity);
                    ImageButton signButton = viewGroup.findViewById(R.id.certificateRowSignButton);
                    ImageButton decryptButton = viewGroup.findViewById(R.id.certificateRowDecryptButton);
                    ImageButton infoButton = viewGroup.findViewById(R.id.certificateRowInfoButton);

                    boolean signActive = false;
                    boolean decryptActive = false;

                    // Verify key usage
                    boolean[] keyUsage = certificateStore.getCertificate().getKeyUsage();
                    if (keyUsage != null) {
                        signActive = keyUsage[0];
                        // Key or data encipherment
                        decryptActive = keyUsage[2] || keyUsage[3];
                    }

                    // Verify certificate validity
                    Date currentDate = new Date();
                    Date certStartDate = certificateStore.getCertificate().getNotBefore();
                    Date certExpiryDate = certificateStore.getCertificate().getNotAfter();

                    // If certificate not valid, set text color to gray
                    if (currentDate.before(certStartDate) || currentDate.after(certExpiryDate)) {
                        subjectView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.gray));
                        issuerView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.gray));
                        validityView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.gray));
                    } else {
                        subjectView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.black));
                        issuerView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.black));
                        validityView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.black));
                    }

                    subjectView.setText(extractPrincipalCN(certificateStore.getCertificate().getSubjectX500Principal()));
                    issuerView.setText(getString(R.string.cert_issuer) + ": " + extractPrincipalCN(certificateStore.getCertificate().getIssuerX500Principal()));
                    // The expiry date is formatted as day, month, year and time. For example, the
                    // end of 2025 shows as "31.12.2025 23:59:59".
                    validityView.setText(getString(R.string.cert_expires) + ": " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(certExpiryDate));


                    // An inactive button keeps its default background and gets no click listener,
                    // so tapping it does nothing.
                    if (signActive) {
                        signButton.getBackground().setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.red), PorterDuff.Mode.SRC_ATOP);
                        signButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showCertificateSigning(certificateStore);
                            }
                        });
                    }

                    if (decryptActive) {
                        decryptButton.getBackground().setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.red), PorterDuff.Mode.SRC_ATOP);
                        decryptButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showCertificateDecryption(certificateStore);
                            }
                        });
                    }

                    // The info button is always active, whatever the key usage.
                    infoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCertificateInfo(certificateStore);
                        }
                    });

                    return viewGroup;
                }
            };
        }
        // The comparison is reversed (c2 before c1), so the latest expiry comes first. A store
        // expiring in 2030 is listed above one expiring in 2026.
        cspCertificateStoreAdapter.sort(new Comparator<CSPCertificateStore>() {
            @Override
            public int compare(CSPCertificateStore c1, CSPCertificateStore c2) {
                return c2.getCertificate().getNotAfter().compareTo(c1.getCertificate().getNotAfter());
            }
        });
        certificateListView.setAdapter(cspCertificateStoreAdapter);
    }

    /**
     * Only Bluetooth availability is checked: when there is no adapter or it is off, the system
     * enable-Bluetooth screen is opened.
     */
    private void checkPermissions() {

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
        }
    }

    /**
     * Stops the connection, deletes the stored configuration and resets the button, title state
     * and image to stage 0.
     */
    private void forgetAirID() {
        connector.stop();
        AirIDConfig.removeSharedPreferencesInternal(MainActivity.this);
        defaultAirIdSet = false;
        deviceName = null;
        forgetAirIdButtonLabel.setText(R.string.get_airid);
        setButtonState(getString(R.string.no_airid));
        airIdImage.setImageResource(R.drawable.airid_not_connected_no_airid);
        airIdImage.setTag(0);
    }

    /**
     * Read stored default AirID Config or read config from Central if necessary
     */
    private void checkAirId() {

        // Lookup order: the app's own stored config, then the central app's shared preferences
        // (only if that route is enabled), then hints to the user about what is missing.
        AirIDConfig config = AirIDConfig.loadSharedPreferencesInternal(this);
        if (config != null) {
            setAndConnectTargetAirID(config);
        } else {
            if (configureWithSharedPreferences) {
                // With shared-preference configuration, the label is hidden before the external
                // lookup.
                forgetAirIdButtonLabel.setVisibility(View.GONE);

                config = AirIDConfig.loadSharedPreferencesExternal(this);
                if (config != null) {
                    setAndConnectTargetAirID(config);
                } else {
                    // A reachable but empty provider means the central app is installed without a
                    // default AirID. An unreachable one means it is not installed.
                    if (AirIDConfig.isProviderAccessible(this)) {
                        // AirID SharedPreferences provider exists but no default AirID was set
                        dialogManager.updateInfoToast(R.string.select_default_in_central);
                    } else {
                        // AirID SharedPreferences do not exist --> No Central App
                        dialogManager.updateInfoToast(R.string.install_central);
                        showLoadCentralFromStoreDialog();
                    }
                }
            } else {
                Log.i(Constants.LOG_TAG, "No Air ID stored");
            }
        }
    }

    private void showLoadCentralFromStoreDialog() {
        // Tapping "yes" opens the store app entry, falling back to the web store page when no
        // activity handles the market URI.
        dialogManager.showAlertDialog(R.string.dialog_install_central_title, R.string.dialog_install_central_message, R.string.button_yes, new Runnable() {
            @Override
            public void run() {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.lanbera.airid.central")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.lanbera.airid.central")));
                }
            }
        }, R.string.button_no);
    }

    private void askCentralAppForActiveAirId() {
        // Stored preferences are tried first. Only when they yield nothing is the central app
        // asked through an intent.
        AirIDConfig config = AirIDConfig.loadSharedPreferences(this);
        if (config != null) {
            setAndConnectTargetAirID(config);
        } else {
            // When intent configuration is disabled, loadFromIntent is not called at all and the
            // install hint is shown directly.
            if (!configureWithIntent || !AirIDConfig.loadFromIntent(this)) {
                // AirID SharedPreferences do not exist and ConfigIntent was not sent --> No Central App
                dialogManager.updateInfoToast(R.string.install_central);
                showLoadCentralFromStoreDialog();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the central app's reply to the config intent. A null config means no default
        // AirID was chosen there.
        if (configureWithIntent) {
            AirIDConfig config = AirIDConfig.receiveIntent(this, requestCode, resultCode, data);
            if (config != null) {
                setAndConnectTargetAirID(config);
            } else {
                dialogManager.updateInfoToast(R.string.select_default_in_central);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Any non-null "forget" extra, even an empty string, clears the configured AirID. Intents
        // without it, such as the logout restart, do nothing here.
        String forget = intent.getStringExtra("forget");
        if (forget != null) {
            forgetAirID();
        }
    }

    /**
     * Sets the given config as default AirID configuration and connects to the AirID device defined in the config
     * @param config: AirID configuration valid for device with name "config.getDevice"
     */
    private void setAndConnectTargetAirID(AirIDConfig config) {
        // Moves the screen to stage 1 and starts connecting to the device name from the config.
        // The connector reports progress through the DeviceListener callbacks.
        defaultAirIdSet = true;
        airIdImage.setImageResource(R.drawable.airid_build_connection);
        airIdImage.setTag(1);
        forgetAirIdButtonLabel.setText(R.string.forget_airid);
        setButtonState(config.getDevice());
        connector.setName(config.getDevice());
        connector.start();
    }

    /**
     * Extract common name (CN) from the X500Principal
     *
     * @param p X500Principal to extract CN from
     * @return Extracted CN as string
     */
    public static String extractPrincipalCN(X500Principal p) {
        // The name is split on commas and the first part containing "CN=" wins, with the text
        // after it trimmed. For example, "CN=Test User,O=Example" yields "Test User". An empty
        // string is returned when no CN is present.
        for (String dn: p.getName().split(",")) {
            int i = dn.indexOf("CN=");
            if (i != -1) {
                return dn.substring(i+"CN=".length()).trim();
            }
        }
        return "";
    }
}
