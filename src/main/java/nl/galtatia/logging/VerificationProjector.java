package nl.galtatia.logging;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import nl.galtatia.logging.data.Certificate;
import nl.galtatia.logging.data.EACCAResult;
import nl.galtatia.mrtd.model.AAConfig;
import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.lds.SODFile;

/**
 * Maps verification results from the mrtd model onto the logging data classes. Each convert/copy
 * method returns an empty Optional instead of throwing when its input is null, so results can be
 * chained field by field.
 */
public class VerificationProjector {
    private final ProjectionSupport projectionSupport;

    /**
     * Shared instance. The JVM initializes Holder once, on first access, so no locking is needed
     * here.
     */
    public static VerificationProjector create() {
        return Holder.instance;
    }

    /**
     * Package-private so a different ProjectionSupport can be supplied in place of the shared one.
     */
    VerificationProjector(ProjectionSupport projections) {
        projectionSupport = projections;
    }

    private static class Holder {
        static final VerificationProjector instance = new VerificationProjector(ProjectionSupport.create());
    }

    /**
     * Copy the result it is not null and return an optional result containing the copy.
     *
     * @param resultOpt the result optional.
     * @return the copy Optional.
     */
    Optional<nl.galtatia.logging.data.AAConfig> convertAAConfig(AAConfig resultOpt) {
        // A null config gives an empty result. The public key is carried in its encoded byte form,
        // not as a PublicKey object.
        if (resultOpt == null) {
            return Optional.empty();
        }
        else {
            return Optional.of(
                    nl.galtatia.logging.data.AAConfig.of(resultOpt.getDigestAlgorithm(),
                            encodePublicKey(resultOpt).unwrap(),
                            resultOpt.getSignatureAlgorithm()));
        }
    }

    /**
     * Empty when the config is null, when it has no key, or when the key has no encoding
     * (Key.getEncoded returns null for keys that do not support encoding).
     */
    Optional<byte[]> encodePublicKey(final AAConfig resultOpt) {
        if (resultOpt == null) {
            return Optional.empty();
        }
        else {
            final PublicKey publicKey = resultOpt.getPublicKey();
            if (publicKey == null) {
                return Optional.empty();
            }
            else {
                return Optional.ofNullable(publicKey.getEncoded());
            }
        }
    }

    /**
     * Copy the result it is not null and return an optional result containing the copy.
     *
     * @param resultOpt the result optional.
     * @return the copy Optional.
     */
    Optional<nl.galtatia.logging.data.ActiveAuthenticationResult> convertActiveAuthenticationResult(ActiveAuthenticationResult resultOpt) {
        // A new target is created on every call, so two results never share one data object.
        return copyActiveAuthenticationResult(resultOpt, new nl.galtatia.logging.data.ActiveAuthenticationResult());
    }

    /**
     * Copy the result it is not null and set the fields on the toset and return an optional result containing the copy/set.
     *
     * @param resultOpt the result optional.
     * @return the copy and set Optional.
     */
    Optional<nl.galtatia.logging.data.ActiveAuthenticationResult> copyActiveAuthenticationResult(ActiveAuthenticationResult resultOpt,
                                                                        nl.galtatia.logging.data.ActiveAuthenticationResult toset) {
        // On null input the target is not touched at all.
        if (resultOpt == null) {
            return Optional.empty();
        }
        else {
            toset.setChallenge(resultOpt.getChallenge());
            toset.setResponse(resultOpt.getResponse());
            toset.setAAConfig(convertAAConfig(resultOpt.getAAConfig()).unwrap());
            return Optional.of(toset);
        }
    }

