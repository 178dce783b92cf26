package nl.galtatia.nfcjmrtd;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.cert.CertUtil;
import nl.galtatia.cert.TrustedCertStore;
import nl.galtatia.mrtd.EACCACallbacks;
import nl.galtatia.mrtd.JMRTDSecurityProvider;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.util.ValueOrDefault;

/**
 * Capabilities of the MRTD reader intended to read MRTD data from an NFC-enabled device.
 */
@SuppressWarnings({"WeakerAccess", "SameReturnValue"})
public class MRTDConfiguration implements Serializable {

    /** The logger for this context. */
    private static final Logger logger = Logger.getLogger("nl.galtatia.nfcjmrtd");

    /** When using NFC reader mode, whether to disable platform sounds. */
    private boolean nfcReaderModeNoPlatformSounds = false;
    /** The root of trust (CSCA public keys are extracted from this). */
    private transient KeyStore cscaKeyStore;
    /** A collection of TrustedCertStores which can be used to verify Document Security Objects. */
    private Collection<TrustedCertStore> trustedCertStores;
    /** Callbacks for EAC_CA card authentication. */
    private EACCACallbacks eaccaCallbacks = null;
    /** The MRTDConfiguration without all the NFCj.. capabilities. */
    private final nl.galtatia.mrtd.model.MRTDConfiguration baseConfiguration = nl.galtatia.mrtd.model.MRTDConfiguration.createMRTDConfiguration();

    // Returns the live base configuration, not a copy. Changes made through it are seen by every
    // mimic getter below, and changes made through the mimic setters are seen by it.
    public nl.galtatia.mrtd.model.MRTDConfiguration getBaseConfiguration() {
        return baseConfiguration;
    }

    // Starts with an empty mutable list, so addTrustedCertStore can append and
    // getTrustedCertStores has a list to wrap.
    public MRTDConfiguration() {
        this.trustedCertStores = new ArrayList<>();
    }

    /**
     * When using NFC reader mode, whether to disable platform sounds.
     * @param nfcReaderModeNoPlatformSounds whether to disable platform sounds
     * @return the reference to the current object
     */
    public @NonNull MRTDConfiguration setNFCReaderModeNoPlatformSounds(boolean nfcReaderModeNoPlatformSounds) {
        this.nfcReaderModeNoPlatformSounds = nfcReaderModeNoPlatformSounds;
        return this;
    }

    /**
     * When using NFC reader mode, whether to disable platform sounds.
     * @return whether to disable platform sounds
     */
    public boolean isNFCReaderModeNoPlatformSounds() {
        return nfcReaderModeNoPlatformSounds;
    }

    /**
     * This setter replaces all already added TrustedCertStores by a single one
     * made from the given key store, under the keystore name 'csca'.
     *
     * @param cscaKeyStore the CSCA key store, may be null
     * @return the reference to the current object
     */
    public @NonNull MRTDConfiguration setCSCAKeyStore(KeyStore cscaKeyStore) {
        // The field is assigned before conversion. If conversion fails below, getCSCAKeyStore
        // returns this new key store while the trusted stores still hold the previous set.
        this.cscaKeyStore = cscaKeyStore;
        try {
            TrustedCertStore trustedCertStore = CertUtil.getAsTrustedCertStore("csca", cscaKeyStore);
            // Replaces every previously added store, including ones added from master lists or a
            // zip.
            setTrustedCertStores(Collections.singleton(trustedCertStore));
        } catch (GeneralSecurityException e) {
            // The failure is only logged. The method still returns this, so callers cannot tell
            // from the result that the trusted stores were not replaced.
            logger.log(Level.WARNING, "Could not set keystore as trusted certificate store", e);
            // Eat the exception
        }
        return this;
    }

