package com.pelmelin.core.configuration;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmelin.core.results.NFCAccessKey;
import com.pelmelin.core.utils.ReflectionUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * NFC configuration object that contains all the possible parameters
 * that can be used to customize the NFC scanning process.
 */
@Keep
public class NFCConfiguration implements Serializable {

    @Nullable
    private NFCAccessKey nfcAccessKey;
    @Nullable
    private DocumentInfo documentInfo;
    @NonNull
    private AccessControlType accessControlType = AccessControlType.AUTO;
    @NonNull
    private NFCResultMode nfcResultMode = NFCResultMode.SIMPLE;
    private boolean readImagesEnabled = true;
    private boolean showFaceImageEnabled = true;
    private boolean showVerificationResultEnabled = true;
    private boolean showSecurityResultEnabled = false;
    private int skipButtonAttempts = 2;
    /**
     * Held as Object because the store class is only looked up by name at run time. Insertion
     * order is kept, and the same store name may be added more than once.
     */
    private final Collection<Object> trustedCertStores = new ArrayList<>();

    /** @return Defined NFC access key. */
    @Nullable
    public NFCAccessKey getNFCAccessKey() {
        return nfcAccessKey;
    }

    /**
     * Defines a key that will be used to establish a secure communication channel with the chip.
     *
     * @param nfcAccessKey NFC access key.
     * @return This <code>NFCConfiguration</code> object (to allow for method chaining).
     * @see DocumentInfo
     */
    @NonNull
    public NFCConfiguration setNFCAccessKey(@Nullable NFCAccessKey nfcAccessKey) {
        this.nfcAccessKey = nfcAccessKey;
        return this;
    }

    /** @return Defined document info. */
    @Nullable
    public DocumentInfo getDocumentInfo() {
        return documentInfo;
    }

    /**
     *  Defines document information that will be used to establish a secure communication channel with the chip.
     *
     * @param documentInfo Document info.
     * @return This <code>NFCConfiguration</code> object (to allow for method chaining).
     * @see #setNFCAccessKey(NFCAccessKey)
     */
    @NonNull
    public NFCConfiguration setDocumentInfo(@Nullable DocumentInfo documentInfo) {
        this.documentInfo = documentInfo;
        return this;
    }

    /** @return Defined access control type. */
    @NonNull
    public AccessControlType getAccessControlType() {
        return accessControlType;
    }

    /**
     * Defines the access type used during the NFC chip interaction. The default value is {@link AccessControlType#AUTO}.
     *
     * @param accessControlType Access control type to be used during the NFC chip interaction.
     * @return This <code>NFCConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public NFCConfiguration setAccessControlType(@NonNull AccessControlType accessControlType) {
        this.accessControlType = accessControlType;
        return this;
    }

    /** @return Defined NFC result mode. */
    @NonNull
    public NFCResultMode getNFCResultMode() {
        return nfcResultMode;
    }

    /**
     * Defines the result mode to be used after reading the NFC chip.
     *
     * @param nfcResultMode NFC result mode.
     * @return This <code>NFCConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public NFCConfiguration setNFCResultMode(@NonNull NFCResultMode nfcResultMode) {
        this.nfcResultMode = nfcResultMode;
        return this;
    }

    /** @return Whether images will be read from the NFC chip. */
    public boolean isReadImagesEnabled() {
        return readImagesEnabled;
    }

    /**
     * Sets whether images will be read from the NFC chip.
     *
     * @param readImagesEnabled Whether images will be read from the NFC chip.
     * @return This <code>NFCConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public NFCConfiguration setReadImagesEnabled(boolean readImagesEnabled) {
        this.readImagesEnabled = readImagesEnabled;
        return this;
    }

    /** @return Whether face image is shown or not. */
    public boolean isShowFaceImageEnabled() {
        return showFaceImageEnabled;
    }

    /**
     * Sets whether face image will be visible on the NFC result screen or not.
     *
     * @param showFaceImageEnabled Whether face image will be visible on the NFC result screen.
     * @return This <code>NFCConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public NFCConfiguration setShowFaceImageEnabled(boolean showFaceImageEnabled) {
        this.showFaceImageEnabled = showFaceImageEnabled;
        return this;
    }

    /** @return Whether verification result will be shown or not. */
    public boolean isShowVerificationResultEnabled() {
        return showVerificationResultEnabled;
    }

    /**
     * Enables or disables whether verification result will be shown or not.
     *
     * @param showVerificationResultEnabled Whether verification result will be shown or not.
     * @return This <code>NFCConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public NFCConfiguration setShowVerificationResultEnabled(boolean showVerificationResultEnabled) {
        this.showVerificationResultEnabled = showVerificationResultEnabled;
        return this;
    }

    /** @return Whether security result will be shown or not. */
    public boolean isShowSecurityResultEnabled() {
        return showSecurityResultEnabled;
    }

    /**
     * Sets whether security result will be shown or not.
     *
     * @param showSecurityResultEnabled Whether security result will be shown or not.
     * @return This <code>NFCConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public NFCConfiguration setShowSecurityResultEnabled(boolean showSecurityResultEnabled) {
        this.showSecurityResultEnabled = showSecurityResultEnabled;
        return this;
    }

    /** @return How many attempts can be made with an NFC error before the "Skip" button is shown. */
    public int getSkipButtonAttempts() {
        return skipButtonAttempts;
    }