    /**
     * Copy the verification status if it is not null and set its fields on the the toset and return an optional result containing the copy.
     *
     * @param statusOpt the result optional.
     * @param toset     the object that will be used to hold the copy.
     * @return the copy and set Optional.
     */
    Optional<nl.galtatia.logging.data.VerificationStatus> copyVerificationStatus(VerificationStatus statusOpt, nl.galtatia.logging.data.VerificationStatus toset) {
        // Both null checks run before any setter, so a null status or a null target never leaves a
        // half-filled object.
        if (statusOpt == null) {
            return Optional.empty();
        }
        if (toset == null) {
            return Optional.empty();
        }

        // Each check (AA, CS, DS, EACCA, HT) copies its reason and its verdict. The nested AA
        // result, CA result and certificate chain go through their own converters, which accept
        // null.
        toset.setAAReason(projectionSupport.toStringOrNull(statusOpt.getAAReason()));
        toset.setAAVerdict(projectionSupport.toStringOrNull(statusOpt.getAA()));
        toset.setAAResult(convertActiveAuthenticationResult(statusOpt.getAAResult()).unwrap());

        toset.setCSReason(projectionSupport.toStringOrNull(statusOpt.getCSReason()));
        toset.setCSVerdict(projectionSupport.toStringOrNull(statusOpt.getCS()));

        toset.setDSReason(projectionSupport.toStringOrNull(statusOpt.getDSReason()));
        toset.setDSVerdict(projectionSupport.toStringOrNull(statusOpt.getDS()));

        toset.setEACCAReason(projectionSupport.toStringOrNull(statusOpt.getEACCAReason()));
        toset.setEACCAVerdict(projectionSupport.toStringOrNull(statusOpt.getEACCA()));
        toset.setEACCAResult(convertCAResult(statusOpt.getEACCAResult()).unwrap());

        toset.setHTReason(projectionSupport.toStringOrNull(statusOpt.getHTReason()));
        toset.setHTVerdict(projectionSupport.toStringOrNull(statusOpt.getHT()));

        toset.setCertificateChain(convertCertificates(statusOpt.getCertificateChain()).unwrap());
        return Optional.of(toset);
    }

    /**
     * Copy the result it is not null and return an optional result containing the copy.
     *
     * @param resultOpt the result optional.
     * @return the copy Optional.
     */
    Optional<EACCAResult> convertCAResult(CAResult resultOpt) {
        return copyCAResult(resultOpt, new EACCAResult());
    }

    /**
     * Copy the result if it is not null and set its fields on the the toset and return an optional result containing the copy.
     *
     * @param resultOpt the result optional.
     * @param toset     the object that will be used to hold the copy.
     * @return the copy and set Optional.
     */
    Optional<EACCAResult> copyCAResult(CAResult resultOpt, EACCAResult toset) {
        // Same contract as copyVerificationStatus: a null source or target returns empty and sets
        // nothing.
        if (resultOpt == null) {
            return Optional.empty();
        }
        if (toset == null) {
            return Optional.empty();
        }
        // The key hash is always reset to null, so a reused target never keeps an earlier value.
        // Only the key id and the OID are carried over.
        toset.setKeyHash(null);
        toset.setKeyId(projectionSupport.toStringOrNull(resultOpt.getKeyId()));
        toset.setOID(resultOpt.getOid());
        return Optional.of(toset);
    }

    /**
     * Copy the certificate then return an optional result containing the copy.
     *
     * @param certificateOpt the result optional.
     * @return the copy Optional.
     */
    Optional<Certificate> convertCertificate(java.security.cert.Certificate certificateOpt) {
        // Non-X.509 certificates keep only their class name: all detail fields are null and the
        // last flag is false. X.509 certificates get issuer, validity, serial, algorithm, subject
        // and version, with the flag set to true.
        Optional<Certificate> copy;
        if (certificateOpt == null) {
            copy = Optional.empty();
        }
        else {
            if (!(certificateOpt instanceof X509Certificate)) {
                copy = Optional.of(Certificate.of(certificateOpt.getClass().getName(),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        false));
            }
            else {
                X509Certificate x509Certificate = (X509Certificate) certificateOpt;
                // The name recorded is the runtime class, which may be a provider subclass rather
                // than X509Certificate itself.
                copy = Optional.of(Certificate.of(certificateOpt.getClass().getName(),
                        projectionSupport.toStringOrNull(x509Certificate.getIssuerDN()),
                        x509Certificate.getNotAfter(),
                        x509Certificate.getNotBefore(),
                        projectionSupport.toStringOrNull(x509Certificate.getSerialNumber()),
                        x509Certificate.getSigAlgName(),
                        projectionSupport.toStringOrNull(x509Certificate.getSubjectDN()),
                        x509Certificate.getVersion(),
                        true));
            }
        }
        return copy;
    }

