package nl.galtatia.iddoc.connector.data;

/**
 * An NFC session that supplies the Active Authentication challenge to send to the chip, instead of
 * a locally generated one.
 */
public interface ActiveAuthenticationChallengeProvider {
    byte[] getAAChallenge();
}