    /**
     * Sets the CSCA key store from a resource. The resource should be an unsigned BKS store.
     *
     * @param context the context
     * @param trustStoreResourceId the resource to read the key store from
     * @return the reference to the current object
     */
    public @NonNull
    MRTDConfiguration setCSCAKeyStoreFromRawResource(@NonNull Context context, @RawRes int trustStoreResourceId) {
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(trustStoreResourceId);
            KeyStore bksKeyStore = KeyStore.getInstance("BKS");
            bksKeyStore.load(in, "".toCharArray());
            setCSCAKeyStore(bksKeyStore);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception during CSCA keystore loading, continuing with null keystore.", ex);
            setCSCAKeyStore(null);
        } finally {
            // in stays null when openRawResource itself threw, so there is nothing to close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    // Ignore
                }
            }
        }
        return this;
    }

    /**
     * This setter replaces all already added TrustedCertStores by a single one
     * made from the master list, under the keystore name 'csca'.
     *
     * @param masterListInputStream the master list
     * @param masterListSignerCertInputStream the certificate of the master list signer
     * @return the reference to the current object
     *
     * @throws SignatureException on signature or processing error
     */
    public @NonNull MRTDConfiguration setCSCAMasterList(@NonNull InputStream masterListInputStream, @NonNull InputStream masterListSignerCertInputStream) throws SignatureException {
        // Same as the named overload with the store name "csca", which also replaces all existing
        // stores.
        return setCSCAMasterList("csca", masterListInputStream, masterListSignerCertInputStream);
    }

    /**
     * This setter replaces all already added TrustedCertStores by a single one
     * made from the master list, under the given 'keyStoreName'.
     *
     * @param keyStoreName the name of the resulting store
     * @param masterListInputStream the master list
     * @param masterListSignerCertInputStream the certificate of the master list signer
     * @return the reference to the current object
     *
     * @throws SignatureException on signature or processing error
     */
    public @NonNull MRTDConfiguration setCSCAMasterList(@NonNull String keyStoreName, @NonNull InputStream masterListInputStream, @NonNull InputStream masterListSignerCertInputStream) throws SignatureException {
        // Switches provider preference before parsing and gets back the original list. The finally
        // block restores it, so the process-wide provider order is put back on success and on both
        // throw paths.
        Provider[] originalProviders = JMRTDSecurityProvider.beginPreferBouncyCastleProviderAndGetOriginalList();
        try {
            // This call may throw gazillions of exceptions, so we need some logic here to avoid trusting stuff we should not trust.
            TrustedCertStore trustedCertStoreFromMasterList = CertUtil.getTrustedCertStoreFromMasterList(keyStoreName, masterListInputStream, masterListSignerCertInputStream);
            // Replaces every existing store. setTrustedCertStores copies the immutable singleton
            // into a new ArrayList, so a later addCSCAMasterList or addTrustedCertStore can still
            // append.
            return setTrustedCertStores(Collections.singleton(trustedCertStoreFromMasterList));
        } catch (SignatureException se) {
            // Rethrown as is, so callers see the original signature failure rather than a wrapped
            // one.
            throw se;
        } catch (Exception e) {
            // Any other parsing failure also becomes a SignatureException. In both cases
            // setTrustedCertStores is never reached, so the stores from before the call stay in
            // place.
            throw new SignatureException("Rejecting master list because of exception", e);
        } finally {
            JMRTDSecurityProvider.endPreferBouncyCastleProviderAndRestoreOriginalList(originalProviders);
        }
    }


    /**
     * This setter does not clear the already added TrustedCertStores but adds a
     * new one under the keystore name 'csca'.
     *
     * @param masterListInputStream the master list
     * @param masterListSignerCertInputStream the certificate of the master list signer
     * @return the reference to the current object
     *
     * @throws SignatureException on signature or processing error
     */
    public @NonNull MRTDConfiguration addCSCAMasterList(@NonNull InputStream masterListInputStream, @NonNull InputStream masterListSignerCertInputStream) throws SignatureException {
        // Same as the named overload with the store name "csca". Several stores can therefore
        // share that name when this is called more than once.
        return addCSCAMasterList("csca", masterListInputStream, masterListSignerCertInputStream);
    }

    /**
     * This setter does not clear the already added TrustedCertStores but adds a
     * new one under the given 'keyStoreName'.
     *
     * @param keyStoreName the name of the resulting store
     * @param masterListInputStream the master list
     * @param masterListSignerCertInputStream the certificate of the master list signer
     * @return the reference to the current object
     *
     * @throws SignatureException on signature or processing error
     */
    public @NonNull MRTDConfiguration addCSCAMasterList(@NonNull String keyStoreName, @NonNull InputStream masterListInputStream, @NonNull InputStream masterListSignerCertInputStream) throws SignatureException {
        Provider[] originalProviders = JMRTDSecurityProvider.beginPreferBouncyCastleProviderAndGetOriginalList();
        try {
            // This call may throw gazillions of exceptions, so we need some logic here to avoid trusting stuff we should not trust.
            TrustedCertStore trustedCertStoreFromMasterList = CertUtil.getTrustedCertStoreFromMasterList(keyStoreName, masterListInputStream, masterListSignerCertInputStream);
            // Appends to the current stores. If building the store throws, nothing is added and
            // the existing stores stay as they were.
            return addTrustedCertStore(trustedCertStoreFromMasterList);
        } catch (SignatureException se) {
            // Same exception rules as setCSCAMasterList: a SignatureException passes through and
            // any other exception is wrapped, so a failed master list never adds a store.
            throw se;
        } catch (Exception e) {
            throw new SignatureException("Rejecting master list because of exception", e);
        } finally {
            JMRTDSecurityProvider.endPreferBouncyCastleProviderAndRestoreOriginalList(originalProviders);
        }
    }


    /**
     * Sets the trusted certificate stores from a zip file which is in the raw resources.
     *
     * @param context the context
     * @param trustStoreResourceId the resource ID of the zip file to read
     * @return the reference to the current object
     */
    public @NonNull MRTDConfiguration setTrustedCertStoresFromRawZipResource(@NonNull Context context, @RawRes int trustStoreResourceId) {
        // The stream opened here is closed by setTrustedCertStoresFromZip in its finally block, on
        // success and on failure.
        return setTrustedCertStoresFromZip(context.getResources().openRawResource(trustStoreResourceId));
    }

    /**
     * Sets the trusted certificate stores from a zip stream. The stream is closed afterwards.
     *
     * @param truststoreZipStream the stream to the zip file
     * @return the reference to the current object
     */
    public @NonNull MRTDConfiguration setTrustedCertStoresFromZip(@NonNull InputStream truststoreZipStream) {
        try {
            Collection<TrustedCertStore> trustedCertStoresFromZip = CertUtil.getTrustedCertStoresFromZip(truststoreZipStream);
            return setTrustedCertStores(trustedCertStoresFromZip);
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Error reading keystore", ex);
            return this;
        } finally {
            if (truststoreZipStream != null) {
                try {
                    // Runs on every path. A failure to close is only logged and does not change
                    // the stores already set.
                    truststoreZipStream.close();
                } catch (IOException ex) {
                    logger.log(Level.WARNING, "Error closing stream", ex);
                }
            }
        }
    }

    /**
     * Gets the CSCA key store. The CSCA key store must contain the root of trust for the SOD signatures.
     * Other keys are allowed but will not be used.
     *
     * @return the CSCA key store
     *
     * @deprecated Use TrustedCertStores instead.
     */
    @Deprecated
    public @Nullable KeyStore getCSCAKeyStore() {
        return cscaKeyStore;
    }

    /**
     * Gets the trusted certificate stores.
     * They root of trust for the SOD signatures are the CSCA certificates in these stores.
     * Other keys are allowed but will not be used.
     *
     * @return the trusted certificate stores
     */
    public @NonNull Collection<TrustedCertStore> getTrustedCertStores() {
        // This is a read-only view of the list held at the time of the call. addTrustedCertStore
        // changes that same list, so the view shows the additions. Any set method swaps in a new
        // list, so a view taken earlier keeps showing the old stores.
        return Collections.unmodifiableCollection(trustedCertStores);
    }

    /**
     * Sets the additional EAC_CA callbacks.
     *
     * @param eaccaCallbacks the callbacks to use for this context
     * @return the reference to the current object
     */
    public @NonNull MRTDConfiguration setEACCACallbacks(@Nullable EACCACallbacks eaccaCallbacks) {
        this.eaccaCallbacks = eaccaCallbacks;
        return this;
    }

    /**
     * Gets the EAC_CA callbacks.
     * @return the EAC_CA callbacks
     */
    public @Nullable EACCACallbacks getEACCACallbacks() {
        return eaccaCallbacks;
    }

    // All mimics of MRTDConfiguration getters and setters

    public @Nullable List<Short> getAllowedFIDs() {
        // Passed through unchanged, so this may return null, unlike the primitive getters.
        return baseConfiguration.getAllowedFIDs();
    }

    public @Nullable DocumentType getDocumentType() {
        return baseConfiguration.getDocumentType();
    }

    public int getExtendedLengthMaxBufferBlockSize() {
        // The extended-length, NFC timing and feature-flag getters below all go through
        // ValueOrDefault to return a primitive from the base configuration's value.
        return ValueOrDefault.valueOrDefault(baseConfiguration.getExtendedLengthMaxBufferBlockSize());
    }

    /**
     * Gets the NFC foreground dispatch mute time in ms.
     * Too much NFC tags are detected shortly after another; this discards tags processed shortly after another one.
     * @return the NFC foreground dispatch mute time
     */
    @Deprecated
    public int getNFCForegroundDispatchMuteTime() {
        return ValueOrDefault.valueOrDefault(baseConfiguration.getNFCForegroundDispatchMuteTime());
    }

    /**
     * Gets the NFC minimal ISO DEP timeout.
     * This sets the ISO DEP Timeout to the given number of ms or the default value of the platform, whichever one is greatest.
     * @return the NFC minimal ISO DEP timeout
     */
    public int getNFCMinimalIsoDepTimeout() {
        return ValueOrDefault.valueOrDefault(baseConfiguration.getNFCMinimalIsoDepTimeout());
    }

    /**
     * Gets the NFC reader mode presence check delay in ms.
     * @return the NFC reader mode presence check delay
     */
    public int getNFCReaderModePresenceCheckDelay() {
        return ValueOrDefault.valueOrDefault(baseConfiguration.getNFCReaderModePresenceCheckDelay());
    }

    /**
     * Gets whether AA is enabled.
     * @return whether AA is enabled
     */
    public boolean isAAEnabled() {
        return ValueOrDefault.valueOrDefault(baseConfiguration.getAAEnabled());
    }

    /**
     * Gets whether access control by default should be BAC.
     * @return whether access control by default should be BAC
     */
    public boolean isBACByDefaultEnabled() {
        return ValueOrDefault.valueOrDefault(baseConfiguration.getBACByDefaultEnabled());
    }

    /**
     * Gets whether debug mode is enabled.
     * @return whether debug mode is enabled
     */
    public boolean isDebugModeEnabled() {
        return ValueOrDefault.valueOrDefault(baseConfiguration.getDebugModeEnabled());
    }

    /**
     * Gets whether DSCS is enabled.
     * @return whether DSCS is enabled
     */
    public boolean isDSCSEnabled() {
        return ValueOrDefault.valueOrDefault(baseConfiguration.getDSCSEnabled());
    }

    /**
     * Gets whether EACCA is enabled.
     * @return whether EACCA is enabled
     */
    public boolean isEACCAEnabled() {
        return ValueOrDefault.valueOrDefault(baseConfiguration.getEACCAEnabled());
    }

    /**
     * Gets whether extended length APDU is enabled.
     * @return whether extended length APDU is enabled
     */
    public boolean isExtendedLengthAPDUEnabled() {
        return ValueOrDefault.valueOrDefault(baseConfiguration.getExtendedLengthAPDUEnabled());
    }

    /**
     * Gets whether PACE is enabled.
     * @return whether PACE is enabled
     */
    public boolean isPACEEnabled() {
        return ValueOrDefault.valueOrDefault(baseConfiguration.getPACEEnabled());
    }

    public @NonNull MRTDConfiguration setAAEnabled(boolean enabled) {
        baseConfiguration.setAAEnabled(enabled);
        return this;
    }

    // Stored as given on the base configuration. This wrapper makes no copy of the list.
    public @NonNull MRTDConfiguration setAllowedFIDs(List<Short> allowedFIDs) {
        baseConfiguration.setAllowedFIDs(allowedFIDs);
        return this;
    }

    public @NonNull MRTDConfiguration setBACByDefaultEnabled(boolean enabled) {
        baseConfiguration.setBACByDefaultEnabled(enabled);
        return this;
    }

    public @NonNull MRTDConfiguration setDebugModeEnabled(boolean enabled) {
        baseConfiguration.setDebugModeEnabled(enabled);
        return this;
    }

    public @NonNull MRTDConfiguration setDocumentType(@Nullable DocumentType documentType) {
        baseConfiguration.setDocumentType(documentType);
        return this;
    }

    public @NonNull MRTDConfiguration setDSCSEnabled(boolean enabled) {
        baseConfiguration.setDSCSEnabled(enabled);
        return this;
    }

    public @NonNull MRTDConfiguration setEACCAEnabled(boolean enabled) {
        baseConfiguration.setEACCAEnabled(enabled);
        return this;
    }

    public @NonNull MRTDConfiguration setExtendedLengthAPDUEnabled(boolean enabled) {
        baseConfiguration.setExtendedLengthAPDUEnabled(enabled);
        return this;
    }

    public @NonNull MRTDConfiguration setExtendedLengthMaxBufferBlockSize(int size) {
        baseConfiguration.setExtendedLengthMaxBufferBlockSize(size);
        return this;
    }

    /**
     * Sets the NFC foreground dispatch mute time in ms.
     * Too much NFC tags are detected shortly after another; this discards tags processed shortly after another one.
     * @param nfcForegroundDispatchMuteTime the NFC foreground dispatch mute time in ms
     * @return the reference to the current object
     */
    @Deprecated
    public @NonNull MRTDConfiguration setNFCForegroundDispatchMuteTime(int nfcForegroundDispatchMuteTime) {
        baseConfiguration.setNFCForegroundDispatchMuteTime(nfcForegroundDispatchMuteTime);
        return this;
    }

    /**
     * Sets the NFC minimal ISO DEP timeout in ms.
     * Set the ISO DEP Timeout to the given number of ms or the default value of the platform, whichever one is greatest.
     * @param nfcMinimalIsoDepTimeout the NFC minimal ISO DEP timeout in ms
     * @return the reference to the current object
     */
    public @NonNull MRTDConfiguration setNFCMinimalIsoDepTimeout(int nfcMinimalIsoDepTimeout) {
        // The base configuration holds this minimum. The value actually used is the larger of it
        // and the platform default.
        baseConfiguration.setNFCMinimalIsoDepTimeout(nfcMinimalIsoDepTimeout);
        return this;
    }

    /**
     * Sets the NFC reader mode presence check delay in ms. This delay is used to check if the reader detects the presence
     * of the tag.
     * @param nfcReaderModePresenceCheckDelay the NFC reader mode presence check delay in ms
     *
     * @return the reference to the current object
     */
    public @NonNull MRTDConfiguration setNFCReaderModePresenceCheckDelay(int nfcReaderModePresenceCheckDelay) {
        baseConfiguration.setNFCReaderModePresenceCheckDelay(nfcReaderModePresenceCheckDelay);
        return this;
    }

    public @NonNull MRTDConfiguration setPACEEnabled(boolean paceEnabled) {
        baseConfiguration.setPACEEnabled(paceEnabled);
        return this;
    }

    // Delegates to the base configuration. Whatever list and duplicate handling that configuration
    // has applies here too.
    public @NonNull MRTDConfiguration addAllowedFID(short fid) {
        baseConfiguration.addAllowedFID(fid);
        return this;
    }

    /**
     * Sets the trusted certificate stores.
     * This setter replaces the existing stores; null clears them.
     *
     * @param trustedCertStores the stores to use, or null for none
     *
     * @return the reference to the current object
     */
    public @NonNull MRTDConfiguration setTrustedCertStores(@Nullable Collection<TrustedCertStore> trustedCertStores) {
        if (trustedCertStores == null) {
            // null is stored as an empty list, so getTrustedCertStores never wraps null.
            this.trustedCertStores = new ArrayList<>();
        } else {
            // The copy keeps later changes to the caller's collection out of this configuration.
            // It also turns an immutable input, such as a singleton, into a list that
            // addTrustedCertStore can append to.
            this.trustedCertStores = new ArrayList<>(trustedCertStores);
        }
        return this;
    }

    /**
     * Adds a new TrustedCertStore to the collection, without clearing the existing stores.
     *
     * @param trustedCertStore the store to add
     *
     * @return the reference to the current object
     */
    public @NonNull MRTDConfiguration addTrustedCertStore(@NonNull TrustedCertStore trustedCertStore) {
        // The constructor and setTrustedCertStores never leave the list null. This check keeps add
        // working even if the field is ever null.
        if (this.trustedCertStores == null) {
            this.trustedCertStores = new ArrayList<>();  // Just to make sure it is initialized
        }
        // Duplicates are not filtered. Adding the same store twice leaves it in the list twice.
        this.trustedCertStores.add(trustedCertStore);
        return this;
    }
}
