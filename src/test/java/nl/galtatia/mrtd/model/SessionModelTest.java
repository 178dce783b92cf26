/*
 * Exercises the session model: ReadIDSession with its OCRSession and NFCSession, identity
 * consolidation from MRZ and chip content, and the EDL content builder. passOn sends an object
 * through Java serialization and back, and the first test uses it to check that a fully filled
 * session survives being handed on. Other tests pin the MRZ length rules of OCRSession.withMRZ and
 * the mapping of data group numbers to file ids in NFCSession. They also check that chip data
 * takes precedence over MRZ data whatever order the contributors run in, and that Dimension keeps
 * width and height apart when sorted.
 */
package nl.galtatia.mrtd.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** The session model: what a read produced (MRZ, chip files, identity) and how it is handed on. */
public class SessionModelTest {

    /** ICAO 9303 specimen MRZs, lines joined by a newline. */
    static final String TD3 = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\nL898902C36UTO7408122F1204159ZE184226B<<<<<10";
    /**
     * TD1 is three lines of 30 characters and TD2 two lines of 36, against TD3's two lines of 44.
     */
    static final String TD1 = "I<UTOD231458907<<<<<<<<<<<<<<<\n7408122F1204159UTO<<<<<<<<<<<6\nERIKSSON<<ANNA<MARIA<<<<<<<<<<";
    static final String TD2 = "I<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<\nD231458907UTO7408122F1204159<<<<<<<6";

