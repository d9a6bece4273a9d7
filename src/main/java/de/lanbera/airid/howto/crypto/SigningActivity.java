/*
 * Lets a user hash a typed message with SHA-256 for display, sign it on the smart card through the
 * static CSP and certificate store after a PIN check, and verify the stored signature. Both static
 * fields must be assigned before the activity is created, or onCreate throws. Signing runs in an
 * AsyncTask that writes the shared signature field off the UI thread, and verify later reads that
 * field on the UI thread. The signing flag keeps a second sign request from starting while one is
 * still pending.
 */
package de.lanbera.airid.howto.crypto;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.lanbera.airid.howto.crypto.util.Constants;
import de.lanbera.airidcspandroid.CSP;
import de.lanbera.airidcspandroid.CSPCertificateStore;
import de.lanbera.airidcspandroid.CSPException;
import de.lanbera.airiddriverandroid.smartcardio.CardException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * In this activity, a user can type in a message and a pin, sign the message and verify the signature.
 *
 * The activity uses the activity_signing.xml layout file.
 */
public class SigningActivity extends BaseActivity {

    /**
     * The CSP object to communicate with the smart card.
     */
    static CSP csp;
    /**
     * The certificate store used for signing and verifying.
     */
    static CSPCertificateStore certificateStore;

    /**
     * TextView to show the hash.
     */
    private TextView hashView;
    /**
     * EditText where the user enters the message.
     */
    private EditText messageView;
    /**
     * EditText where the user enters the pin.
     */
    private EditText pinView;
    /**
     * TextView where the signature is displayed.
     */
    private TextView signatureView;
    /**
     * TextView where the result messages are displayed.
     */
    private TextView resultView;

    /**
     * Stores the signature.
     */
    private byte[] signature = null;

    /**
     * Flag that indicates that the we're waiting for the signature.
     */
    private boolean signing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Failing fast here means the sign and verify paths can use csp and certificateStore
        // without null checks.
        if (csp == null) {
            throw new IllegalStateException("CSP not set");
        }

        if (certificateStore == null) {
            throw new IllegalStateException("Certificate not set");
        }

        setContentView(R.layout.activity_signing);

        messageView = findViewById(R.id.messageView);
        pinView = findViewById(R.id.pinView);

        hashView = findViewById(R.id.hashView);
        signatureView = findViewById(R.id.signatureView);
        // A scrolling movement method lets the long hex signature and the result text scroll
        // inside their views.
        signatureView.setMovementMethod(new ScrollingMovementMethod());

        resultView = findViewById(R.id.resultView);
        resultView.setMovementMethod(new ScrollingMovementMethod());

