/*
 * Projects the NFC/MRTD reading model from nl.galtatia.mrtd.model onto the logging data classes,
 * one convert method per type. Each one-argument convert overload allocates a fresh target and
 * delegates to a two-argument overload. That overload returns empty for a null source or target,
 * and otherwise copies fields and returns the filled target. Nested parts are converted by further
 * convert calls whose results are unwrapped, so an absent part becomes null on the target.
 * convertNFC runs a fixed sequence of helpers that each write into the same target, and the shared
 * ProjectionSupport handles array and document-type conversion.
 */
package nl.galtatia.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.galtatia.logging.data.Dimension;
import nl.galtatia.logging.data.MRTDConfiguration;
import nl.galtatia.logging.data.NFCPerformanceMetric;
import nl.galtatia.logging.data.OCRConfiguration;
import nl.galtatia.mrtd.model.App;
import nl.galtatia.mrtd.model.ChipType;
import nl.galtatia.mrtd.model.DeviceInfo;
import nl.galtatia.mrtd.model.Lib;
import nl.galtatia.mrtd.model.NFC;
import nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount;
import nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCounts;
import nl.galtatia.mrtd.model.NFCPerformanceMetrics;

/**
 * Holds no mutable state of its own beyond the final ProjectionSupport reference, so the one
 * shared instance from create() can serve every conversion.
 */
public class MiscProjector {
  private final ProjectionSupport projectionSupport;
  
  /**
   * The holder class below is initialised by the JVM only on the first call, so the instance is
   * built once, lazily, even under concurrent calls.
   */
  public static MiscProjector create() {
    return SingletonHolder.instance;
  }
  
  /**
   * Package-private, so code in this package can pass its own ProjectionSupport instead of the one
   * from ProjectionSupport.create().
   */
  MiscProjector(ProjectionSupport projectionSupport) {
    this.projectionSupport = projectionSupport;
  }
  
  /**
   * Null gives empty; every other value gives a present result, with any constant not listed
   * falling through to UNKNOWN, so callers can tell a missing chip type from an unrecognised one.
   */
  Optional<nl.galtatia.logging.data.ChipType> convertChipType(ChipType chipType) {
    if (chipType == null) {
      return Optional.empty();
    }
    switch (chipType) {
      case IsoDep:
        return Optional.of(nl.galtatia.logging.data.ChipType.ISO_DEP);
      case MifareClassic:
        return Optional.of(nl.galtatia.logging.data.ChipType.MIFARE_CLASSIC);
      case MifareUltralight:
        return Optional.of(nl.galtatia.logging.data.ChipType.MIFARE_ULTRA_LIGHT);
      case Ndef:
        return Optional.of(nl.galtatia.logging.data.ChipType.NDEF);
      case NdefFormatable:
        return Optional.of(nl.galtatia.logging.data.ChipType.NDEF_FORMATABLE);
      case NfcA:
        return Optional.of(nl.galtatia.logging.data.ChipType.NFC_A);
      case NfcB:
        return Optional.of(nl.galtatia.logging.data.ChipType.NFC_B);
      case NfcBarcode:
        return Optional.of(nl.galtatia.logging.data.ChipType.NFC_BARCODE);
      case NfcF:
        return Optional.of(nl.galtatia.logging.data.ChipType.NFC_F);
      case NfcV:
        return Optional.of(nl.galtatia.logging.data.ChipType.NFC_V);
      default:
        return Optional.of(nl.galtatia.logging.data.ChipType.UNKNOWN);
    }
  }
  
  Optional<nl.galtatia.logging.data.Lib> convertLib(Lib lib) {
    return convertLib(lib, new nl.galtatia.logging.data.Lib());
  }
  
