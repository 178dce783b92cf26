package nl.galtatia.iddoc.connector.api;

import java.io.Serializable;

/**
 * Supplies a new OAuth bearer token when the current one is not an unexpired JWT. It is kept in
 * the Serializable connector configuration, so it is Serializable too.
 *
 * @deprecated see {@link ConnectorConfiguration#getOAuthTokenFactory()}
 */
@Deprecated
public interface OAuthTokenFactory extends Serializable {
    /**
     * Any failure makes the request fail with HTTP 401.
     *
     * @return a new token
     */
    String getOAuthToken() throws Exception;
}
