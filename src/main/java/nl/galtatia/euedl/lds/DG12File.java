/*
 * Holds a type byte, a text and a method code, built directly or parsed from a 0x71 TLV structure.
 * Its 0x82 value carries the type byte followed by the text, and its 0x81 value carries the method
 * byte. writeContent writes the same layout back. The describe helpers turn the stored bytes into
 * the readable forms used by toString, getSAIString and getMethod.
 */
package nl.galtatia.euedl.lds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.sf.scuba.tlv.TLVInputStream;
import net.sf.scuba.tlv.TLVOutputStream;

public class DG12File extends DataGroup {
	private byte saiType;
	private String saiString;
	private byte methodCode;

	public DG12File(byte type, String typeString, byte method) {
		super();
		// Only type bytes 0 and 1 pass, and both constructors apply this check.
		if (type != 0 && type != 1) {
			throw new IllegalArgumentException("Wrong SAI type, expected 1 or 2, found " + Integer.toHexString(type&0xFF));
		}
		this.saiType = type;
		this.saiString = typeString;
		this.methodCode = method;
	}

	public DG12File(InputStream in) throws IOException {
		super();
		TLVInputStream tagInputStream;
		if (in instanceof TLVInputStream) {
			tagInputStream = (TLVInputStream) in;
		} else {
			tagInputStream = new TLVInputStream(in);
		}
		int tag = tagInputStream.readTag();
		if (tag != 0x71) {
			throw new IllegalArgumentException("Wrong tag, expected EF_DG12_TAG, found " + Integer.toHexString(tag));
		}
		tagInputStream.readLength();
		tag = tagInputStream.readTag();
		if (tag != 0x82) {
			throw new IllegalArgumentException("Wrong tag, expected TAG_TYPESTRING, found " + Integer.toHexString(tag));
		}
		tagInputStream.readLength();
		byte[] value = tagInputStream.readValue();
		// The first byte of the value is the type, and the bytes from index 1 on are the text in
		// ISO-8859-1.
		saiType = value[0];
		if (saiType != 0 && saiType != 1) {
			throw new IllegalArgumentException("Wrong SAI type, expected 1 or 2, found " + Integer.toHexString(saiType&0xFF));
		}
		saiString = new String(value, 1, value.length-1, StandardCharsets.ISO_8859_1);
		tag = tagInputStream.readTag();
		if (tag != 0x81) {
			throw new IllegalArgumentException("Wrong tag, expected TAG_METHOD, found " + Integer.toHexString(tag));
		}
		tagInputStream.readLength();
		value = tagInputStream.readValue();
		// Only the first byte of the method value is kept.
		methodCode = value[0];
		tagInputStream.close();
	}

	@Override
	public String toString() {
		return "DG12File [" + "Type: " + describeType() + ", String: " + describeString() + ", Method: " + describeMethod() + "]";
	}
	
	public String getSAIString() {
		return describeType() + ": " + describeString();
	}

	public String getMethod() {
		return describeMethod();		
	}


	@Override
	public void writeContent(OutputStream out) throws IOException {
		TLVOutputStream tlvOut;
		if (out instanceof TLVOutputStream) {
			tlvOut = (TLVOutputStream) out;
		} else {
			tlvOut = new TLVOutputStream(out);
		}
		tlvOut.writeTag(0x71);
		tlvOut.writeTag(0x82);
		// The type byte and the text share one 0x82 value, reversing the split made when parsing.
		tlvOut.write(saiType);
		tlvOut.write(saiString.getBytes(StandardCharsets.ISO_8859_1));
		tlvOut.writeValueEnd();
		tlvOut.writeTag(0x81);
		tlvOut.write(methodCode);
		tlvOut.writeValueEnd();
		tlvOut.writeValueEnd();
	}

	@Override
	public int getTag() {
		return 0x71;
	}

	private String describeType() {
		switch (saiType) {
		case 0: { return "Direct"; }
		case 1: { return "Reference"; }
		default: { return "Unknown"; }
		}
	}

	private String describeString() {
		// Type 0 shows the text as is. Otherwise the character at index 0 is shown as the data
		// group and the one at index 2 as the sequence, so such a text needs at least three
		// characters.
		if (saiType == 0) {
			return saiString;
		} else {
			return String.format("DG %s, SEQ %s",
				saiString.substring(0, 1),
				saiString.substring(2, 3));
		}
	}

	private String describeMethod() {
		// The high nibble gives the source and the low nibble the method. Masking with 0xF drops
		// the sign extension of a negative byte. Example: 0x41 gives source 4 and method 1, shown
		// as "MRZ OCR"; 0xF1 gives source 15, shown as "? OCR".
		int source = (methodCode >> 4) & 0xF;
		int method = methodCode & 0xF;

		String methodAsString;
		switch (method) {
		case 0: { methodAsString = "Manual"; break; }
		case 1: { methodAsString = "OCR"; break; }
		case 2: { methodAsString = "Barcode"; break; }
		default: { methodAsString = "?"; }
		}

		String sourceAsString;
		switch (source) {
			case 0: { sourceAsString = "Existing Field"; break; }
			case 1: { sourceAsString = "Dedicated Field"; break; }
			case 2: { sourceAsString = "Barcode"; break; }
			case 4: { sourceAsString = "MRZ"; break; }
			default: { sourceAsString = "?"; }
		}

		return sourceAsString + " " + methodAsString;
	}
}
