/*
 * Holds a chip identifier, the basic document details and a list of category entries, parsed from
 * or written to a 0x61 TLV structure. Parsing follows a fixed order: the 0x5F01 chip identifier,
 * the 0x5F02 document details, then 0x7F61 holding a one-byte 0x02 count and that many category
 * entries. Any other tag at one of these points raises IllegalArgumentException. writeContent
 * emits the same order, using DocumentInfo.getEncoded and CategoryInfo.writeContent for the nested
 * parts.
 */
package nl.galtatia.euedl.lds;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.sf.scuba.tlv.TLVInputStream;
import net.sf.scuba.tlv.TLVOutputStream;

public class DG1File extends DataGroup {

	private DocumentInfo documentInfo = null;
	private String chipIdentifier;
	private List<CategoryInfo> categories;

	public DG1File(InputStream in) throws IOException {
		// Parse BasicDocumentInfo from standard file (TAG= 0x61)
		TLVInputStream tagInputStream;
		if (in instanceof TLVInputStream) {
			tagInputStream = (TLVInputStream) in;
		} else {
			tagInputStream = new TLVInputStream(in);
		}
		
		int tag = tagInputStream.readTag(); //0x61
		if (tag != 0x61) {
			throw new IllegalArgumentException("Wrong tag, expected "
					+ Integer.toHexString(0x61) + ", found "
					+ Integer.toHexString(tag));
		}
		tagInputStream.readLength();
		//Parse chipidentifier(TAG = 0X5F01) 
		tag =  tagInputStream.readTag();
		if(tag != 0x5F01){
			throw new IllegalArgumentException("Wrong tag, expected "
					+ Integer.toHexString(0x5F01) + ", found "
					+ Integer.toHexString(tag));
		}
		tagInputStream.readLength();
		chipIdentifier = new String(tagInputStream.readValue(), StandardCharsets.ISO_8859_1);
		// Parse BasicDocumentInfo (TAG = 0x5F02)
		tag = tagInputStream.readTag();
		if (tag != 0x5F02) {
			throw new IllegalArgumentException("Wrong tag, expected "
					+ Integer.toHexString(0x5F02) + ", found "
					+ Integer.toHexString(tag));
		}
		tagInputStream.readLength();
		// The details are parsed from their own byte stream because DocumentInfo reads fields
		// until end of stream. Given the outer stream, it would also consume the category part.
		try (ByteArrayInputStream bin = new ByteArrayInputStream(tagInputStream.readValue())) {
			documentInfo = new DocumentInfo(bin);
		}
		
		// Parse CategoryInfo (list) (TAG = 0x7f61)
		tag = tagInputStream.readTag();
		if(tag != 0x7F61){
			throw new IllegalArgumentException("Wrong tag, expected "
					+ Integer.toHexString(0x7F61) + ", found "
					+ Integer.toHexString(tag));
		}
		
		tagInputStream.readLength();
		tag = tagInputStream.readTag();
		if( tag != 0x02){
			throw new IllegalArgumentException("Wrong tag, expected "
					+ Integer.toHexString(0x02) + ", found "
					+ Integer.toHexString(tag));
		}
		tagInputStream.readLength();
		byte[] data = tagInputStream.readValue();
		// The count is one signed byte, so a value above 127 reads as negative and no entries are
		// read. writeContent keeps only the low 8 bits of the size, so up to 127 entries
		// round-trip.
		int baseCatInfo_count = data[0];
		categories = new ArrayList<>(baseCatInfo_count);

		for(int i =0; i < baseCatInfo_count;i++){
			// Each CategoryInfo reads its entry straight from the shared stream, so entries must
			// follow the count directly.
			CategoryInfo catinfo = new CategoryInfo(tagInputStream);
			categories.add(catinfo);
		}

	}
	
	public DG1File (String chipid, DocumentInfo docInfo, List<CategoryInfo> catInfo){
		chipIdentifier = chipid;
		documentInfo = docInfo;
		// make copy
		categories = new ArrayList<>(catInfo);
	}
	
	// Uses default value for chip id
	public DG1File (DocumentInfo docInfo, List<CategoryInfo> catInfo){
		this("e4-DL00 00001",docInfo,catInfo);
	}

	public String getChipIdentifier() {
		return chipIdentifier;
	}

	public DocumentInfo getDocumentInfo() {
		return documentInfo;
	}
	
	public String toString() {
		// This throws NullPointerException if documentInfo is null, and the list is shown through
		// its own toString.
		return "DG1File:\n    " + documentInfo.toString() + "\n    " + categories;
	}

	public List<CategoryInfo> getCategories() {
		// return a copy
		List<CategoryInfo> result = new ArrayList<CategoryInfo>();
		result.addAll(categories);
		return result ;
	}

	@Override
	public void writeContent(OutputStream out) throws IOException {
		TLVOutputStream tlvOut;
		if (out instanceof TLVOutputStream) {
			tlvOut = (TLVOutputStream) out;
		} else {
			tlvOut = new TLVOutputStream(out);
		}
		tlvOut.writeTag(0x61);
		tlvOut.writeTag(0x5F01);
		tlvOut.writeValue(chipIdentifier.getBytes(StandardCharsets.ISO_8859_1));
		tlvOut.writeTag(0x5F02);
		tlvOut.writeValue(documentInfo.getEncoded());
		tlvOut.writeTag(0x7F61);
		tlvOut.writeTag(0x02);
		byte[] catCount = new byte[] { (byte)categories.size() };
		tlvOut.writeValue(catCount);
		for (CategoryInfo category : categories) {
			category.writeContent(tlvOut);
		}
		// These two calls close 0x7F61 and then 0x61. The 0x5F01, 0x5F02 and 0x02 values were
		// written whole by writeValue and need no closing.
		tlvOut.writeValueEnd();
		tlvOut.writeValueEnd();
		
	}

	@Override
	public int getTag() {
		return 0x61;
	}

}
