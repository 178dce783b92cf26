/*
 * Starts the NFC reading flow. It runs only on a fresh creation with an NFC configuration present.
 * It tracks a start event, seeds the shared ReadIDData store from the configuration, derives the
 * internal document type from the access key, and shows NfcReadFragment.
 */
package com.pelmelin.nfc.activities;

import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.activities.BaseActivity;
import com.pelmelin.core.configuration.NFCConfiguration;
import com.pelmelin.core.events.NFCProcessStarted;
import com.pelmelin.core.results.NFCAccessKey;
import com.pelmelin.core.utils.DocumentTypeUtils;
import com.pelmelin.nfc.fragments.NfcReadFragment;

@Keep
public class NFCActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NFCConfiguration nfcConfiguration = ReadIDData.getNFCConfiguration();

        if (nfcConfiguration != null) {
            // A recreated activity skips this block, so the start event is not tracked again and
            // the navigation does not run again.
            if (savedInstanceState == null) {
                trackEvent(new NFCProcessStarted());

                // A configured key replaces any stored key, while configured document info only
                // fills an empty slot.
                if (nfcConfiguration.getNFCAccessKey() != null) {
                    ReadIDData.setNFCAccessKey(nfcConfiguration.getNFCAccessKey());
                }

                if (ReadIDData.getDocumentInfo() == null) {
                    ReadIDData.setDocumentInfo(nfcConfiguration.getDocumentInfo());
                }

                NFCAccessKey nfcAccessKey = ReadIDData.getNFCAccessKey();

                if (nfcAccessKey == null) {
                    throw new IllegalStateException("NFC access key is not set!");
                }

                ReadIDData.setInternalDocumentType(DocumentTypeUtils.parse(nfcAccessKey.getDocumentType()));

                goTo(NfcReadFragment.class, true, null, false);
            }
        }
    }
}
