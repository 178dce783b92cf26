/*
 * Holds one vehicle category entry of DG1 as six optional strings. The stream constructor reads
 * one 0x87 TLV and splits its text on ';', storing absent or empty fields as null. toString joins
 * the fields back, using empty strings for null, and writeContent writes that text as a new 0x87
 * TLV. An entry that is read and then written therefore keeps its six-field text.
 */
package nl.galtatia.euedl.lds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import net.sf.scuba.tlv.TLVInputStream;
import net.sf.scuba.tlv.TLVOutputStream;

/**
 * One vehicle category of DG1 (tag 0x87): category, date of issue, date of expiry (ddMMyyyy),
 * restriction code, sign and value, separated by ';'.
 */
public class CategoryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int CATEGORY_TAG = 0x87;

    private final String category;
    private final String dateOfIssue;
    private final String dateOfExpiry;
    private final String code;
    private final String sign;
    private final String value;

    /**
     * Reads the next category entry from the stream.
     */
    public CategoryInfo(InputStream in) throws IOException {
        // Reusing a caller's TLVInputStream lets consecutive constructor calls read consecutive
        // 0x87 entries from one stream.
        TLVInputStream tlvIn = in instanceof TLVInputStream ? (TLVInputStream) in : new TLVInputStream(in);
        int tag = tlvIn.readTag();
        if (tag != CATEGORY_TAG) {
            throw new IllegalArgumentException("Wrong tag, expected " + Integer.toHexString(CATEGORY_TAG) + ", found " + Integer.toHexString(tag));
        }
        tlvIn.readLength();
        // For example, "B;01012020;01012030;;;" splits into six strings, and field turns the last
        // three, which are empty, into null.
        String[] fields = new String(tlvIn.readValue(), StandardCharsets.ISO_8859_1).split(";", -1);
        category = field(fields, 0);
        dateOfIssue = field(fields, 1);
        dateOfExpiry = field(fields, 2);
        code = field(fields, 3);
        sign = field(fields, 4);
        value = field(fields, 5);
    }

    public CategoryInfo(String category, String dateOfIssue, String dateOfExpiry, String code, String sign, String value) {
        this.category = category;
        this.dateOfIssue = dateOfIssue;
        this.dateOfExpiry = dateOfExpiry;
        this.code = code;
        this.sign = sign;
        this.value = value;
    }

    public String getCategory() {
        return category;
    }

    public String getDateOfIssue() {
        return dateOfIssue;
    }

    public String getDateOfExpiry() {
        return dateOfExpiry;
    }

    public String getCode() {
        return code;
    }

    public String getSign() {
        return sign;
    }

    public String getValue() {
        return value;
    }

    public void writeContent(OutputStream out) throws IOException {
        // toString supplies the value, so the entry above is written back as
        // "B;01012020;01012030;;;" with all five separators kept.
        TLVOutputStream tlvOut = out instanceof TLVOutputStream ? (TLVOutputStream) out : new TLVOutputStream(out);
        tlvOut.writeTag(CATEGORY_TAG);
        tlvOut.writeValue(toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The entry as stored: the fields joined by ';'. */
    @Override
    public String toString() {
        return nullToEmpty(category) + ";" + nullToEmpty(dateOfIssue) + ";" + nullToEmpty(dateOfExpiry) + ";"
                + nullToEmpty(code) + ";" + nullToEmpty(sign) + ";" + nullToEmpty(value);
    }

    /**
     * Returns null both for an index past the end of the split, as when the text has fewer than
     * six fields, and for an empty field, so the getters never return an empty string. Fields
     * beyond the sixth are ignored.
     */
    private static String field(String[] fields, int index) {
        return index < fields.length && !fields[index].isEmpty() ? fields[index] : null;
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