    /**
     * Copy the certificates and return an optional result containing the copy.
     *
     * @param certificatesOpt the result optional.
     * @return the copy Optional.
     */
    Optional<Certificate[]> convertCertificates(List<java.security.cert.Certificate> certificatesOpt) {
        // A null list and an empty list both give an empty result, never a zero-length array. Null
        // entries are dropped and the order of the rest is kept, e.g. [c1, null, c2] gives an
        // array of 2. A list holding only nulls is also empty.
        Optional<Certificate[]> copy;
        if (certificatesOpt == null) {
            copy = Optional.empty();
        }
        else {
            if (certificatesOpt.isEmpty()) {
                copy = Optional.empty();
            }
            else {
                List<Certificate> source = new ArrayList<>(certificatesOpt.size());
                for (java.security.cert.Certificate certificate : certificatesOpt) {
                    final Optional<Certificate> certificate1 = convertCertificate(certificate);
                    if (certificate1.isPresent()) {
                        source.add(certificate1.get());
                    }
                }
                if (source.isEmpty()) {
                    copy = Optional.empty();
                }
                else {
                    copy = Optional.of(source.toArray(new Certificate[source.size()]));
                }
            }
        }
        return copy;
    }

    /**
     * Get a DG hash.
     *
     * @param incompleteDataGroups a set of data group identifiers that were not read.
     * @param dataGroupHashes      map from data group number to the hash value.
     * @param number               the number of the data group.
     * @return either the datagroup hash (toCopy) or an empty Optional.
     */
    Optional<byte[]> getDataGroupHash(Set<String> incompleteDataGroups, Map<Integer, byte[]> dataGroupHashes, int number) {
        // A data group listed as incomplete reports no hash, even when the SOD holds one. Keys are
        // "DG" plus the unpadded number, e.g. 2 gives "DG2". incompleteDataGroups must not be null
        // here; fillEFSOD substitutes an empty set.
        Optional<byte[]> copy;
        if (dataGroupHashes == null) {
            copy = Optional.empty();
        }
        else {
            if (incompleteDataGroups.contains("DG" + number)) {
                copy = Optional.empty();
            }
            else {
                final byte[] toCopy = dataGroupHashes.get(number);
                if (toCopy == null) {
                    copy = Optional.empty();
                }
                else {
                    copy = Optional.of(toCopy);
                }
            }
        }
        return copy;
    }

