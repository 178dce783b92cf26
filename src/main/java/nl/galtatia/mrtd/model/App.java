/*
 * A timestamped record of the host app's version, customer name and package name. Each is a plain
 * settable field that stays null until it is set.
 */
package nl.galtatia.mrtd.model;

/**
 * The host app of a session.
 */
public class App extends Timestamped<App> {

    private static final long serialVersionUID = 1L;

    private String appVersion;
    private String customerName;
    private String packageName;

    /**
     * The class literal passed to the Timestamped constructor matches the type parameter App.
     */
    public App() {
        super(App.class);
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
