package nl.galtatia.euedl.service;

import org.jmrtd.AccessKeySpec;

/**
 * Access key for Basic Access Protection (BAP) of an EU driving licence, ISO/IEC 18013-3.
 */
public interface BAPKeySpec extends AccessKeySpec {

    /** The MRZ line the key is derived from. */
    String getMRZString();
}
