/*
 * Groups one NFCPerformanceMetric per reading phase: access control, LDS buffering, verification
 * and document, the same four phases that NFCCommunicationStatusCodeCounts uses. Each slot is null
 * until its setter runs, and a later call replaces the earlier value.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * Performance of each phase of a chip read.
 */
public class NFCPerformanceMetrics implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A phase whose setter never ran leaves its slot null, so check before calling the getters of
     * NFCPerformanceMetric.
     */
    private NFCPerformanceMetric accessControl;
    private NFCPerformanceMetric ldsBuffering;
    private NFCPerformanceMetric verification;
    private NFCPerformanceMetric document;

    public NFCPerformanceMetric getAccessControl() {
        return accessControl;
    }

    public void setAccessControl(NFCPerformanceMetric accessControl) {
        this.accessControl = accessControl;
    }

    public NFCPerformanceMetric getLdsBuffering() {
        return ldsBuffering;
    }

    public void setLdsBuffering(NFCPerformanceMetric ldsBuffering) {
        this.ldsBuffering = ldsBuffering;
    }

    public NFCPerformanceMetric getVerification() {
        return verification;
    }

    public void setVerification(NFCPerformanceMetric verification) {
        this.verification = verification;
    }

    public NFCPerformanceMetric getDocument() {
        return document;
    }

    public void setDocument(NFCPerformanceMetric document) {
        this.document = document;
    }
}
