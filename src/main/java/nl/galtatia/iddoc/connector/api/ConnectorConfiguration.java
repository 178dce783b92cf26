package nl.galtatia.iddoc.connector.api;

import java.io.Serializable;
import java.net.URL;

/**
 * Configures the connector
 */
public interface ConnectorConfiguration extends Serializable {
    /**
     * Gets a factory that supplies OAuth tokens.
     *
     * The current token is used until it expires.
     * In case the token is expired, a new token is requested from this factory.
     *
     * @return OAuth token factory
     * @deprecated Use {@link #getOAuthToken()} instead
     */
    @Deprecated
    OAuthTokenFactory getOAuthTokenFactory();

    /**
     * Get the currently used OAuth token. All API calls use this as bearer token.
     *
     * If a token factory is configured and this token is not an unexpired JWT, the request
     * will try to renew the token using the {@link #getOAuthTokenFactory()}. If that fails,
     * the request will fail with a 401 error.
     * @return the OAuth token
     */
    String getOAuthToken();

    /**
     * Sets the OAuth token to use as bearer token.
     *
     * @param token OAuth token
     */
    ConnectorConfiguration setOAuthToken(String token);

    /**
     * Gets the base API URL.
     * Only HTTPS URLs are accepted.
     *
     * @return API Base url
     */
    URL getBaseUrl();


    /**
     * Retrieves the configured Ready token.
     *
     * @return the ready token
     */
    String getReadyToken();

    /**
     * Retrieves the configured access key
     * @return the access key
     */
    String getAccessKey();

    /**
     * Get the effective username and password set
     * @return username and password
     */
    String[] getBasicAuthCredentials();

    /**
     * Number of times to retry a failing HTTP request.
     * The default is 5 retries.
     * @return number of allowed retries
     */
    int getHttpRetries();

    /**
     * Number of milliseconds to wait between retries of failing http requests.
     * The default is 30 seconds.
     * @return number of milliseconds between requests
     */
    long getHttpWaitPeriod();

    /**
     * Get the current authorization method in use.
     * @return authorization method
     */
    ConnectorConfiguration.AuthMethod getAuthMethod();

    /**
     * Methods for authorization
     */
    public enum AuthMethod {
        /**
         * Each value picks the request header in HttpRequest: ACCESSKEY sends
         * X-Galtatia-Authorization, READY_TOKEN sends Galtatia-SaaS-Authorization, and BASIC and
         * OAUTH send Authorization. A new value needs a matching case there, or constructing a
         * request throws IOException.
         */
        ACCESSKEY, READY_TOKEN, BASIC, OAUTH
    }
}
