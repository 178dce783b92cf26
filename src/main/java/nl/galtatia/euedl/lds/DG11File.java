/*
 * Holds a data group's additional personal details as a map from one-byte field tags to text, read
 * from and written back to a TLV structure. The stream constructor checks the outer tag, reads a
 * one-byte field count and a 0x7F70 wrapper, then collects every inner tag/value pair until the
 * stream ends. The static tag table only decides warnings and display names. writeContent rebuilds
 * the same nesting from the map, and isUtf8Tag picks the same character set on both paths, so a
 * value keeps its text through a round trip.
 */
package nl.galtatia.euedl.lds;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.tlv.TLVInputStream;
import net.sf.scuba.tlv.TLVOutputStream;

public class DG11File extends DataGroup {
	public static final int BURG_SERV_NR_CD_TAG = 0x80;
	public static final int GBA_NAT_ISO_CD = 0x81;
	public static final int GESL_AAND_CD = 0x82;
	public static final int RYB_NAA_ICAO_CD = 0x83;
	public static final int VOORN_L_ICAO_CD = 0x84;
	public static final int RYB_NAAM_GBA_CD = 0x85;
	public static final int VOORN_L_GBA_CD = 0x86;
	public static final int GEB_PL_GBA_CD = 0x87;
	public static final int LAND_NAAM_GEB_P = 0x88;

	/**
	 * Display names for the known field tags, shared by all instances and used by toString,
	 * getKnowTags and getTagName.
	 */
	private static final Map<Integer, String> tagNames;

	static {
		tagNames = new TreeMap<Integer, String>();
		tagNames.put(BURG_SERV_NR_CD_TAG, "BSN");
		tagNames.put(GBA_NAT_ISO_CD, "Nationality according to ISO 3166");
		tagNames.put(GESL_AAND_CD, "Gender");
		tagNames.put(RYB_NAA_ICAO_CD, "Surname of holder in ICAO notation");
		tagNames.put(VOORN_L_ICAO_CD, "First name(s) of holder in ICAO notation");
		tagNames.put(RYB_NAAM_GBA_CD, "Surname of holder in GBA notation");
		tagNames.put(VOORN_L_GBA_CD, "First Name of holder in GBA notation");
		tagNames.put(GEB_PL_GBA_CD, "Birth Place in GBA notation");
		tagNames.put(LAND_NAAM_GEB_P, "Birth Country in GBA notation");
	}

	/**
	 * Parsed values keyed by tag. Being a TreeMap, it is iterated, and so written, in ascending
	 * tag order, and a repeated tag keeps its last value.
	 */
	private Map<Integer, String> tagValues = new TreeMap<Integer, String>();
	private static final Logger logger = Logger.getLogger("nl.galtatia.euedl.lds");


