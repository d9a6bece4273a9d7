/*
 * Screen that encrypts a typed message with the card's certificate and decrypts it again on the
 * AirID card after a PIN check. The static csp and certificateStore must be set before launch or
 * onCreate throws. Encrypt runs on the UI thread and keeps the ciphertext in encryptedBytes while
 * showing it as hex. Decrypt runs an AsyncTask that verifies the PIN, decrypts those bytes and
 * compares the result with the current message text.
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

import java.util.Arrays;

public class DecryptionActivity extends BaseActivity {
    private EditText pinView;
    private EditText messageView;
    private TextView encryptedMessageView;
    private TextView decryptedMessageView;

    private byte[] encryptedBytes;

    /**
     * Shared with the launching code through static fields rather than intent extras; both are
     * required in onCreate.
     */
    static CSP csp;
    static CSPCertificateStore certificateStore;
    /**
     * Set while a decrypt task runs so repeated taps do not start overlapping card operations.
     */
    private boolean decrypting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (csp == null)
            throw new IllegalStateException("CSP not set");
        if (certificateStore == null)
            throw new IllegalStateException("Certificate not set");

        setContentView(R.layout.activity_decryption);

        messageView = findViewById(R.id.messageView);
        decryptedMessageView = findViewById(R.id.decryptedMessageView);
        decryptedMessageView.setMovementMethod(new ScrollingMovementMethod());

        pinView = findViewById(R.id.pinView);
        encryptedMessageView = findViewById(R.id.encryptedMessageView);
        encryptedMessageView.setMovementMethod(new ScrollingMovementMethod());

        Button encryptButton = findViewById(R.id.encryptButton);
        encryptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                encrypt();
            }
        });

        Button decryptButton = findViewById(R.id.decryptButton);
        decryptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decrypt();
            }
        });

        // The device name extra, when present, becomes both the title and the forget-button state
        // text.
        Bundle b = null;
        if (getIntent() != null)
            b = getIntent().getExtras();

        if (b != null) {
            String deviceName = (String) b.get("deviceName");
            setTitle(deviceName);
            prepareForgetAirIDButton(deviceName, true);
        }
    }

    private void encrypt() {
        if (messageView.getText().toString().isEmpty()) {
            dialogManager.updateInfoToast(R.string.enter_text_to_encrypt);
        } else {
            final String message = messageView.getText().toString();
            decryptedMessageView.setText("");

            // getBytes uses the platform default charset, the same one used to rebuild the string
            // after decryption.
            byte[] clearText = message.getBytes();

            try {
                // On failure the method returns before touching encryptedMessageView, so the
                // earlier ciphertext and encryptedBytes stay matched.
                encryptedBytes = CSP.encrypt(certificateStore, clearText);
            } catch (CSPException exc) {
                Log.w(Constants.LOG_TAG, "Exception", exc);
                dialogManager.updateInfoToast(R.string.internal_error);
                return;
            }

            encryptedMessageView.setText(CSP.bytesToHex(encryptedBytes));
        }
    }

    private void decrypt() {
        if (decrypting)
            return;

        // Emptiness is judged from the shown hex text, which is only filled after a successful
        // encrypt.
        if (encryptedMessageView.getText().toString().isEmpty()) {
            dialogManager.updateInfoToast(R.string.nothing_to_decrypt);
        } else {
            final String pin = pinView.getText().toString();
            if (pin.isEmpty()) {
                dialogManager.updateInfoToast(R.string.enter_pin);
            } else {
                // The current message text is captured here; if the user edited it after
                // encrypting, the comparison after decryption reports a mismatch.
                final byte[] clearText = messageView.getText().toString().getBytes();
                decrypting = true;

                new AsyncTask<Void, Void, String>() {
                    private Exception exception;
                    private String decryptedMessage;

                    @Override
                    protected void onPreExecute() {
                        dialogManager.showProgressDialog(R.string.progress_decrypting, null);
                        // The PIN field is cleared as soon as the task starts, so a failed attempt
                        // needs the PIN typed again.
                        pinView.setText("");
                    }

                    @Override
                    protected String doInBackground(Void... params) {
                        try {
                            if (!csp.verifyPin(certificateStore, pin)) {
                                // The remaining retry count goes into the message, e.g. 2 tries
                                // left after a wrong PIN.
                                int remaining = csp.getPinRetryCount(certificateStore);
                                return String.format(getString(R.string.message_incorrect_pin), remaining);
                            }
                            if (!csp.decryptInit(certificateStore)) {
                                return getString(R.string.decrypt_init_failed);
                            }
                            byte[] decryptedBytes = csp.decrypt(certificateStore, encryptedBytes);
                            if (decryptedBytes == null) {
                                return getString(R.string.decrypt_failed);
                            }
                            if (!Arrays.equals(decryptedBytes, clearText)) {
                                return getString(R.string.decrypt_compare_failed);
                            }
                            decryptedMessage = new String(decryptedBytes);
                        } catch (CSPException | CardException e) {
                            exception = e;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String message) {
                        // Reset before the destroyed check so the flag never stays set if the
                        // activity is gone.
                        decrypting = false;
                        if (isDestroyed())
                            return;
                        dialogManager.hideProgressDialog();
                        if (exception != null) {
                            Log.w(Constants.LOG_TAG, "Exception: ", exception);
                            dialogManager.updateInfoToast(R.string.internal_error);
                        } else if (message != null) {
                            decryptedMessageView.setText(message);
                        } else {
                            decryptedMessageView.setText(decryptedMessage);
                        }
                    }
                }.execute();
            }
        }
    }
}
