/*
 * Checks how SemanticLogger copies reader events and session parts into its LogMessage, and mostly
 * also into the current ReadIDSession. Each test calls the logger's fluent log methods, then
 * checks the message through getters or through its Gson JSON tree. A fresh logger and session are
 * built for every test, because JUnit makes a new instance per test method. The level reset runs
 * first because the logger's output, such as the exception items, depends on it.
 */
package nl.galtatia.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.data.Gender;

import nl.galtatia.logging.data.LogMessage;
import nl.galtatia.logging.data.NFCPerformanceMetric;
import nl.galtatia.logging.data.NFCPerformanceMetrics;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.ChipType;
import nl.galtatia.mrtd.model.NFC;
import nl.galtatia.mrtd.model.ReadIDSession;

import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.MRZInfo;
import org.junit.Before;
import org.junit.Test;

/**
 * Projection of reader events and session parts into the log message.
 */
public class SemanticLoggerTest {
    /**
     * The logger writes status counts and phase metrics into this session as well as into its own
     * LogMessage, so the tests can compare both.
     */
    private final ReadIDSession session = new ReadIDSession();
    private final SemanticLogger logger = new SemanticLogger(new LogMessage(), session);

    /** A chip read earlier in the same JVM sets the process-wide "nl.galtatia" level (MRTDManager). */
    @Before
    public void resetLogLevel() {
        Logger.getLogger("nl.galtatia").setLevel(Level.INFO);
    }

    @Test
    public void statusWordsAreRunLengthCountedInTheLogAndInEachSession() {
        // Consecutive equal status words merge into one entry: 3 + 2 gives 9000:5. 0x61 opens a
        // new entry and is printed as four hex digits, "0061". The last 9000 is not adjacent to
        // the first, so it starts its own entry with count 1.
        logger.logNFCCommunicationStatusCode(NFCReaderPhase.ACCESS_CONTROL, 0x9000, 3)
                .logNFCCommunicationStatusCode(NFCReaderPhase.ACCESS_CONTROL, 0x9000, 2)
                .logNFCCommunicationStatusCode(NFCReaderPhase.ACCESS_CONTROL, 0x61, 1)
                .logNFCCommunicationStatusCode(NFCReaderPhase.ACCESS_CONTROL, 0x9000, 1);
        ReadIDSession nextSession = new ReadIDSession();
        // After the switch, new counts go to nextSession only, while the log message keeps
        // merging. The trailing 9000:1 and the next 9000:2 become 9000:3 in the log, but
        // nextSession starts at 9000:2.
        logger.setReadIDSession(nextSession);
        // 0x10000 does not fit in a status word, so it is not counted. Instead it is recorded as
        // one SEVERE IllegalArgumentException item.
        logger.logNFCCommunicationStatusCode(NFCReaderPhase.ACCESS_CONTROL, 0x9000, 2)
                .logNFCCommunicationStatusCode(NFCReaderPhase.ACCESS_CONTROL, 0x10000, 1);

        List<String> logged = new ArrayList<>();
        for (nl.galtatia.logging.data.NFCCommunicationStatusCodeCount count
                : logger.getLogMessage().getNFC().getNfcCommunicationStatusCodeCounts().getAccessControl()) {
            logged.add(count.getStatusCode() + ":" + count.getCount());
        }
        assertEquals(Arrays.asList("9000:5", "0061:1", "9000:3"), logged);
        assertEquals(Arrays.asList("9000:5", "0061:1", "9000:1"), sessionCounts(session));
        assertEquals(Arrays.asList("9000:2"), sessionCounts(nextSession));
        assertEquals(1, logger.getLogMessage().getExceptionLogItems().size());
        assertTrue(json().toString().contains("\"category\":\"java.lang.IllegalArgumentException\",\"level\":\"SEVERE\""));
    }

    @Test
    public void phaseMetricsAreStoredPerPhaseAndNegativeValuesRejected() {
        // The VERIFICATION call is stored in full. Its sixth argument is the maximum response APDU
        // size (65536). The DOCUMENT call carries -1 and is rejected. Only a message naming the
        // phase and the value is logged, and the phase stays null in both the log and the session.
        logger.log(NFCReaderPhase.VERIFICATION, 5, 100, 80, 300, 261, 65536, "READING")
                .log(NFCReaderPhase.DOCUMENT, 1, -1, 0, 0, 0, 0, "READING");

        // equals compares the whole metrics object, so this also proves that no other phase was
        // set in the log.
        NFCPerformanceMetrics expected = new NFCPerformanceMetrics();
        expected.setVerification(NFCPerformanceMetric.of(5, 100, 80, 300, 261, 65536, "READING"));
        assertEquals(expected, logger.getLogMessage().getNFC().getNfcPerformanceMetrics());
        assertEquals(65536, session.getNFC().getNfcPerformanceMetrics().getVerification().getMaxResponseAPDUSize());
        assertNull(session.getNFC().getNfcPerformanceMetrics().getDocument());
        assertTrue(json().toString().contains("\"message\":\"Phase DOCUMENT. Received: -1 \""));
    }

