package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * DeviceInfo
 *
 * Collection of information to identify the device
 */
@Setter
@EqualsAndHashCode
@ToString
public class DeviceInfo implements Serializable {

    /**
     * Fields have setters only and are boxed, so null stands for a value never set. equals and
     * hashCode compare all seven fields. Changing this ID breaks reading older serialized
     * instances.
     */
    private static final long serialVersionUID = 894472L;

    /**
     * String representing the brand of the device.
     */
    private String brand;

    /**
     * Boolean indicating whether the device supports extended length APDUs.
     */
    private Boolean extendedLengthApduSupported;

    /**
     * String representing the manufacturer of the device.
     */
    private String manufacturer;

    /**
     * Integer representing the maximum transceive length the device supports.
     */
    private Integer maxTransceiveLength;

    /**
     * String representing the model of the device.
     */
    private String model;

    /**
     * String representing the OS version of the device.
     */
    private String OSVersion;

    /**
     * String representing the platform of the device.
     */
    private String platform;

}
