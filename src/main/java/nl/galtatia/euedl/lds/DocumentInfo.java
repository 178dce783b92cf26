/*
 * Holds basic document details (country, names, birth date and place, issue and expiry dates,
 * issuer, document number), either given to the field constructor or taken from a flat run of
 * tag/value pairs. The stream constructor reads pairs until the stream ends and fills the field
 * matching each tag, so the stream must hold only this run. getEncoded writes the non-null fields
 * back in a fixed tag order. Dates travel as bytes whose hex digits spell the date, which is why
 * the ddMMyyyy pattern appears in parsing, toString and getEncoded.
 */
package nl.galtatia.euedl.lds;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.tlv.TLVInputStream;
import net.sf.scuba.tlv.TLVOutputStream;
import net.sf.scuba.util.Hex;

/**
 * 
 * The basic document info
 * 
 *
 */
public class DocumentInfo implements Serializable{

	private static final Logger logger = Logger.getLogger("nl.galtatia.euedl.lds");
	
	/**
	 * Any field may be null: the stream constructor sets only the tags it finds, and getEncoded
	 * leaves null fields out.
	 */
	private String countryCode = null;
	private String lastName = null;
	private String givenNames = null;
	private Date birthDate = null; 
	private String birthPlace = null;
	private String dateOfIssue = null;
	private String dateOfExpiry = null;
	private String issuer = null;
	private String documentNumber = null;
	
	public DocumentInfo(InputStream in) throws IOException {
		TLVInputStream tagInputStream;
		if (in instanceof TLVInputStream) {
			tagInputStream = (TLVInputStream) in;
		} else {
			tagInputStream = new TLVInputStream(in);
		}
		try {
						
			// The loop ends only through the EOFException from readTag, and a repeated tag
			// overwrites the earlier value.
			while (true) {
				// Parse fields,(TAG= 0x5F03~ ) 
				int tag =  tagInputStream.readTag();
				tagInputStream.readLength();
				byte[] value = tagInputStream.readValue();

				switch(tag){
				case 0x5F03: // country code
					countryCode = new String(value, StandardCharsets.ISO_8859_1);
					break;
				case 0x5F04: // surname
					lastName = new String(value, StandardCharsets.ISO_8859_1);
					break;
				case 0x5F05: // given names
					givenNames = new String(value, StandardCharsets.ISO_8859_1);
					break;
				case 0x5F06: // birth date
					try {
					// Each byte becomes two hex digits, so four bytes give the eight digits that
					// the ddMMyyyy pattern parses.
					birthDate = (new SimpleDateFormat("ddMMyyyy")).parse(Hex.bytesToHexString(value));}
					catch (ParseException e) {
						// On a parse failure the warning is logged and birthDate keeps its
						// previous value, which is null unless an earlier 0x5F06 set it.
						logger.log(Level.WARNING, "Parsing of birth date failed", e.getMessage());
					}
					break;
				case 0x5F07: // birth place
					birthPlace = new String(value, StandardCharsets.ISO_8859_1);
					break;
				case 0x5F0A: // date of issue
					// Issue and expiry dates are kept as hex digit text, two digits per byte,
					// without being parsed.
					dateOfIssue = Hex.bytesToHexString(value);
					break;
				case 0x5F0B: // date of expiry
					dateOfExpiry = Hex.bytesToHexString(value);
					break;
				case 0x5F0C: // issuer
					issuer = new String(value, StandardCharsets.ISO_8859_1);
					break;
				case 0x5F0E: // document number
					documentNumber = new String(value, StandardCharsets.ISO_8859_1);
					break;
				default:
					logger.warning("Found unrecognised TLV field with tag " + Integer.toHexString(tag));
					// Unknown tags are skipped after logging; continue here has the same effect as
					// break.
					continue;
				}
			}
		} catch (EOFException eofe) {
			logger.log(Level.FINE, "Expected end of file", eofe);
		}

	}
	public DocumentInfo(String code, String last, String given, Date birth, String birthplace, String iss_date, String exp_date, String iss_name, String doc_nr) {
		countryCode = code;
		lastName = last;
		givenNames = given;
		birthDate = birth;
		birthPlace = birthplace;
		dateOfIssue = iss_date;
		dateOfExpiry = exp_date;
		issuer = iss_name;
		documentNumber = doc_nr;
	}
	@Override
	public String toString() {
		SimpleDateFormat  sdf = new SimpleDateFormat("ddMMyyyy");
		  // Fields are joined with < and null fields appear as the text null.
		  return countryCode + "<" + lastName + "<" + givenNames + "<" +
		       (birthDate == null ? null : sdf.format(birthDate)) + "<" + birthPlace + "<" + dateOfIssue + "<" + dateOfExpiry + "<" + issuer + "<" + documentNumber;  
		}


    /**
     * Returns the document info fields TLV-encoded, in tag order;
     * fields that are null are left out.
     */
    public byte[] getEncoded() throws IOException
    {
		// Each tag pairs with TLV_content by index, so both arrays must keep the same order and
		// length.
		int[] tag = { 0x5F03, 0x5F04, 0x5F05, 0x5F06, 0x5F07, 0x5F0A, 0x5F0B, 0x5F0C, 0x5F0E  };
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
		// The birth date is formatted as ddMMyyyy and its digits are packed back two per byte,
		// reversing the parse. The stored issue and expiry digit texts are packed the same way.
		byte[][] TLV_content = { countryCode == null ? null : countryCode.getBytes(StandardCharsets.ISO_8859_1),
			lastName == null ? null : lastName.getBytes(StandardCharsets.ISO_8859_1),
			givenNames == null ? null : givenNames.getBytes(StandardCharsets.ISO_8859_1),
			birthDate == null ? null : Hex.hexStringToBytes(sdf.format(birthDate)),
			birthPlace == null ? null : birthPlace.getBytes(StandardCharsets.ISO_8859_1),
			dateOfIssue == null ? null : Hex.hexStringToBytes(dateOfIssue),
			dateOfExpiry == null ? null : Hex.hexStringToBytes(dateOfExpiry),
			issuer == null ? null : issuer.getBytes(StandardCharsets.ISO_8859_1),
			documentNumber == null ? null : documentNumber.getBytes(StandardCharsets.ISO_8859_1)
			};

        ByteArrayOutputStream basisDocInfo = new ByteArrayOutputStream();

        TLVOutputStream covTLVStream;
        covTLVStream = new TLVOutputStream(basisDocInfo); // 5F02

		try {
			for (int i = 0; i < tag.length; i++) {
				if( TLV_content[i] != null ){ // Prevent pointing to null
					covTLVStream.writeTag(tag[i]);
					covTLVStream.writeValue(TLV_content[i]);
				}
			}
        }
		finally {
		        // The TLV stream is closed before toByteArray so that nothing written stays
		        // buffered in it.
		        covTLVStream.close();
		}
        return basisDocInfo.toByteArray();
    }
	
    public String getDocumentNumber() {
    	return documentNumber;
    }
    
    public String getIssuer() {
    	return issuer;
    }
    
    public String getDOE() {
    	return dateOfExpiry;
    }
    
    public String getDOI() {
    	return dateOfIssue;
    }
    
    public String getBirthPlace() {
    	return birthPlace;
    }

	public Date getBirthDate() {
		return birthDate;
	}

	public String getGivenNames() {
		return givenNames;
	}

	public String getLastName() {
		return lastName;
	}

	public String getCountryCode() {
		return countryCode;
	}

}
