package nl.galtatia.logging.data.lds.datagroups.edl;

import java.io.Serializable;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * EDLDG11
 *
 * Which national data tags are present, without their values.
 */
@Setter
@EqualsAndHashCode
@ToString
public class EDLDG11 implements Serializable {

    private static final long serialVersionUID = 528304L;

    /**
     * List of the tags present, in ascending order.
     */
    private List<Integer> tagPresenceList;
}
