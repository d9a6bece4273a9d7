/*
 * Stand-in for the CSP library the app imports (de.lanbera.airidcspandroid), which can't be had
 * here: written from the app's calls. See CSP.java.
 */
package de.lanbera.airidcspandroid;

import java.io.Serializable;
import java.security.cert.X509Certificate;

/**
 * A certificate on the card and the reference of the private key that belongs to it.
 */
public class CSPCertificateStore implements Serializable {

    private final X509Certificate certificate;

    private final int keyReference;

    CSPCertificateStore(X509Certificate certificate, int keyReference) {
        this.certificate = certificate;
        this.keyReference = keyReference;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    int getKeyReference() {
        return keyReference;
    }
}
