package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * VerificationStatus
 *
 * Verdict and reason of each check done on the chip data, as text.
 */
@Setter
@EqualsAndHashCode
@ToString
public class VerificationStatus implements Serializable {

    private static final long serialVersionUID = 918354L;

    /**
     * String representing the reason of the active authentication verdict.
     */
    private String AAReason;

    /**
     * ActiveAuthenticationResult holding the challenge and response of active authentication.
     */
    private ActiveAuthenticationResult AAResult;

    /**
     * String representing the active authentication verdict.
     */
    private String AAVerdict;

    /**
     * Array of the certificates of the document signer chain.
     */
    private Certificate[] certificateChain;

    /**
     * String representing the reason of the CSCA verdict.
     */
    private String CSReason;

    /**
     * String representing the CSCA verdict.
     */
    private String CSVerdict;

    /**
     * String representing the reason of the document signer verdict.
     */
    private String DSReason;

    /**
     * String representing the document signer verdict.
     */
    private String DSVerdict;

    /**
     * String representing the reason of the EAC chip authentication verdict.
     */
    private String EACCAReason;

    /**
     * EACCAResult holding the key and protocol used for chip authentication.
     */
    private EACCAResult EACCAResult;

    /**
     * String representing the EAC chip authentication verdict.
     */
    private String EACCAVerdict;

    /**
     * String representing the reason of the hash table verdict.
     */
    private String HTReason;

    /**
     * String representing the hash table verdict.
     */
    private String HTVerdict;
}