  /**
   * When either argument is null it returns empty and writes nothing. Nested configurations are
   * converted into fresh targets; when the source lacks one, the empty result unwraps to null and
   * overwrites what the target held.
   */
  Optional<nl.galtatia.logging.data.Lib> convertLib(Lib source, nl.galtatia.logging.data.Lib target) {
    if (source == null) {
      return Optional.empty();
    }
    if (target == null) {
      return Optional.empty();
    }
    target.setCoreVersion(source.getCoreVersion());
    target.setMobileCountryCode(source.getMobileCountryCode());
    target.setNFCVersion(source.getNFCVersion());
    target.setOCRVersion(source.getOCRVersion());
    
    final nl.galtatia.mrtd.model.MRTDConfiguration configMrtd = source.getMRTDConfiguration();
    target.setMRTDConfiguration(convertMRTDConfiguration(configMrtd).unwrap());
    
    final nl.galtatia.mrtd.model.OCRConfiguration configOcr = source.getOCRConfiguration();
    target.setOCRConfiguration(convertOCRConfiguration(configOcr).unwrap());
    
    return Optional.of(target);
  }
  
  Optional<OCRConfiguration> convertOCRConfiguration(nl.galtatia.mrtd.model.OCRConfiguration source) {
    return convertOCRConfiguration(source, new OCRConfiguration());
  }
  
  Optional<OCRConfiguration> convertOCRConfiguration(nl.galtatia.mrtd.model.OCRConfiguration source, OCRConfiguration target) {
    if (source == null) {
      return Optional.empty();
    }
    if (target == null) {
      return Optional.empty();
    }
    // Null when the source has no usable sizes, because convertDimensions returns empty in that
    // case.
    target.setAllowedSizes(convertDimensions(source.getAllowedSizes()).unwrap());
    target.setDefaultCorrectnessCriterionUsed(source.getDefaultCorrectnessCriterionUsed());
    target.setDiligence(source.getDiligence());
    target.setFocusMode(source.getFocusMode());
    target.setScaleMode(source.getScaleMode());
    return Optional.of(target);
  }
  
  /**
   * Builds a sorted array without duplicates, as judged by Dimension's equals and hashCode. Null
   * entries are skipped; a null or empty collection, or one of only nulls, gives empty rather than
   * a zero-length array. Example: [640x480, null, 640x480] gives a one-element array.
   */
  Optional<Dimension[]> convertDimensions(Collection<nl.galtatia.mrtd.model.Dimension> sources) {
    if (sources == null || sources.isEmpty()) {
      return Optional.empty();
    }
    
    final Set<Dimension> uniqueTargets = new HashSet<>();
    for (nl.galtatia.mrtd.model.Dimension source : sources) {
      if (source == null) {
        continue;
      }
      uniqueTargets.add(Dimension.of(source.getWidth(), source.getHeight()));
    }
    
    if (uniqueTargets.isEmpty()) {
      return Optional.empty();
    }
    
    final Dimension[] allowedSizes = uniqueTargets.toArray(new Dimension[uniqueTargets.size()]);
    // HashSet iteration order is unspecified, so sorting by Dimension's natural order makes the
    // output order repeatable; Arrays.sort needs Dimension to be Comparable.
    Arrays.sort(allowedSizes);
    return Optional.of(allowedSizes);
  }
  
  Optional<MRTDConfiguration> convertMRTDConfiguration(nl.galtatia.mrtd.model.MRTDConfiguration source) {
    return convertMRTDConfiguration(source, new MRTDConfiguration());
  }
  
