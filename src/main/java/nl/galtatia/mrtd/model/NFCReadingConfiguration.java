package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * Kept only so that sessions that carry it still load.
 */
@Deprecated
public class NFCReadingConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;
}