    /**
     * Fill an EFSOD object to be sent to the logging server.
     *
     * @param rawData              the data from the EFSOD file.
     * @param efsodOpt             the file from which the data is to be extracted.
     * @param incompleteDataGroups a set of data group identifiers that were not read.
     * @param efsod                the object into which the data is to be copied.
     * @return optional result containing the efsod object if the efsod parameter is not null and the efsodOpt is not null.
     */
    Optional<nl.galtatia.logging.data.lds.datagroups.EFSOD> fillEFSOD(byte[] rawData,
                                                                       SODFile efsodOpt,
                                                                       nl.galtatia.logging.data.lds.datagroups.EFSOD efsod,
                                                                       Set<String> incompleteDataGroups) {
        Set<String> incompleteDataGroups0;
        Optional<nl.galtatia.logging.data.lds.datagroups.EFSOD> copy;
        // A null set counts as "every data group was read", so raw data is kept and all available
        // hashes are reported.
        if (incompleteDataGroups == null) {
            incompleteDataGroups0 = new HashSet<>();
        }
        else {
            incompleteDataGroups0 = incompleteDataGroups;
        }
        if (efsodOpt == null) {
            copy = Optional.empty();
        }
        else {
            if (efsod == null) {
                copy = Optional.empty();
            }
            else {
                // raw data is only kept when all data groups were read
                if (rawData != null && incompleteDataGroups0.isEmpty()) {
                    efsod.setRawData(rawData);
                }

                // Only numbers 1 to 16 are looked up. Map entries under any other number are not
                // copied.
                Map<Integer, byte[]> hashes = efsodOpt.getDataGroupHashes();

                efsod.setDg1hash(getDataGroupHash(incompleteDataGroups0, hashes, 1).unwrap());
                efsod.setDg2hash(getDataGroupHash(incompleteDataGroups0, hashes, 2).unwrap());
                efsod.setDg3hash(getDataGroupHash(incompleteDataGroups0, hashes, 3).unwrap());
                efsod.setDg4hash(getDataGroupHash(incompleteDataGroups0, hashes, 4).unwrap());
                efsod.setDg5hash(getDataGroupHash(incompleteDataGroups0, hashes, 5).unwrap());
                efsod.setDg6hash(getDataGroupHash(incompleteDataGroups0, hashes, 6).unwrap());
                efsod.setDg7hash(getDataGroupHash(incompleteDataGroups0, hashes, 7).unwrap());
                efsod.setDg8hash(getDataGroupHash(incompleteDataGroups0, hashes, 8).unwrap());
                efsod.setDg9hash(getDataGroupHash(incompleteDataGroups0, hashes, 9).unwrap());
                efsod.setDg10hash(getDataGroupHash(incompleteDataGroups0, hashes, 10).unwrap());
                efsod.setDg11hash(getDataGroupHash(incompleteDataGroups0, hashes, 11).unwrap());
                efsod.setDg12hash(getDataGroupHash(incompleteDataGroups0, hashes, 12).unwrap());
                efsod.setDg13hash(getDataGroupHash(incompleteDataGroups0, hashes, 13).unwrap());
                efsod.setDg14hash(getDataGroupHash(incompleteDataGroups0, hashes, 14).unwrap());
                efsod.setDg15hash(getDataGroupHash(incompleteDataGroups0, hashes, 15).unwrap());
                efsod.setDg16hash(getDataGroupHash(incompleteDataGroups0, hashes, 16).unwrap());

                efsod.setDigestAlgorithm(efsodOpt.getDigestAlgorithm());
                efsod.setDigestEncryptionAlgorithm(efsodOpt.getDigestEncryptionAlgorithm());

                // The return value is ignored. The call fills either the certificate or its error
                // on efsod.
                fromDocSigningCertificate(efsodOpt, efsod);

                efsod.setEncryptedDigest(efsodOpt.getEncryptedDigest());
                // A null issuer leaves the field unchanged. Otherwise the principal is stored as
                // its DER encoding.
                X500Principal issuerX500Principal = efsodOpt.getIssuerX500Principal();
                if (issuerX500Principal != null) {
                    efsod.setIssuerX500Principal(issuerX500Principal.getEncoded());
                }
                BigInteger serialNumber = efsodOpt.getSerialNumber();
                efsod.setLdsVersion(efsodOpt.getLDSVersion());
                // The serial is stored as a decimal string, e.g. 255 gives "255".
                efsod.setSerialNumber(serialNumber == null ? null : serialNumber.toString());
                efsod.setSignerInfoDigestAlgorithm(efsodOpt.getSignerInfoDigestAlgorithm());

                efsod.setUnicodeVersion(efsodOpt.getUnicodeVersion());

                copy = Optional.of(efsod);
            }
        }
        return copy;
    }

    /**
     * On success the certificate bytes are stored and the error is cleared. If encoding fails, the
     * certificate is cleared and the exception message is stored. If there is no certificate, only
     * the error is set and the certificate field keeps its previous value.
     */
    public Optional<nl.galtatia.logging.data.lds.datagroups.EFSOD> fromDocSigningCertificate(SODFile sodFileOpt, nl.galtatia.logging.data.lds.datagroups.EFSOD efsodOpt) {
        if (sodFileOpt == null) {
            return Optional.empty();
        }
        if (efsodOpt == null) {
            return Optional.empty();
        }
        try {
            if (sodFileOpt.getDocSigningCertificate() == null) {
                efsodOpt.setDocSigningCertificateError("DocSigningCertificate is null");
            } else {
                efsodOpt.setDocSigningCertificate(sodFileOpt.getDocSigningCertificate().getEncoded());
                efsodOpt.setDocSigningCertificateError(null);
            }
        } catch (CertificateException e) {
            efsodOpt.setDocSigningCertificate(null);
            efsodOpt.setDocSigningCertificateError(e.getMessage());
        }
        return Optional.of(efsodOpt);
    }

    /**
     * Create an {@link nl.galtatia.logging.data.lds.datagroups.EFSOD} object with the data from the first three parameters
     *
     * @param rawData              the data of the EFSOD file.
     * @param efsod                the SOD (security object) file to get additional data from.
     * @param incompleteDataGroups a set of data group IDs that were not read.
     * @return an optional result containing an EFSOD object.
     */
    Optional<nl.galtatia.logging.data.lds.datagroups.EFSOD> createEFSOD(byte[] rawData,
                                                                         SODFile efsod,
                                                                         Set<String> incompleteDataGroups) {
        // The target is always new, so the result is empty only when the SOD file is null.
        return fillEFSOD(rawData, efsod, new nl.galtatia.logging.data.lds.datagroups.EFSOD(), incompleteDataGroups);
    }

}