  /**
   * Copies flags and client-server settings one to one; allowed FIDs pass through
   * ProjectionSupport into an int array (null when that conversion is empty) and the document type
   * through its converter.
   */
  Optional<MRTDConfiguration> convertMRTDConfiguration(nl.galtatia.mrtd.model.MRTDConfiguration source, MRTDConfiguration target) {
    if (source == null) {
      return Optional.empty();
    }
    if (target == null) {
      return Optional.empty();
    }
    target.setAAEnabled(source.getAAEnabled());
    target.setAllowedFIDs(projectionSupport.toIntArray(source.getAllowedFIDs()).unwrap());
    target.setBACByDefaultEnabled(source.getBACByDefaultEnabled());
    target.setClientServerBaseUrl(source.getClientServerBaseUrl());
    target.setClientServerHttpRetries(source.getClientServerHttpRetries());
    target.setClientServerHttpWaitPeriod(source.getClientServerHttpWaitPeriod());
    // The target stores the source's key store type name.
    target.setCSCAKeyStoreType(source.getCSCAKeyStoreTypeName());
    target.setDebugModeEnabled(source.getDebugModeEnabled());
    target.setDocumentType(projectionSupport.convertDocumentType(source.getDocumentType()));
    target.setDSCSEnabled(source.getDSCSEnabled());
    target.setEACCAEnabled(source.getEACCAEnabled());
    target.setExtendedLengthAPDUEnabled(source.getExtendedLengthAPDUEnabled());
    target.setExtendedLengthMaxBufferBlockSize(source.getExtendedLengthMaxBufferBlockSize());
    target.setNFCMinimalIsoDepTimeout(source.getNFCMinimalIsoDepTimeout());
    target.setNFCReaderModePresenceCheckDelay(source.getNFCReaderModePresenceCheckDelay());
    target.setPACEEnabled(source.getPACEEnabled());
    return Optional.of(target);
  }
  
  Optional<nl.galtatia.logging.data.App> convertApp(App source) {
    return convertApp(source, new nl.galtatia.logging.data.App());
  }
  
  /**
   * Copies the three app fields as they are.
   */
  Optional<nl.galtatia.logging.data.App> convertApp(App source, nl.galtatia.logging.data.App target) {
    if (source == null) {
      return Optional.empty();
    }
    if (target == null) {
      return Optional.empty();
    }
    target.setAppVersion(source.getAppVersion());
    target.setCustomerName(source.getCustomerName());
    target.setPackageName(source.getPackageName());
    return Optional.of(target);
  }
  
  Optional<nl.galtatia.logging.data.DeviceInfo> convertDeviceInfo(DeviceInfo source) {
    return convertDeviceInfo(source, new nl.galtatia.logging.data.DeviceInfo());
  }
  
  /**
   * Plain field copy; nothing is converted or checked.
   */
  Optional<nl.galtatia.logging.data.DeviceInfo> convertDeviceInfo(DeviceInfo source, nl.galtatia.logging.data.DeviceInfo target) {
    if (source == null) {
      return Optional.empty();
    }
    if (target == null) {
      return Optional.empty();
    }
    target.setBrand(source.getBrand());
    target.setExtendedLengthApduSupported(source.getExtendedLengthApduSupported());
    target.setManufacturer(source.getManufacturer());
    target.setMaxTransceiveLength(source.getMaxTransceiveLength());
    target.setModel(source.getModel());
    target.setOSVersion(source.getOSVersion());
    target.setPlatform(source.getPlatform());
    return Optional.of(target);
  }
  
  Optional<nl.galtatia.logging.data.NFC> convertNFC(NFC source) {
    return convertNFC(source, new nl.galtatia.logging.data.NFC());
  }
  
  /**
   * Scalars are copied first, then each helper writes its own part into the same target. The
   * timestamp and tag-technology helpers leave their field as it was when the source list is null
   * or empty. The metrics and status-code helpers set theirs to null in that case. A reused target
   * therefore keeps earlier timestamps and tag technology when the new source has none.
   */
  Optional<nl.galtatia.logging.data.NFC> convertNFC(NFC source, nl.galtatia.logging.data.NFC target) {
    if (source == null) {
      return Optional.empty();
    }
    if (target == null) {
      return Optional.empty();
    }
    target.setFindTime(source.getFindTime());
    target.setReadTime(source.getReadTime());
    target.setNFCTypeA(source.getNFCTypeA());
    target.setNFCTypeB(source.getNFCTypeB());
    target.setExtendedLengthFallbackTriggered(source.isExtendedLengthFallbackTriggered());
    convertTagFoundTimestamps(source, target);
    convertTagLostTimestamps(source, target);
    convertTagTechnology(source, target);
    convertPerformanceMetrics(source, target);
    convertStatusCodeCounts(source, target);
    return Optional.of(target);
  }
  
