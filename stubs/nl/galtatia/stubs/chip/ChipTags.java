/*
 * Stand-in for the NFC discovery of a document chip: makes the android.nfc.Tag that Android would
 * hand to the reader (NFC-A with ISO-DEP) for an emulated chip, and remembers which chip answers
 * for it (the Robolectric IsoDep shadow of the tests passes transceive() on to that chip).
 */
package nl.galtatia.stubs.chip;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

/**
 * Tags for emulated chips.
 */
public final class ChipTags {

    private static final Map<Tag, EmulatedChip> CHIPS = Collections.synchronizedMap(new WeakHashMap<Tag, EmulatedChip>());

    private ChipTags() {
    }

    /**
     * Makes a tag (technologies NfcA and IsoDep) through which the given chip is reached.
     *
     * @param chip the chip in the field
     * @return the discovered tag
     */
    public static Tag createTag(EmulatedChip chip) {
        Bundle nfcA = new Bundle();
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[] { 0x08, 0x00 });
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0x20);
        Bundle isoDep = new Bundle();
        isoDep.putByteArray(IsoDep.EXTRA_HIST_BYTES, new byte[0]);
        byte[] id = { 0x08, 0x12, 0x34, 0x56 };
        Tag tag = Tag.createMockTag(id, new int[] { TagTechnology.NFC_A, TagTechnology.ISO_DEP },
                new Bundle[] { nfcA, isoDep }, 0L);
        CHIPS.put(tag, chip);
        return tag;
    }

    /**
     * @param tag a tag made by {@link #createTag(EmulatedChip)}
     * @return the chip behind the tag, or null for other tags
     */
    public static EmulatedChip getChip(Tag tag) {
        return tag == null ? null : CHIPS.get(tag);
    }
}
