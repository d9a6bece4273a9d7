/*
 * Shows the certificate of the chosen AirID, passed with the device name as intent extras, in a
 * text view, and titles the screen with the device name and the certificate subject's CN. Without
 * extras, the layout is shown unchanged.
 */
package de.lanbera.airid.howto.crypto;

import android.os.Bundle;
import android.widget.TextView;

import de.lanbera.airidcspandroid.CSPCertificateStore;

public class InfoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        Bundle b = null;
        if (getIntent() != null)
            b = getIntent().getExtras();

        if (b != null) {
            String deviceName = (String) b.get("deviceName");
            CSPCertificateStore certificateStore = (CSPCertificateStore) b.get("certificate");
            if (certificateStore == null)
                throw new IllegalStateException("Certificate not set");

            prepareForgetAirIDButton(deviceName, true);
            // Builds the title as name, colon, CN, e.g. "reader: John Smith".
            setTitle(deviceName + ": " + MainActivity.extractPrincipalCN(certificateStore.getCertificate().getSubjectX500Principal()));

            TextView certificateView = findViewById(R.id.certificateView);
            certificateView.setText(certificateStore.getCertificate().toString());
        }
    }
}
