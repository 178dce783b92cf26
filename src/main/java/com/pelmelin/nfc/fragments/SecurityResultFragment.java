/*
 * Fills the NFC result page layout from the session that ReadIDData holds. One section lists the
 * BAC and PACE values, and another lists the hash check, the document and country signer checks,
 * and active and chip authentication. Each value is turned into text with String.valueOf, and each
 * section goes through addSectionIfHasContent. The empty-page fallback runs last, and the next,
 * back and argument hooks all return null.
 */
package com.pelmelin.nfc.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.events.ReadIDEvent;
import com.pelmelin.core.fragments.BaseResultFragment;
import com.pelmelin.nfc.R;

import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.VerificationStatus;

/**
 * The security page of the NFC result: the access control and verification verdicts of the chip
 * read in the session in ReadIDData.
 */
public class SecurityResultFragment extends BaseResultFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.readid_fragment_nfc_result_page, container, false);

        // The page is filled before it is returned, with 0 passed as the button text id.
        initViews(root, 0);

        return root;
    }

    @Override
    protected void initViews(@NonNull View root, int buttonText) {
        super.initViews(root, buttonText);

        ReadIDSession readIDSession = ReadIDData.getReadIDSession();
        // A missing ReadIDSession or NFC session skips both sections, so only the fallback at the
        // end can add content.
        NFCSession nfcSession = readIDSession == null ? null : readIDSession.getNFCSession();
        if (nfcSession != null) {
            AccessControlStatus accessControlStatus = nfcSession.getAccessControlStatus();
            // Each status object is checked on its own, so a session can show one section without
            // the other.
            if (accessControlStatus != null) {
                TableLayout section = getH2Section(R.string.readid_access_control);
                addText(section, R.string.readid_bac, String.valueOf(accessControlStatus.getBAC()));
                addText(section, R.string.readid_pace, String.valueOf(accessControlStatus.getPACE()));
                addSectionIfHasContent(section);
            }

            VerificationStatus verificationStatus = nfcSession.getVerificationStatus();
            if (verificationStatus != null) {
                TableLayout section = getH2Section(R.string.readid_verification_information);
                addText(section, R.string.readid_hash_check, String.valueOf(verificationStatus.getHT()));
                addText(section, R.string.readid_document_signer, String.valueOf(verificationStatus.getDS()));
                addText(section, R.string.readid_country_signer, String.valueOf(verificationStatus.getCS()));
                addText(section, R.string.readid_active_authentication, String.valueOf(verificationStatus.getAA()));
                addText(section, R.string.readid_chip_authentication, String.valueOf(verificationStatus.getEACCA()));
                addSectionIfHasContent(section);
            }
        }

        // This must stay after both sections so that it sees whatever they added.
        addNoDocumentInformationSectionIfEmpty(R.string.readid_no_document_information, R.string.readid_no_document_information_message);
    }

    @Override
    public Bundle getNextFragmentArguments() {
        // This page passes no arguments onward.
        return null;
    }

    @Override
    public Class<? extends Fragment> getBackFragmentClass() {
        return null;
    }

    @Override
    public Class<? extends Fragment> getNextFragmentClass() {
        return null;
    }

    @Override
    protected String getScreenName() {
        // Reports this page under the NFC security result screen name.
        return ReadIDEvent.VALUE_SCREEN_NFC_SECURITY_RESULT;
    }
}
