package nl.galtatia.stubs.chip;

import java.io.IOException;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * Robolectric shadow of {@link IsoDep} that passes {@link IsoDep#transceive(byte[])} on to the
 * emulated chip behind a tag made by {@link ChipTags#createTag(EmulatedChip)}; connecting starts
 * a fresh chip session. Each exchange takes {@link #EXCHANGE_MS} of real time, as over the air, so a
 * whole read takes about a second, not the instant an emulated chip would. Use with
 * {@code @Config(shadows = ShadowChipIsoDep.class)}.
 */
@Implements(IsoDep.class)
public class ShadowChipIsoDep extends ShadowIsoDep {

    private static final long EXCHANGE_MS = 10;

    private EmulatedChip chip;

    @Override
    @Implementation
    protected void __constructor__(Tag tag) {
        chip = ChipTags.getChip(tag);
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        super.connect();
        if (chip != null) {
            chip.reset();
        }
    }

    @Override
    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (chip == null) {
            return super.transceive(data);
        }
        if (!isConnected()) {
            throw new TagLostException("Tag was lost.");
        }
        try {
            Thread.sleep(EXCHANGE_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return chip.transceive(data);
    }
}
