/*
 * Mutable, serializable record of one identity-document reading session. It groups the NFC, OCR
 * and visual-zone sub-sessions with device, client and application details, and holds string names
 * for queries and their parameters. Creation and expiry times are stored twice, as epoch
 * milliseconds and as a Date, and the getters prefer the milliseconds when they are non-zero. The
 * creation time can be set only once. The NFC sub-session is created on first access.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class ReadIDSession implements Serializable, Cloneable {

    /**
     * These are only the names of queries and parameters; changing a value changes the name that
     * any user of the constant looks up.
     */
    public static final String QUERY_BULK_DELETE_SESSIONS = "ReadIDSession_BulkDelete";
    public static final String QUERY_SESSIONS = "ReadIDSession_Sessions";
    public static final String QUERY_COUNT = "ReadIDSession_Count";
    public static final String QUERY_COUNT_FOR_ACCOUNT = "ReadIDSession_CountForAccount";
    @Deprecated
    public static final String QUERY_OLD_SESSIONS = "ReadIDSession_OldSessions";
    public static final String QUERY_OLD_SESSIONS_TIMESTAMP = "ReadIDSession_OldSessions_timestamp";
    public static final String QUERY_SESSION_BY_ID = "ReadIDSession_SessionById";
    public static final String QUERY_SESSIONS_BY_ID = "ReadIDSession_SessionsById";
    public static final String QUERY_SESSIONS_FOR_ACCOUNT = "ReadIDSession_SessionsForAccount";
    public static final String QUERY_SESSION_IDS = "ReadIDSession_SessionIds";
    public static final String QUERY_SESSION_IDS_WHERE_FINISHED = "ReadIDSession_SessionIds_WhereFinished";
    public static final String QUERY_SESSION_IDS_FOR_ACCOUNT = "ReadIDSession_SessionIdsForAccount";
    public static final String QUERY_SESSION_IDS_FOR_ACCOUNT_WHERE_FINISHED = "ReadIDSession_SessionIdsForAccount_WhereFinished";
    public static final String QUERY_SESSION_EXISTS = "ReadIDSession_SessionExists";
    public static final String QUERY_PARAMETER_TIMESTAMP = "timestamp";
    @Deprecated
    public static final String QUERY_PARAMETER_DATE = "date";
    public static final String QUERY_PARAMETER_ACCOUNT_ID = "accountId";
    public static final String QUERY_PARAMETER_SESSION_ID = "sessionId";
    public static final String QUERY_PARAMETER_SESSION_IDS = "sessionIds";
    public static final String QUERY_PARAMETER_FINISHED = "finished";
    /**
     * 20 × 60 × 60 × 1000 = 72,000,000 milliseconds.
     */
    private static final long MAX_SESSION_EXPIRY_TIME = 20L * 60L * 60L * 1000L; // 20 hours in milliseconds

    private static final long serialVersionUID = 1L;

    App app;
    Chip chip;
    String clientId;
    ConsolidatedIdentityData consolidatedIdentityData;

    /**
     * Zero means unset. The Date below is kept alongside it and is used only when this is zero.
     */
    long creationTimeMillis;

    Date creationDate;

    String customerApplicationReference;
    String deviceId;
    DeviceInfo deviceInfo;
    DocumentContent documentContent;
    /**
     * Starts as an empty list, but setExceptions stores its argument as given, so it can later be
     * null or a list the caller still holds.
     */
    List<ExceptionLogItem> exceptions = new ArrayList<>();

    long expiryTimeMillis;

    Date expiryDate;

    String instanceId;
    Lib lib;
    NFCSession nfcSession;
    OCRSession ocrSession;
    String opaqueId;
    String sessionId;
    VIZSession vizSession;

    NFCReadingConfiguration nfcReadingConfiguration;
    MRZOCR mrzOCR;
    private NFC nfc;
    SessionType sessionType;

    /**
     * Null until set; the setter stores the caller's set as is.
     */
    Set<DGsEnum> icaoDgsFilter;

    public App getApp() {
        return app;
    }

    public Chip getChip() {
        return chip;
    }

    public String getClientId() {
        return this.clientId;
    }

    public ConsolidatedIdentityData getConsolidatedIdentityData() {
        return this.consolidatedIdentityData;
    }

    public Date getCreationDate() {
        // Each call builds a new Date from the milliseconds, so changing the returned object does
        // not change the session. When the milliseconds are 0, the stored Date field is returned
        // instead; after setCreationDate(null) that is null.
        return (0 != this.creationTimeMillis) ? new Date(this.creationTimeMillis) : this.creationDate;
    }

    public String getCustomerApplicationReference() {
        return this.customerApplicationReference;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public DeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    public DocumentContent getDocumentContent() {
        return this.documentContent;
    }

    public List<ExceptionLogItem> getExceptions() {
        return this.exceptions;
    }

    public Date getExpiryDate() {
        return (0 != this.expiryTimeMillis) ? new Date(this.expiryTimeMillis) : this.expiryDate;
    }

    public String getInstanceId() {
        return this.instanceId;
    }

    public Lib getLib() {
        return this.lib;
    }

    public NFCSession getNFCSession() {
        // The first call stores an empty NFCSession, so later calls and serialization see that
        // same instance and this getter never returns null.
        if (this.nfcSession == null) {
            this.nfcSession = new NFCSession();
        }
        return nfcSession;
    }

    public OCRSession getOCRSession() {
        return ocrSession;
    }

    public String getOpaqueId() {
        return opaqueId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public VIZSession getVIZSession() {
        return vizSession;
    }

    public void setApp(App app) {
        this.app = app;
    }

    public void setChip(Chip chip) {
        this.chip = chip;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setConsolidatedIdentityData(ConsolidatedIdentityData consolidatedIdentityData) {
        this.consolidatedIdentityData = consolidatedIdentityData;
    }

    public void setCreationDate(Date creationDate) {
        // Write-once rule. The setter throws as soon as either field is set, even when the same
        // date is passed again. A null argument while still unset leaves both fields unset, so a
        // later non-null call still succeeds.
        if (0 == this.creationTimeMillis && null == this.creationDate) {
            if (null == creationDate) {
                this.creationTimeMillis = 0L;
                this.creationDate = null;
            } else {
                this.creationTimeMillis = creationDate.getTime();
                // Stores a new Date built from the milliseconds, so later changes to the caller's
                // object do not affect the session.
                this.creationDate = new Date(this.creationTimeMillis);
            }
        } else {
            throw new IllegalStateException("Creation time cannot be changed after the fact");
        }
    }

    public void setCustomerApplicationReference(String customerApplicationReference) {
        this.customerApplicationReference = customerApplicationReference;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setDocumentContent(DocumentContent documentContent) {
        this.documentContent = documentContent;
    }

    public void setExceptions(List<ExceptionLogItem> exceptions) {
        this.exceptions = exceptions;
    }

    public void setExpiryDate(Date expiryDate) {
        // Unlike the creation time, the expiry can be replaced or cleared at any time. Null resets
        // both fields so getExpiryDate returns null.
        if (null == expiryDate) {
            this.expiryTimeMillis = 0L;
            this.expiryDate = null;
        } else {
            this.expiryTimeMillis = expiryDate.getTime();
            this.expiryDate = new Date(this.expiryTimeMillis);
        }
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setLib(Lib lib) {
        this.lib = lib;
    }

    public void setNFCSession(NFCSession nfcSession) {
        this.nfcSession = nfcSession;
    }

    public void setOCRSession(OCRSession ocrSession) {
        this.ocrSession = ocrSession;
    }

    public void setOpaqueId(String opaqueId) {
        // Null is allowed. The limit counts Java chars (UTF-16 units): 255 is accepted and 256
        // throws before the field changes.
        if (opaqueId != null && opaqueId.length() > 255) {
            throw new IllegalArgumentException("OpaqueId cannot be longer that 255 characters");
        }
        this.opaqueId = opaqueId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setVIZSession(VIZSession vizSession) {
        this.vizSession = vizSession;
    }

    public NFC getNFC() {
        return this.nfc;
    }

    public void setNFC(NFC nfc) {
        this.nfc = nfc;
    }

    @Deprecated
    public NFCReadingConfiguration getNFCReadingConfiguration() {
        return nfcReadingConfiguration;
    }

    @Deprecated
    public void setNFCReadingConfiguration(NFCReadingConfiguration nfcReadingConfiguration) {
        this.nfcReadingConfiguration = nfcReadingConfiguration;
    }

    public MRZOCR getMrzOCR() {
        return mrzOCR;
    }

    public void setMrzOCR(MRZOCR mrzOCR) {
        this.mrzOCR = mrzOCR;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the copy and the original share the exceptions
        // list, sub-sessions and filter set. The copy also carries the creation milliseconds, so
        // calling setCreationDate on it throws if the original had a creation time.
        return super.clone();
    }

    public Set<DGsEnum> getIcaoDgsFilter() {
        return icaoDgsFilter;
    }

    public void setIcaoDgsFilter(Set<DGsEnum> icaoDgsFilter) {
        this.icaoDgsFilter = icaoDgsFilter;
    }
}