        // register hash button listener
        Button hashButton = findViewById(R.id.hashButton);
        hashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hash();
            }
        });

        // register sign button listener
        Button signButton = findViewById(R.id.signButton);
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sign();
            }
        });

        // register verify button listener
        Button verifyButton = findViewById(R.id.verifyButton);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify();
            }
        });

        // Extras are optional: without them the title is left unchanged and no forget button is
        // prepared.
        Bundle extras = null;
        if (getIntent() != null) {
            extras = getIntent().getExtras();
        }

        if (extras != null) {
            //show Button to forget AirID
            String deviceName = (String) extras.get("deviceName");
            prepareForgetAirIDButton(deviceName, true);
            setTitle(deviceName);
        }
    }

    /**
     * Hash the text in the message window.
     */
    private void hash() {
        if (messageView.getText().toString().isEmpty()) {
            dialogManager.updateInfoToast(R.string.enter_text_to_hash);
        } else {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA256");
                // getBytes uses the platform default charset, so the digest depends on that
                // encoding; the 32-byte hash is shown as hex.
                byte[] messageHash = digest.digest(messageView.getText().toString().getBytes());
                hashView.setText(CSP.bytesToHex(messageHash));
            } catch (NoSuchAlgorithmException e) {
                // The digest algorithm is expected to exist, so its absence becomes an unchecked
                // error instead of a user message.
                throw new RuntimeException("Failed to get SHA256", e);
            }
        }
    }

    /**
     * Sign with pin.
     */
    private void sign() {
        // Taps are ignored while a sign task runs, so only one card operation is in flight at a
        // time.
        if (!signing) {
            final String pin = pinView.getText().toString();
            final String message = messageView.getText().toString();
            // Old output is cleared first so results from an earlier attempt are not shown next to
            // a new error.
            signatureView.setText("");
            resultView.setText("");

            // The check is on the hash view, not the message, so Hash must be pressed first; what
            // gets signed is the current message text, which may have changed since hashing.
            if (hashView.getText().toString().isEmpty()) {
                dialogManager.updateInfoToast(R.string.nothing_to_sign);
            } else if (pin.isEmpty()) {
                dialogManager.updateInfoToast(R.string.enter_pin);
            } else {
                // Set before the task starts and reset in onPostExecute whatever the outcome.
                signing = true;

                new AsyncTask<Void, Void, String>() {
                    private Exception exception;

                    protected void onPreExecute() {
                        dialogManager.showProgressDialog(
                                R.string.progress_signing, null);
                        // The PIN was already captured in the final local, so the field can be
                        // cleared before the background work.
                        pinView.setText("");
                    }

                    // Returns null on success and a user-facing error string on a recoverable
                    // failure; exceptions are stored in the field and also return null, so
                    // onPostExecute must check exception first.
                    protected String doInBackground(Void... params) {
                        try {
                            // The steps must run in order: PIN verify, then signInit, then
                            // signing. On a wrong PIN the remaining retry count is formatted into
                            // the message, e.g. 2 tries left gives that message with 2.
                            if (!csp.verifyPin(certificateStore, pin)) {
                                int remainingTries = csp.getPinRetryCount(certificateStore);
                                return String.format(
                                        getString(R.string.message_incorrect_pin),
                                        remainingTries);
                            }

                            if (!csp.signInit(certificateStore)) {
                                return getString(R.string.sign_init_failed);
                            }

                            // The activity field is written from the background thread. If the PIN
                            // or init step fails, a signature from an earlier run stays in the
                            // field.
                            signature = csp.signWithSha256(certificateStore,
                                    message.getBytes());
                            if (signature == null) {
                                return getString(R.string.sign_failed);
                            }

                            return null;
                        } catch (CSPException | CardException e) {
                            exception = e;
                            return null;
                        }
                    }

                    protected void onPostExecute(String error) {
                        signing = false;
                        // Once the activity is destroyed, its views and dialogs are no longer
                        // touched; the flag is still reset.
                        if (isDestroyed()) {
                            return;
                        }
                        dialogManager.hideProgressDialog();

                        // An exception takes precedence over the error string, since both paths
                        // return null.
                        if (exception != null) {
                            Log.w(Constants.LOG_TAG, "Exception: ", exception);
                            dialogManager.updateInfoToast(R.string.internal_error);
                        } else if (error != null) {
                            resultView.setText(error);
                        } else {
                            signatureView.setText(CSP.bytesToHex(signature));
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * Verify the signature.
     */
    private void verify() {
        final String message = messageView.getText().toString();

        // Verification runs locally against the current message text, so editing the message after
        // signing makes it fail.
        if (message.isEmpty()) {
            dialogManager.updateInfoToast(R.string.nothing_to_verify);
        } else if (signature == null) {
            dialogManager.updateInfoToast(R.string.no_signature);
        } else {
            try {
                // Uses the static verify method with the certificate store, so no PIN or
                // background task is needed here.
                if (CSP.verifyWithSha256(certificateStore, message.getBytes(), signature)) {
                    resultView.setText(R.string.verify_success);
                } else {
                    resultView.setText(R.string.verify_failed);
                }
            } catch (Exception e) {
                Log.w(Constants.LOG_TAG, "Exception while verfyíng message...", e);
                dialogManager.updateInfoToast(R.string.verify_error);
            }
        }
    }

}
