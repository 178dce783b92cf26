package nl.galtatia.logging.data.lds.datagroups;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG1;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG11;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG12;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG5;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLEFCOM;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG1;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG11;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG12;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG14;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG15;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG2;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG7;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAOEFCOM;

/**
 * Document
 *
 * Summaries of the files read from the chip. An ICAO document fills the dg and EF fields, a
 * driving licence the edl fields; files not read stay null.
 */
@Setter
@EqualsAndHashCode
@ToString
public class Document implements Serializable {

    private static final long serialVersionUID = 782514L;

    /**
     * ICAODG1 summarising the MRZ data group.
     */
    private ICAODG1 dg1;

    /**
     * ICAODG2 summarising the face images.
     */
    private ICAODG2 dg2;

    /**
     * ICAODG7 summarising the displayed signature images.
     */
    private ICAODG7 dg7;

    /**
     * ICAODG11 summarising the additional personal details.
     */
    private ICAODG11 dg11;

    /**
     * ICAODG12 summarising the additional document details.
     */
    private ICAODG12 dg12;

    /**
     * ICAODG14 holding the security infos.
     */
    private ICAODG14 dg14;

    /**
     * ICAODG15 holding the active authentication public key.
     */
    private ICAODG15 dg15;

    /**
     * ICAOEFCOM summarising the ICAO EF.COM.
     */
    private ICAOEFCOM EFCOM;

    /**
     * EFSOD summarising the document security object.
     */
    private EFSOD EFSOD;

    /**
     * EDLDG1 summarising the driving licence data.
     */
    private EDLDG1 edldg1;

    /**
     * EDLDG5 summarising the signature image of the holder.
     */
    private EDLDG5 edldg5;

    /**
     * EDLDG11 summarising the national data.
     */
    private EDLDG11 edldg11;

    /**
     * EDLDG12 summarising the scanning area identifier.
     */
    private EDLDG12 edldg12;

    /**
     * EDLEFCOM summarising the driving licence EF.COM.
     */
    private EDLEFCOM edlEFCOM;
}
