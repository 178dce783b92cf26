package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * NFCPerformanceMetrics
 *
 * One metric per reading phase; a phase that did not run stays null.
 */
@Setter
@EqualsAndHashCode
@ToString
public class NFCPerformanceMetrics implements Serializable {

    private static final long serialVersionUID = 650274L;

    /**
     * NFCPerformanceMetric of the access control phase.
     */
    private NFCPerformanceMetric accessControl;

    /**
     * NFCPerformanceMetric of the document phase.
     */
    private NFCPerformanceMetric document;

    /**
     * NFCPerformanceMetric of the LDS buffering phase.
     */
    private NFCPerformanceMetric ldsBuffering;

    /**
     * NFCPerformanceMetric of the verification phase.
     */
    private NFCPerformanceMetric verification;
}