    /**
     * Serializes the object into a byte array and reads a new object back from it; any field that
     * cannot be serialized makes writeObject throw NotSerializableException and fails the test.
     */
    @SuppressWarnings("unchecked")
    static <T> T passOn(T object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        }
    }

    @Test
    public void readSessionWithMRZAndChipDataIsHandedOn() throws Exception {
        // Fills the session the way a read would: OCR with the MRZ image first, then the NFC
        // callbacks, with the document started before any file is added.
        ReadIDSession session = new ReadIDSession();
        byte[] png = {1, 2, 3};
        session.setOCRSession(OCRSession.withMRZ(OCRSession.MRZType.TD3, TD3,
                new Image(3, 1, Image.ImageDataType.TYPE_PNG, png)));
        NFCSession nfc = session.getNFCSession();
        // onDocumentStart must come first, because nfcSessionMapsDataGroupsPerDocumentType shows
        // that onDGFinished throws IllegalStateException before a document type is set.
        nfc.onDocumentStart(DocumentType.ICAO_MRTD);
        // One call adds two files, EF_SOD and EF_COM, as the key set checked below shows.
        nfc.onSODFinished(new byte[]{0x77}, new byte[]{0x60});
        // For an ICAO document DG1 and DG2 are stored under file ids 0x0101 and 0x0102.
        nfc.onDGFinished(1, new byte[]{0x61});
        nfc.onDGFinished(2, new byte[]{0x75});
        nfc.setVerificationStatus(new VerificationStatus());
        ConsolidatedIdentityData identity = new ConsolidatedIdentityData();
        // The MRZ contributor fills the identity from the TD3 text of the OCR session.
        ConsolidatedMRZContributor.contributeTo(identity, session.getOCRSession());
        session.setConsolidatedIdentityData(identity);

        ReadIDSession received = passOn(session);

        assertEquals(TD3, received.getOCRSession().getMRZ());
        assertEquals("image/png", received.getOCRSession().getMRZImage().getMimeType());
        // The PNG bytes come back unchanged through getImageData, and the mime type follows from
        // TYPE_PNG.
        assertArrayEquals(png, received.getOCRSession().getMRZImage().getImageData().readAllBytes());
        Map<Short, byte[]> files = new HashMap<>();
        for (NFCFile file : received.getNFCSession().getData()) {
            files.put(file.getFid(), file.getContent());
        }
        // Exactly four files survive: two data groups plus the security object and COM files,
        // compared as sorted sets so the order of getData does not matter.
        assertEquals(new TreeSet<>(Arrays.asList((short) 0x0101, (short) 0x0102, NFCSession.EF_SOD, NFCSession.EF_COM)),
                new TreeSet<>(files.keySet()));
        assertArrayEquals(new byte[]{0x75}, files.get((short) 0x0102));
        // The connector writes the verdicts with name(): they are never null.
        assertEquals(VerificationStatus.Verdict.UNKNOWN, received.getNFCSession().getVerificationStatus().getAA());
        ConsolidatedIdentityData receivedIdentity = received.getConsolidatedIdentityData();
        // These are the TD3 fields as the MRZ carries them: '<' fillers between given names become
        // spaces, the date of birth stays yyMMdd, F maps to FEMALE, and the personal number comes
        // from the optional data.
        assertEquals("L898902C3", receivedIdentity.getDocumentNumber().getValue());
        assertEquals("ERIKSSON", receivedIdentity.getPrimaryIdentifier().getValue());
        assertEquals("ANNA MARIA", receivedIdentity.getSecondaryIdentifier().getValue());
        assertEquals("740812", receivedIdentity.getDateOfBirth().getValue());
        assertEquals(ICAODocumentContent.Gender.FEMALE, receivedIdentity.getGender().getValue());
        assertEquals("ZE184226B", receivedIdentity.getPersonalNumber().getValue());
        // Each value records its source, here MRZ, since no chip content was contributed.
        assertEquals(ConsolidatedValue.SourceType.MRZ, receivedIdentity.getDocumentNumber().getSource().getType());
    }

    @Test
    public void withMRZChecksTheLengthOfEachType() {
        // Each fixed type accepts only its own shape: EDL takes a single 30-character line, and
        // CUSTOM takes any text.
        assertEquals(TD1, OCRSession.withMRZ(OCRSession.MRZType.TD1, TD1, null).getMRZ());
        assertEquals(TD2, OCRSession.withMRZ(OCRSession.MRZType.TD2, TD2, null).getMRZ());
        assertEquals(30, OCRSession.withMRZ(OCRSession.MRZType.EDL, "D1NLD12345678901234567890<<<<6", null).getMRZ().length());
        assertEquals("any", OCRSession.withMRZ(OCRSession.MRZType.CUSTOM, "any", null).getMRZ());
        // A TD3 MRZ is refused as TD1 or TD2, and one character short is refused as TD3.
        assertThrows(IllegalArgumentException.class, () -> OCRSession.withMRZ(OCRSession.MRZType.TD1, TD3, null));
        assertThrows(IllegalArgumentException.class, () -> OCRSession.withMRZ(OCRSession.MRZType.TD2, TD3, null));
        assertThrows(IllegalArgumentException.class, () -> OCRSession.withMRZ(OCRSession.MRZType.TD3, TD3.substring(1), null));
        assertThrows(IllegalArgumentException.class, () -> OCRSession.withMRZ(OCRSession.MRZType.EDL, TD1, null));
    }

    @Test
    public void nfcSessionMapsDataGroupsPerDocumentType() {
        // A fresh NFCSession has no document type yet, so adding a data group throws
        // IllegalStateException.
        NFCSession nfc = new NFCSession();
        assertThrows(IllegalStateException.class, () -> nfc.onDGFinished(1, new byte[0]));
        nfc.onDocumentStart(DocumentType.EU_EDL);
        nfc.onSODFinished(new byte[]{1}, new byte[]{2});
        // For EU_EDL the file id is the plain number (DG11 becomes 11), and the security object
        // and COM files get ids 29 and 30, unlike the ICAO mapping where DG1 becomes 0x0101.
        nfc.onDGFinished(11, new byte[]{3});
        assertEquals(new TreeSet<>(Arrays.asList((short) 11, (short) 29, (short) 30)), fids(nfc));
        // DG15 has no EU_EDL file id, and the session refuses it with NumberFormatException.
        assertThrows(NumberFormatException.class, () -> nfc.onDGFinished(15, new byte[0]));

        // A failed group is dropped; a read error keeps or discards the rest; a new document starts empty.
        nfc.onDGFailed(11);
        assertEquals(new TreeSet<>(Arrays.asList((short) 29, (short) 30)), fids(nfc));
        // onReadError(false) keeps the two remaining files, while onReadError(true) clears them
        // all.
        nfc.onReadError(false);
        assertEquals(2, nfc.getData().size());
        nfc.onReadError(true);
        assertTrue(nfc.getData().isEmpty());
        // DG14 is accepted under EU_EDL, but the next onDocumentStart begins a new document and
        // drops it again.
        nfc.onDGFinished(14, new byte[]{4});
        nfc.onDocumentStart(DocumentType.ICAO_MRTD);
        assertTrue(nfc.getData().isEmpty());
        // For ICAO the id is 0x0100 plus the group number, so DG16 gives 0x0100 + 16 = 0x0110, and
        // DG17 is out of range.
        assertEquals((short) 0x0110, nfc.dgToFid(16));
        assertThrows(NumberFormatException.class, () -> nfc.dgToFid(17));
    }

    /**
     * Collects the file ids into a TreeSet so that comparisons ignore the order of getData.
     */
    private static Set<Short> fids(NFCSession nfc) {
        Set<Short> fids = new TreeSet<>();
        for (NFCFile file : nfc.getData()) {
            fids.add(file.getFid());
        }
        return fids;
    }

    @Test
    public void chipDataOutweighMRZWhateverTheOrder() {
        ICAODocumentContentBuilder builder = new ICAODocumentContentBuilder();
        builder.withDocumentNumber("L898902C3").withPrimaryIdentifier("ERIKSSON-CHIP");
        builder.withPlaceOfBirth(Arrays.asList("ZENITH", "UTOPIA")).withGender(ICAODocumentContent.Gender.MALE);
        ReadIDSession session = new ReadIDSession();
        session.setDocumentContent(builder.build());
        OCRSession ocr = OCRSession.withMRZ(OCRSession.MRZType.TD3, TD3, null);

        ConsolidatedIdentityData mrzFirst = new ConsolidatedIdentityData();
        ConsolidatedMRZContributor.contributeTo(mrzFirst, ocr);
        ConsolidatedDocumentContentContributor.contributeTo(mrzFirst, session);
        ConsolidatedIdentityData chipFirst = new ConsolidatedIdentityData();
        ConsolidatedDocumentContentContributor.contributeTo(chipFirst, session);
        ConsolidatedMRZContributor.contributeTo(chipFirst, ocr);

        for (ConsolidatedIdentityData identity : Arrays.asList(mrzFirst, chipFirst)) {
            assertEquals("ERIKSSON-CHIP", identity.getPrimaryIdentifier().getValue());
            assertEquals(ICAODocumentContent.Gender.MALE, identity.getGender().getValue());
            // The place of birth list is joined with ", ".
            assertEquals("ZENITH, UTOPIA", identity.getPlaceOfBirth().getValue());
            // Fields the chip content lacks keep the MRZ value.
            assertEquals("ANNA MARIA", identity.getSecondaryIdentifier().getValue());
            // The document number is the same in both sources, yet its source is NFC, so an equal
            // value is credited to the chip.
            assertEquals(ConsolidatedValue.SourceType.NFC, identity.getDocumentNumber().getSource().getType());
        }
    }

    @Test
    public void mrzContributesOnlyWhatItCarries() {
        ConsolidatedIdentityData td1 = new ConsolidatedIdentityData();
        String td1WithOptionalData = TD1.replace("907<<<<<", "907ABC<<");
        ConsolidatedMRZContributor.contributeTo(td1, OCRSession.withMRZ(OCRSession.MRZType.TD1, td1WithOptionalData, null));
        assertEquals("D23145890", td1.getDocumentNumber().getValue());
        // Only TD3 has a personal number field; TD1 optional data stay out.
        assertNull(td1.getPersonalNumber());

        ConsolidatedIdentityData edl = new ConsolidatedIdentityData();
        // From the EDL line only the document code "D" is taken, and the document number stays
        // null.
        ConsolidatedMRZContributor.contributeTo(edl, OCRSession.withMRZ(OCRSession.MRZType.EDL, "D1NLD12345678901234567890<<<<6", null));
        assertEquals("D", edl.getDocumentCode().getValue());
        assertNull(edl.getDocumentNumber());
    }

    @Test
    public void builderHandsOutCopiesAndSkipsMissingImages() {
        EDLDocumentContentBuilder builder = new EDLDocumentContentBuilder();
        builder.withCategory(new CategoryInfo("B", "010120", null, null, "010130", null, null));
        // A null face image is skipped, so the list stays empty rather than holding null.
        builder.withFaceImage(null);
        EDLDocumentContent first = builder.build();
        builder.withCategory(new CategoryInfo("A", "010120", null, null, "010130", null, null));
        builder.withDocumentNumber("5");
        EDLDocumentContent second = builder.build();

        assertEquals(1, first.getCategories().size());
        assertNull(first.getDocumentNumber());
        assertEquals(2, second.getCategories().size());
        assertTrue(second.getFaceImages().isEmpty());
        // Each build hands out its own face image list, not one shared with earlier content.
        assertNotSame(first.getFaceImages(), second.getFaceImages());
    }

    @Test
    public void sizesDifferingInOrientationStayApartInSortedSets() {
        Set<Dimension> sizes = new TreeSet<>();
        sizes.add(size(720, 1280));
        sizes.add(size(1280, 720));
        sizes.add(size(720, 1280));
        assertEquals(2, sizes.size());
    }

    private static Dimension size(int width, int height) {
        Dimension d = new Dimension();
        d.setWidth(width);
        d.setHeight(height);
        return d;
    }
}