    @Test
    public void sessionPartsAreProjectedIntoTheLog() {
        NFC nfc = new NFC();
        nfc.setFindTime(120L);
        // Timestamps are added out of order on purpose; the expected JSON shows they are written
        // sorted, [10,30].
        nfc.getTagFoundTimestamps().addAll(Arrays.asList(30L, 10L));
        nfc.setTagTechnology(Arrays.asList("android.nfc.tech.NfcA", "android.nfc.tech.IsoDep"));
        AccessControlStatus accessControlStatus = new AccessControlStatus();
        // The expected JSON keeps only the verdict, the algorithm OID and the domain parameter ID
        // 13. The reason code and the PACEInfo version 2 are left out of the log.
        accessControlStatus.setPACE(AccessControlStatus.Verdict.PRESENT_SUCCEEDED, AccessControlStatus.ReasonCode.SUCCEEDED,
                null, new PACEInfo(PACEInfo.ID_PACE_ECDH_GM_AES_CBC_CMAC_128, 2, 13), null);
        accessControlStatus.setCredentialTypesUsed(Arrays.asList(AccessControlStatus.AccessCredentialType.CAN));

        logger.log(nfc)
                .log(new ChipType[]{ChipType.NfcA, ChipType.IsoDep, ChipType.MifareUltralight})
                .log(accessControlStatus);

        // Tag technologies and chip types are written sorted. Chip types are written as upper-case
        // names, for example NfcA as NFC_A.
        JsonObject json = json();
        assertEquals("{\"findTime\":120,\"tagFoundTimestamps\":[10,30],"
                        + "\"tagTechnology\":[\"android.nfc.tech.IsoDep\",\"android.nfc.tech.NfcA\"],"
                        + "\"extendedLengthFallbackTriggered\":false}",
                json.get("NFC").toString());
        assertEquals("[\"ISO_DEP\",\"MIFARE_ULTRA_LIGHT\",\"NFC_A\"]", json.getAsJsonObject("chip").get("chipTypes").toString());
        assertEquals("{\"PACEVerdict\":\"PRESENT_SUCCEEDED\",\"usedPACEAlgorithmOID\":\"" + PACEInfo.ID_PACE_ECDH_GM_AES_CBC_CMAC_128
                        + "\",\"usedPACEDomainParametersID\":13,\"credentialTypesUsed\":[\"CAN\"]}",
                json.getAsJsonObject("chip").get("accessControlStatus").toString());
    }

    /**
     * Data groups are logged as summaries: the chip's MRZ is compared with the scanned one, but
     * no name or number of the holder ends up in the log.
     */
    @Test
    public void dataGroupsAreSummarisedWithoutPersonalValues() {
        MRZInfo mrzInfo = MRZInfo.createTD3MRZInfo("P<", "UTO", "ERIKSSON", "ANNA MARIA", "L898902C3", "UTO",
                "740812", Gender.FEMALE, "120415", "ZE184226B");
        // Adding a space after each line break still gives mrzEqualsOCR true, so the MRZ
        // comparison tolerates this extra whitespace.
        String scannedMRZ = mrzInfo.toString().replace("\n", "\n ");
        // The SAI on the chip ends in 5 and the scanned value ends in 4, which gives saiEqualsMRZ
        // false.
        logger.log(new DG1File(mrzInfo), scannedMRZ)
                .log(new nl.galtatia.euedl.lds.DG12File((byte) 0, "D1UTO1235", (byte) 0x41), "D1UTO1234");

        JsonObject document = json().getAsJsonObject("document");
        JsonObject dg1 = document.getAsJsonObject("dg1");
        assertTrue(dg1.get("mrzEqualsOCR").getAsBoolean());
        assertEquals("TD3", dg1.get("documentType").getAsString());
        // 8 is the length of the primary identifier "ERIKSSON"; only the count is logged, never
        // the name.
        assertEquals(8, dg1.get("primaryIdentifierCount").getAsInt());
        assertTrue(dg1.get("issuingStateOrOrganizationEqualsNationality").getAsBoolean());
        assertEquals("{\"method\":\"MRZ OCR\",\"saiEqualsMRZ\":false,\"saiType\":\"Direct\"}", document.get("edldg12").toString());
        // Checks that none of these holder values appear anywhere in the serialised document
        // section.
        for (String personal : new String[]{"ERIKSSON", "ANNA", "L898902C", "740812", "ZE184226"}) {
            assertFalse(personal, document.toString().contains(personal));
        }
    }

    /**
     * Serialises the log message the same way the tests read it, as a Gson tree.
     */
    private JsonObject json() {
        return new Gson().toJsonTree(logger.getLogMessage()).getAsJsonObject();
    }

    /**
     * Reads the session-side counts, which use the model's own count type rather than the logging
     * data type.
     */
    private static List<String> sessionCounts(ReadIDSession readIDSession) {
        List<String> counts = new ArrayList<>();
        for (nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount count
                : readIDSession.getNFC().getNfcCommunicationStatusCodeCounts().getAccessControl()) {
            counts.add(count.getStatusCode() + ":" + count.getCount());
        }
        return counts;
    }
}