	public DG11File(InputStream in) throws IOException {
		TLVInputStream tagInputStream;
		if (in instanceof TLVInputStream) {
			tagInputStream = (TLVInputStream) in;
		} else {
			tagInputStream = new TLVInputStream(in);
		}
		int tag = tagInputStream.readTag(); // 0x6d and 0x62 can both appear at the start of DG11
		// Either opening tag is accepted, but writeContent always emits 0x6D.
		if (tag != 0x6D && tag != 0x62) {
			throw new IllegalArgumentException("Wrong tag, expected EF_DG11_TAG or EF_DG11_TAG_ALT, found " + Integer.toHexString(tag));
		}
		tagInputStream.readLength();
		tag = tagInputStream.readTag();
		if (tag != 0x02) {
			throw new IllegalArgumentException("Wrong tag, expected INTEGER_TYPE_TAG, found " + Integer.toHexString(tag));
		}
		tagInputStream.readLength();
		byte[] totalFieldsCountValue = tagInputStream.readValue();
		// A count other than 1 is only logged, and parsing goes on.
		if (totalFieldsCountValue[0] != 0x01) {
			logger.warning("Wrong total fields count, expected 1, found " + totalFieldsCountValue[0]);
		}

		tag = tagInputStream.readTag();
		// A different wrapper tag is likewise only logged, and its contents are still read as
		// fields.
		if (tag != 0x7F70) {
			logger.warning("Was expecting ADDITIONAL_INFO_TAG, found " + tag);
		}
		tagInputStream.readLength();

		try {
			// The loop ends only when readTag hits end of stream, so the EOFException is the
			// normal exit.
			while (true) {
				tag = tagInputStream.readTag();
				tagInputStream.readLength();
				Charset charset = isUtf8Tag(tag) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
				String value = new String(tagInputStream.readValue(), charset);
				// Unknown tags are still stored, so writeContent writes them back.
				if (!tagNames.keySet().contains(tag)) {
					logger.log(Level.WARNING, "Unknown tag "
							+ Integer.toHexString(tag) + " in DG11");
				}
				tagValues.put(tag, value);
			}
		} catch (EOFException eofe) {
			logger.log(Level.FINE, "Expected end of file", eofe);
		}
		tagInputStream.close();
	}


	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("DG11File [");
		boolean first = true;
		for (Map.Entry<Integer, String> entry : tagValues.entrySet()) {
			if (first) {
				first = false;
			} else {
				result.append(", ");
			}
			int tag = entry.getKey();
			// For an unknown tag this is null, which StringBuilder appends as the text null.
			String tagName = tagNames.get(tag);
			String value = entry.getValue();
			result.append(tagName);
			result.append(": ");
			result.append(value);
		}
		result.append("]");
		return result.toString();

	}

	/**
	 * Returns the key view of the static table in ascending order, not a copy.
	 */
	public static Set<Integer> getKnowTags() {
		return tagNames.keySet();
	}

	public static String getTagName(int tag) {
		return tagNames.get(tag);
	}

	public Map<Integer, String> getTagsAndValues() {
		return new TreeMap<Integer, String>(tagValues);
	}

	public String getTagValue(int tag) {
		// A missing tag yields the text NOT FOUND instead of null.
		if (!tagValues.containsKey(tag)) {
			return "NOT FOUND";
		}
		return tagValues.get(tag);
	}


	@Override
	public void writeContent(OutputStream out) throws IOException {
		TLVOutputStream tlvOut;
		if (out instanceof TLVOutputStream) {
			tlvOut = (TLVOutputStream) out;
		} else {
			tlvOut = new TLVOutputStream(out);
		}
		// TLVOutputStream holds each opened tag until writeValueEnd closes it and supplies its
		// length, so the closing calls must match the 0x6D, 0x02 and 0x7F70 opened here.
		tlvOut.writeTag(0x6D);
		tlvOut.writeTag(0x02);
		// The field count is always written as 1, whatever was read.
		tlvOut.write(1);
		tlvOut.writeValueEnd();
		tlvOut.writeTag(0x7F70);
		for (Map.Entry<Integer, String> entry : tagValues.entrySet()) {
			tlvOut.writeTag(entry.getKey());
			// writeValue writes a whole value for the field tag, so the loop needs no
			// writeValueEnd.
			tlvOut.writeValue(entry.getValue().getBytes(isUtf8Tag(entry.getKey()) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1));
		}
		tlvOut.writeValueEnd();
		tlvOut.writeValueEnd();
	}

	@Override
	public int getTag() {
		return 0x6D;
	}

	/**
	 * GBA-notation fields use UTF-8. The number, nationality, gender and ICAO-notation fields, and
	 * any unknown tag, use ISO-8859-1.
	 */
	private static boolean isUtf8Tag(int tag) {
		switch (tag) {
			case BURG_SERV_NR_CD_TAG:
			case GBA_NAT_ISO_CD:
			case GESL_AAND_CD:
			case RYB_NAA_ICAO_CD:
			case VOORN_L_ICAO_CD:
				return false;

			case RYB_NAAM_GBA_CD:
			case VOORN_L_GBA_CD:
			case GEB_PL_GBA_CD:
			case LAND_NAAM_GEB_P:
				return true;

			default:
				return false;
		}
	}
}
