/*
 * A mutable record of the properties of a device, with a getter and a setter for each field. Every
 * field uses a reference type, so null means the property was not set. The constructor passes the
 * class's own Class object to Timestamped.
 */
package nl.galtatia.mrtd.model;

/**
 * The device a session ran on.
 */
public class DeviceInfo extends Timestamped<DeviceInfo> {

    private static final long serialVersionUID = 1L;

    private String brand;
    /**
     * A Boolean rather than a boolean, so "not recorded" (null) stays distinct from false.
     */
    private Boolean extendedLengthApduSupported;
    private String manufacturer;
    /**
     * An Integer, so it stays null until setMaxTransceiveLength is called. The code applies no
     * range check.
     */
    private Integer maxTransceiveLength;
    private String model;
    private String OSVersion;
    private String platform;

    /**
     * The Class argument must match the type parameter given to Timestamped, which here is
     * DeviceInfo.
     */
    public DeviceInfo() {
        super(DeviceInfo.class);
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public Boolean getExtendedLengthApduSupported() {
        return extendedLengthApduSupported;
    }

    public void setExtendedLengthApduSupported(Boolean extendedLengthApduSupported) {
        this.extendedLengthApduSupported = extendedLengthApduSupported;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public Integer getMaxTransceiveLength() {
        return maxTransceiveLength;
    }

    public void setMaxTransceiveLength(Integer maxTransceiveLength) {
        this.maxTransceiveLength = maxTransceiveLength;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOSVersion() {
        return OSVersion;
    }

    public void setOSVersion(String OSVersion) {
        this.OSVersion = OSVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