  /**
   * Sets the target's metrics to null when the source has none or all four phases are null.
   * Otherwise it fills the metrics object the target already holds, without creating one. Each
   * phase is converted on its own, so one missing phase becomes null while the others are kept.
   */
  void convertPerformanceMetrics(NFC source, nl.galtatia.logging.data.NFC target) {
    final NFCPerformanceMetrics originalMetrics = source.getNfcPerformanceMetrics();
    if (originalMetrics == null) {
      target.setNfcPerformanceMetrics(null);
      return;
    }
    if (originalMetrics.getAccessControl() == null &&
        originalMetrics.getLdsBuffering() == null &&
        originalMetrics.getVerification() == null &&
        originalMetrics.getDocument() == null) {
      target.setNfcPerformanceMetrics(null);
      return;
    }
    
    final nl.galtatia.logging.data.NFCPerformanceMetrics convertedMetrics = target.getNfcPerformanceMetrics();
    convertedMetrics.setAccessControl(convertPerformanceMetric(originalMetrics.getAccessControl()).unwrap());
    convertedMetrics.setLdsBuffering(convertPerformanceMetric(originalMetrics.getLdsBuffering()).unwrap());
    convertedMetrics.setVerification(convertPerformanceMetric(originalMetrics.getVerification()).unwrap());
    convertedMetrics.setDocument(convertPerformanceMetric(originalMetrics.getDocument()).unwrap());
  }
  
