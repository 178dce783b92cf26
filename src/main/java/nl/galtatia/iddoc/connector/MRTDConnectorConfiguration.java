/*
 * Holds the connector settings through chained setters that each return this: the HTTPS base URL,
 * the retry count and wait, and one active authentication method with its credential. Each
 * credential setter stores its value and switches authMethod to match, so the last one called
 * decides which header HttpRequest sends. Credentials stored earlier stay in their fields but go
 * unused. HttpRequest reads everything through the ConnectorConfiguration getters and may write a
 * renewed OAuth token back through setOAuthToken.
 */
package nl.galtatia.iddoc.connector;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.api.OAuthTokenFactory;

public class MRTDConnectorConfiguration implements Serializable, ConnectorConfiguration {
    /**
     * Defaults are 5 retries and 30000 ms until the setters change them; the setters store any
     * value, zero or negative included, without checks.
     */
    private int httpRetries = 5;
    private long httpWaitPeriod = 30000;
    private URL baseUrl;
    private String accessKey;
    /**
     * Stays null until one of the credential setters runs, so a freshly built configuration
     * reports no method.
     */
    private ConnectorConfiguration.AuthMethod authMethod;
    private String username, password;
    private String readyToken;
    private String oAuthToken;
    /** @deprecated see {@link ConnectorConfiguration#getOAuthTokenFactory() } */
    @Deprecated
    private OAuthTokenFactory oAuthTokenFactory;

    public MRTDConnectorConfiguration() {

    }


    @Override
    public int getHttpRetries() {
        return httpRetries;
    }

    public MRTDConnectorConfiguration setHttpRetries(int retries){
        this.httpRetries = retries;
        return this;
    }

    @Override
    public long getHttpWaitPeriod() {
        return httpWaitPeriod;
    }

    public MRTDConnectorConfiguration setHttpWaitPeriod(long period){
        this.httpWaitPeriod = period;
        return this;
    }

    public MRTDConnectorConfiguration setBaseURL(URL baseUrl) {
        if (!baseUrl.getProtocol().equals("https")) {
            throw new IllegalArgumentException("Trying to send privacy sensitive data over an unencrypted HTTP connection: " + baseUrl.toString() + ". Please use HTTPS");
        } else if (baseUrl.getPath() != null && !baseUrl.getPath().endsWith("/")) {
            try {
                this.baseUrl = new URL(baseUrl, baseUrl.getPath() + "/");
                return this;
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Malformed URL: " + baseUrl.toString());
            }
        } else {
            this.baseUrl = baseUrl;
            return this;
        }
    }

    @Override
    public URL getBaseUrl(){
        return this.baseUrl;
    }

    /**
     * Both values are stored as given; a null one reaches the header as the text "null" once
     * HttpRequest concatenates them.
     */
    public MRTDConnectorConfiguration setBasicAuthCredentials(String username, String password) {
        this.username = username;
        this.password = password;
        this.authMethod = ConnectorConfiguration.AuthMethod.BASIC;
        return this;
    }

    @Override
    public String[] getBasicAuthCredentials(){
        // Builds a new array on each call: index 0 is the username and index 1 the password, the
        // order HttpRequest reads them in.
        return new String[]{this.username, this.password};
    }

    public MRTDConnectorConfiguration setAccessKey(String accessKey) {
        this.accessKey = accessKey;
        this.authMethod = ConnectorConfiguration.AuthMethod.ACCESSKEY;
        return this;
    }

    @Override
    public MRTDConnectorConfiguration setOAuthToken(@NonNull String token) {
        this.oAuthToken = token;
        this.authMethod = ConnectorConfiguration.AuthMethod.OAUTH;
        return this;
    }

    /**
     * @deprecated the factory should not be used to set the initial token but to retrieve a new
     * token. See {@link #setOAuthToken(String)}
     */
    @Deprecated
    public MRTDConnectorConfiguration setOAuthTokenFactory(@NonNull OAuthTokenFactory oAuthTokenFactory){
        // Switches to OAUTH like setOAuthToken but leaves oAuthToken as it is; if no token was
        // set, the first request finds no unexpired token and asks the factory.
        this.oAuthTokenFactory = oAuthTokenFactory;
        this.authMethod = ConnectorConfiguration.AuthMethod.OAUTH;
        return this;
    }

    @Override
    public String getAccessKey(){
        return this.accessKey;
    }

    public MRTDConnectorConfiguration setReadyToken(String token) {
        this.readyToken = token;
        this.authMethod = ConnectorConfiguration.AuthMethod.READY_TOKEN;
        return this;
    }

    @Override
    public String getReadyToken(){
        return this.readyToken;
    }

    @Override
    public ConnectorConfiguration.AuthMethod getAuthMethod(){
        return this.authMethod;
    }

    @Override
    public String getOAuthToken() {
        return this.oAuthToken;
    }

    /** @deprecated the factory should not be consulted for initial retrieval of the token, but to retrieve a new token, only when needed. See {@link #getOAuthToken()} */
    @Override
    @Deprecated
    public OAuthTokenFactory getOAuthTokenFactory(){
        return this.oAuthTokenFactory;
    }
}
