package nl.galtatia.stubs.chip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;

import android.nfc.tech.IsoDep;

import net.sf.scuba.data.Gender;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;
import org.jmrtd.Util;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * jmrtd's own PassportService reads the stand-in passport chip through Android's IsoDep.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowChipIsoDep.class)
public class StandInChipTest {

    @Test
    public void passportServiceReadsChipWithBACAndActiveAuthentication() throws Exception {
        PassportChip chip = new PassportChip("XA1234567", "850315", "301231", "DE BRUIJN", "ANNA MARIA", "NLD",
                Gender.FEMALE, PassportChip.sampleFaceImage(120, 160), true, TestPKI.getDefault());
        PassportService service = open(chip);
        assertThrows(CardServiceException.class, () -> service.getInputStream(PassportService.EF_CARD_ACCESS, 223));
        service.sendSelectApplet(false);
        service.doBAC(new BACKey("XA1234567", "850315", "301231"));

        byte[] dg1 = service.getInputStream(PassportService.EF_DG1, 223).readAllBytes();
        assertEquals(chip.getMRZInfo(), new DG1File(new ByteArrayInputStream(dg1)).getMRZInfo());
        SODFile sod = new SODFile(service.getInputStream(PassportService.EF_SOD, 223));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(dg1), sod.getDataGroupHashes().get(1));
        sod.getDocSigningCertificate().verify(TestPKI.getDefault().getCSCACertificate().getPublicKey());

        // Active Authentication: ISO 9796-2 signature over a recovered M1 and the challenge
        DG15File dg15 = new DG15File(service.getInputStream(PassportService.EF_DG15, 223));
        byte[] challenge = { 1, 2, 3, 4, 5, 6, 7, 8 };
        byte[] response = service.doAA(dg15.getPublicKey(), "SHA-1", "SHA1WithRSA/ISO9796-2", challenge).getResponse();
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.DECRYPT_MODE, dg15.getPublicKey());
        byte[] f = rsa.doFinal(response);
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(Util.recoverMessage(20, f));
        assertArrayEquals(sha1.digest(challenge), Arrays.copyOfRange(f, f.length - 21, f.length - 1));

        // A new session with a wrong key is refused
        PassportService other = open(chip);
        other.sendSelectApplet(false);
        assertThrows(CardServiceException.class, () -> other.doBAC(new BACKey("XA1234568", "850315", "301231")));
    }

    private static PassportService open(EmulatedChip chip) throws CardServiceException {
        CardService cardService = CardService.getInstance(IsoDep.get(ChipTags.createTag(chip)));
        PassportService service = new PassportService(cardService, 256, 223, false, true);
        service.open();
        return service;
    }
}