  /**
   * Null entries are skipped; a null or empty list, or one of only nulls, gives empty so the
   * target field becomes null instead of an empty list. Example: [null, A] gives a one-element
   * list.
   */
  Optional<List<nl.galtatia.logging.data.NFCCommunicationStatusCodeCount>> convertStatusCodeCountList(List<NFCCommunicationStatusCodeCount> originals) {
    if (isNullOrEmpty(originals)) {
      return Optional.empty();
    }
    final List<nl.galtatia.logging.data.NFCCommunicationStatusCodeCount> converteds = new ArrayList<>();
    for (NFCCommunicationStatusCodeCount original : originals) {
      if (original == null) {
        continue;
      }
      final nl.galtatia.logging.data.NFCCommunicationStatusCodeCount converted = nl.galtatia.logging.data.NFCCommunicationStatusCodeCount.of(
          original.getStatusCode(),
          original.getCount());
      converteds.add(converted);
    }
    if (converteds.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(converteds);
  }
  
  /**
   * Treats null the same as an empty collection.
   */
  private <T> boolean isNullOrEmpty(Collection<T> items) {
    if (items == null) {
      return true;
    }
    return items.isEmpty();
  }
  
  /**
   * Clears the target's counts when the source has none or all four lists are null or empty.
   * Otherwise it reuses or attaches a counts object and converts each list separately. A list of
   * only nulls passes this check yet converts to null, so all four fields can end up null on a
   * non-null counts object.
   */
  void convertStatusCodeCounts(NFC source, nl.galtatia.logging.data.NFC target) {
    final NFCCommunicationStatusCodeCounts originals = source.getNfcCommunicationStatusCodeCounts();
    
    if (originals == null) {
      target.setNfcCommunicationStatusCodeCounts(null);
      return;
    }
    
    if (isNullOrEmpty(originals.getAccessControl()) &&
        isNullOrEmpty(originals.getLdsBuffering()) &&
        isNullOrEmpty(originals.getVerification()) &&
        isNullOrEmpty(originals.getDocument())) {
      target.setNfcCommunicationStatusCodeCounts(null);
      return;
    }
    
    final nl.galtatia.logging.data.NFCCommunicationStatusCodeCounts converteds = getOrCreateDataStatusCodeCounts(target);
    
    converteds.setAccessControl(convertStatusCodeCountList(originals.getAccessControl()).unwrap());
    converteds.setLdsBuffering(convertStatusCodeCountList(originals.getLdsBuffering()).unwrap());
    converteds.setVerification(convertStatusCodeCountList(originals.getVerification()).unwrap());
    converteds.setDocument(convertStatusCodeCountList(originals.getDocument()).unwrap());
  }
  
  /**
   * Returns the counts already on the target, or creates and attaches one first, so the caller's
   * writes land on the target.
   */
  nl.galtatia.logging.data.NFCCommunicationStatusCodeCounts getOrCreateDataStatusCodeCounts(nl.galtatia.logging.data.NFC target) {
    nl.galtatia.logging.data.NFCCommunicationStatusCodeCounts existing = target.getNfcCommunicationStatusCodeCounts();
    if (existing == null) {
      existing = new nl.galtatia.logging.data.NFCCommunicationStatusCodeCounts();
      target.setNfcCommunicationStatusCodeCounts(existing);
    }
    return existing;
  }
  
  /**
   * The same get-or-create step on the source model: a missing counts object is created and stored
   * on the source, so the call changes the source and later reads see that instance.
   */
  NFCCommunicationStatusCodeCounts getOrCreateStatusCodeCounts(NFC source) {
    NFCCommunicationStatusCodeCounts existing = source.getNfcCommunicationStatusCodeCounts();
    if (existing == null) {
      existing = new NFCCommunicationStatusCodeCounts();
      source.setNfcCommunicationStatusCodeCounts(existing);
    }
    return existing;
  }
  
  /**
   * A null or empty list leaves the target's tag technology unchanged; otherwise the names are
   * sorted in String order so the logged order does not depend on reporting order.
   */
  private void convertTagTechnology(NFC source, nl.galtatia.logging.data.NFC target) {
    final List<String> original = source.getTagTechnology();
    if (original == null) {
      return;
    }
    if (original.isEmpty()) {
      return;
    }
    final String[] converted = projectionSupport.toStringArray(original);
    Arrays.sort(converted);
    target.setTagTechnology(converted);
  }
  
  /**
   * Sorted ascending, for example [300, 100, 200] becomes [100, 200, 300]; null or empty input
   * leaves the target field unchanged.
   */
  private void convertTagLostTimestamps(NFC source, nl.galtatia.logging.data.NFC target) {
    final List<Long> original = source.getTagLostTimestamps();
    if (original == null) {
      return;
    }
    if (original.isEmpty()) {
      return;
    }
    final long[] converted = projectionSupport.toLongArray(original);
    Arrays.sort(converted);
    target.setTagLostTimestamps(converted);
  }
  
  /**
   * Same rule as the tag-lost conversion: a sorted long array replaces the field, or nothing
   * changes for null or empty input.
   */
  private void convertTagFoundTimestamps(NFC source, nl.galtatia.logging.data.NFC target) {
    final List<Long> original = source.getTagFoundTimestamps();
    if (original == null) {
      return;
    }
    if (original.isEmpty()) {
      return;
    }
    final long[] converted = projectionSupport.toLongArray(original);
    Arrays.sort(converted);
    target.setTagFoundTimestamps(converted);
  }
  
  /**
   * Null gives empty; otherwise the six measurements and the reader status are passed to
   * NFCPerformanceMetric.of in the order below.
   */
  Optional<NFCPerformanceMetric> convertPerformanceMetric(nl.galtatia.mrtd.model.NFCPerformanceMetric source) {
    if (source == null) {
      return Optional.empty();
    }
    return Optional.of(NFCPerformanceMetric.of(
        source.getApduEventCount(),
        source.getBytesReceived(),
        source.getBytesSent(),
        source.getDuration(),
        source.getMaxCommandAPDUSize(),
        source.getMaxResponseAPDUSize(),
        source.getReaderStatus()
    ));
  }
  
  /**
   * The static field is set when this nested class is first initialised, which happens only
   * through create().
   */
  private static class SingletonHolder {
    static final MiscProjector instance = new MiscProjector(ProjectionSupport.create());
  }
}