    /**
     * Sets how many attempts can be made with an NFC error before the "Skip" button is shown.
     *
     * @param skipButtonAttempts Number of attempts.
     * @return This <code>NFCConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public NFCConfiguration setSkipButtonAttempts(int skipButtonAttempts) {
        this.skipButtonAttempts = skipButtonAttempts;
        return this;
    }

    /**
     * Returns an unmodifiable view of all trusted certificate stores.
     *
     * <p>The stores are filled by {@link #addCSCAMasterList(InputStream, InputStream)} and {@link #addCSCAMasterList(String, InputStream, InputStream)}.
     *
     * @return Collection of all trusted certificate stores.
     */
    @NonNull
    public Collection<Object> getTrustedCertStores() {
        // The view is live: later add or set calls show through it, but callers can't change the
        // collection via this view.
        return Collections.unmodifiableCollection(trustedCertStores);
    }

    /**
     * Clears previously added CSCA master lists and adds a new one based on the given input streams.
     *
     * <p>Uses the default internal name ("csca") for the CSCA master list.
     *
     * @param masterListStream Master list stream.
     * @param signatureStream Master list signature stream.
     * @throws SignatureException If the signature is invalid.
     * @return This <code>NFCConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public NFCConfiguration setCSCAMasterList(@NonNull InputStream masterListStream, @NonNull InputStream signatureStream) throws SignatureException {
        return setCSCAMasterList("csca", masterListStream, signatureStream);
    }

    /**
     * Clears previously added CSCA master lists and adds a new one based on the given input streams.
     *
     * @param storeName Internal name for the CSCA master list.
     * @param masterListStream Master list stream.
     * @param signatureStream Master list signature stream.
     * @throws SignatureException If the signature is invalid.
     * @throws RuntimeException If the master list is invalid.
     * @return This <code>NFCConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public NFCConfiguration setCSCAMasterList(@NonNull String storeName, @NonNull InputStream masterListStream, @NonNull InputStream signatureStream) throws SignatureException  {
        // Clearing happens first, so if the add throws, the earlier stores are already gone and
        // the collection is left empty.
        trustedCertStores.clear();
        return addCSCAMasterList(storeName, masterListStream, signatureStream);
    }

    /**
     * Adds a new CSCA master list based on the given input streams.
     *
     * <p>Uses the default internal name ("csca") for the CSCA master list.
     *
     * @param masterListStream Master list stream.
     * @param signatureStream Master list signature stream.
     * @throws SignatureException If the signature is invalid.
     * @return This <code>NFCConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public NFCConfiguration addCSCAMasterList(@NonNull InputStream masterListStream, @NonNull InputStream signatureStream) throws SignatureException {
        return addCSCAMasterList("csca", masterListStream, signatureStream);
    }

    /**
     * Adds a new CSCA master list based on the given input streams.
     *
     * <p>The certificate store is created through reflection, so the NFC module must be on the classpath.
     *
     * @param storeName Internal name for the CSCA master list.
     * @param masterListStream Master list stream.
     * @param signatureStream Master list signature stream.
     * @throws SignatureException If the signature is invalid.
     * @throws RuntimeException If the master list is invalid.
     * @throws IllegalStateException If the certificate store could not be created.
     * @return This <code>NFCConfiguration</code> object (to allow for method chaining).
     */
    @NonNull
    public NFCConfiguration addCSCAMasterList(@NonNull String storeName, @NonNull InputStream masterListStream, @NonNull InputStream signatureStream) throws SignatureException {
        // Classes and method are named by string, so this file compiles and loads without the NFC
        // module on the classpath.
        final String TRUSTED_CERT_STORE_CLASS_NAME = "nl.galtatia.cert.TrustedCertStore";
        final String CERT_UTIL_CLASS_NAME = "nl.galtatia.cert.CertUtil";
        final String NL_GET_TRUSTED_CERT_STORE = "getTrustedCertStoreFromMasterList";

        Class trustedCertStoreClass = ReflectionUtils.getClassByName(TRUSTED_CERT_STORE_CLASS_NAME, true);
        // A missing class skips straight to the IllegalStateException at the end.
        if (trustedCertStoreClass != null) {
            try {
                // The arguments follow the Class[] order: store name, master list stream,
                // signature stream. Both streams are passed on as given.
                Object certStore = ReflectionUtils.invokeMethodByReflection(
                        CERT_UTIL_CLASS_NAME,
                        NL_GET_TRUSTED_CERT_STORE,
                        trustedCertStoreClass,
                        new Class[] {String.class, InputStream.class, InputStream.class},
                        new Object[] {
                                storeName,
                                masterListStream,
                                signatureStream
                        },
                        true);

                // Only a non-null store is added; a null result falls through to the
                // IllegalStateException.
                if (certStore != null) {
                    trustedCertStores.add(certStore);
                    return this;
                }
            } catch (InvocationTargetException e) {
                // Rethrow the failure raised inside the reflected method
                Throwable cause = e.getCause();
                // SignatureException and unchecked exceptions from the reflected call are rethrown
                // unwrapped. Any other cause, whether a checked exception or an Error, is
                // wrapped in an IllegalStateException with the cause attached.
                if (cause instanceof SignatureException)
                    throw (SignatureException) cause;
                if (cause instanceof RuntimeException)
                    throw (RuntimeException) cause;
                throw new IllegalStateException("Unable to set CSCA master list!", cause);
            }
        }

        // Reached for a missing class or a null result alike, so the message
        // names the dependency even when it is present.
        throw new IllegalStateException("Unable to set CSCA master list! Add dependency: nl.galtatia.android:ReadID-NFC-high-level");
    }
}
