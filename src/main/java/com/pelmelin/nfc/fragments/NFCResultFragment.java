/*
 * Shows the result of an NFC chip read as headed table sections, built from the shared
 * ReadIDSession and NFCResult. initViews chooses a layout from the NFC configuration's result
 * mode. SIMPLE adds the face image, the verification outcome, and personal and document details.
 * ALL adds more fields plus a sorted driving-licence category table, the signature image and the
 * chip's MRZ or SAI text. Each section is offered to addSectionIfHasContent, and back, next and
 * next-arguments all return null.
 */
package com.pelmelin.nfc.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.fragments.BaseResultFragment;
import com.pelmelin.core.utils.FormatUtils;
import com.pelmelin.core.utils.LogUtils;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.results.NFCResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import nl.galtatia.mrtd.model.CategoryInfo;
import nl.galtatia.mrtd.model.DocumentContent;
import nl.galtatia.mrtd.model.EDLDocumentContent;
import nl.galtatia.mrtd.model.ICAODocumentContent;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.SessionType;

public class NFCResultFragment extends BaseResultFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built once per view creation, without a primary button (0).
        View root = inflater.inflate(R.layout.readid_fragment_nfc_result_page, container, false);

        initViews(root, 0);

        return root;
    }

    @Override
    public void onResume() {
        // The started event is tracked on every resume, before the base class resumes.
        trackFragmentStartedEvent();

        super.onResume();
    }

    @Override
    protected void initViews(@NonNull View root, int buttonText) {
        // Without an NFC configuration the base views are not initialised either, so the inflated
        // layout stays as it is.
        if (nfcConfiguration == null) {
            return;
        }

        super.initViews(root, buttonText);

        // Result modes other than SIMPLE and ALL add no sections.
        switch (nfcConfiguration.getNFCResultMode()) {
            case SIMPLE: {
                addSimpleSections();
                break;
            }

            case ALL: {
                addAllSections();
                break;
            }

            default: {
                break;
            }
        }

        // Runs after every mode, including one that added nothing, passing the empty-state title
        // and message.
        addNoDocumentInformationSectionIfEmpty(R.string.readid_no_document_information, R.string.readid_no_document_information_message);
    }

    /**
     * Short layout: face image, verification, one personal section and one document section. It
     * adds nothing when there is no session or no general configuration. It skips both detail
     * sections when the session has no document content.
     */
    private void addSimpleSections() {
        ReadIDSession readIDSession = ReadIDData.getReadIDSession();
        if (readIDSession == null || configuration == null) {
            return;
        }

        addFaceImage();

        addVerificationResult(readIDSession);

        DocumentContent documentContent = readIDSession.getDocumentContent();
        if (documentContent != null) {
            {
                // Personal fields depend on the document kind: ICAO content adds gender and
                // nationality, EDL content adds place and country of birth, and the other rows
                // come from DocumentContent.
                TableLayout tableLayout = getH2Section(R.string.readid_personal_information);

                addText(tableLayout, R.string.readid_first_name, documentContent.getSecondaryIdentifier(), false);
                addText(tableLayout, R.string.readid_last_name, documentContent.getPrimaryIdentifier());

                boolean isICAODocument = documentContent instanceof ICAODocumentContent;
                if (isICAODocument) {
                    ICAODocumentContent icaoDocumentContent = (ICAODocumentContent) documentContent;
                    addText(tableLayout, R.string.readid_gender, NFCResultFragment2.localizedGender(getContext(), icaoDocumentContent));
                    addText(tableLayout, R.string.readid_nationality, icaoDocumentContent.getInterpretedNationality());
                }

                // Date formatting uses the general configuration, which was checked non-null at
                // the top.
                addText(tableLayout, R.string.readid_date_of_birth, FormatUtils.formatDate(configuration, documentContent.getDateOfBirth()));

                boolean isEDLDocument = documentContent instanceof EDLDocumentContent;
                if (isEDLDocument) {
                    EDLDocumentContent edlDocumentContent = (EDLDocumentContent) documentContent;
                    addText(tableLayout, R.string.readid_place_of_birth, edlDocumentContent.getPlaceOfBirth());
                    addText(tableLayout, R.string.readid_country_of_birth, edlDocumentContent.getCountryOfBirth());
                }

                addText(tableLayout, R.string.readid_personal_number, documentContent.getPersonalNumber(), true);

                addSectionIfHasContent(tableLayout);
            }

            {
                TableLayout tableLayout = getH2Section(R.string.readid_document_information);

                // Document number
                boolean isICAODocument = documentContent instanceof ICAODocumentContent;
                if (isICAODocument) {
                    ICAODocumentContent icaoDocumentContent = (ICAODocumentContent) documentContent;
                    // ICAO documents show the document code before the number; the number call
                    // then omits the trailing false used in the non-ICAO branch.
                    addText(tableLayout, R.string.readid_document_code, icaoDocumentContent.getDocumentCode(), false, false);
                    addText(tableLayout, R.string.readid_document_number, documentContent.getDocumentNumber(), true);
                }
                else {
                    addText(tableLayout, R.string.readid_document_number, documentContent.getDocumentNumber(), true, false);
                }

                addText(tableLayout, R.string.readid_issuing_country, documentContent.getInterpretedIssuingCountry());

                addText(tableLayout, R.string.readid_date_of_expiry, FormatUtils.formatDate(configuration, documentContent.getDateOfExpiry()));
                
                boolean isEDLDocument = documentContent instanceof EDLDocumentContent;
                if (isEDLDocument) {
                    EDLDocumentContent edlDocumentContent = (EDLDocumentContent) documentContent;
                    // In this layout the driving categories appear only as one text row, not as
                    // the table built in addAllSections.
                    addText(tableLayout, R.string.readid_drivers_licenses, NFCResultFragment2.drivingCategoriesText(edlDocumentContent.getCategories()));
                }

                addSectionIfHasContent(tableLayout);
            }
        }
    }

    /**
     * Full layout: everything in the short layout plus holder name and title, other names, ICAO
     * address and contact fields, issuing authority and date of issue, the category table, the
     * signature and the chip's MRZ or SAI text. It returns early in the same way when the session
     * or configuration is null.
     */
    private void addAllSections() {
        ReadIDSession readIDSession = ReadIDData.getReadIDSession();
        if (readIDSession == null || configuration == null) {
            return;
        }

        addFaceImage();

        addVerificationResult(readIDSession);
        
        DocumentContent documentContent = readIDSession.getDocumentContent();
        if (documentContent != null) {
            {
                TableLayout tableLayout = getH2Section(R.string.readid_personal_information);

                boolean isICAODocument = documentContent instanceof ICAODocumentContent;
                // Only ICAO content gets a title row; other kinds start with the holder name.
                if (isICAODocument) {
                    ICAODocumentContent icaoDocumentContent = (ICAODocumentContent) documentContent;
                    // The holder-name call depends on whether the title call returned non-null. If
                    // it did, the name uses the default form; otherwise it uses the same two false
                    // flags as the title.
                    if (addText(tableLayout, R.string.readid_title, icaoDocumentContent.getTitle(), false, false) != null) {
                        addText(tableLayout, R.string.readid_name_of_holder, documentContent.getNameOfHolder());
                    } else {
                        addText(tableLayout, R.string.readid_name_of_holder, documentContent.getNameOfHolder(), false, false);
                    }
                }
                else {
                    addText(tableLayout, R.string.readid_name_of_holder, documentContent.getNameOfHolder(), false, false);
                }

                addText(tableLayout, R.string.readid_first_name, documentContent.getSecondaryIdentifier());
                addText(tableLayout, R.string.readid_last_name, documentContent.getPrimaryIdentifier());

                if (isICAODocument) {
                    ICAODocumentContent icaoDocumentContent = (ICAODocumentContent) documentContent;
                    // List-valued ICAO fields are joined into one string before display.
                    addText(tableLayout, R.string.readid_other_names, join(icaoDocumentContent.getOtherNames()));
                    addText(tableLayout, R.string.readid_gender, NFCResultFragment2.localizedGender(getContext(), icaoDocumentContent));
                    addText(tableLayout, R.string.readid_nationality, icaoDocumentContent.getInterpretedNationality());
                }

                addText(tableLayout, R.string.readid_date_of_birth, FormatUtils.formatDate(configuration, documentContent.getDateOfBirth()));

                boolean isEDLDocument = documentContent instanceof EDLDocumentContent;
                if (isEDLDocument) {
                    EDLDocumentContent edlDocumentContent = (EDLDocumentContent) documentContent;
                    addText(tableLayout, R.string.readid_place_of_birth, edlDocumentContent.getPlaceOfBirth());
                    addText(tableLayout, R.string.readid_country_of_birth, edlDocumentContent.getCountryOfBirth());
                } else if (isICAODocument) {
                    ICAODocumentContent icaoDocumentContent = (ICAODocumentContent) documentContent;
                    // Because of the else-if, a document that is EDL content never also shows
                    // these ICAO birth, address and contact fields.
                    addText(tableLayout, R.string.readid_place_of_birth, join(icaoDocumentContent.getPlaceOfBirth()));
                    addText(tableLayout, R.string.readid_address, join(icaoDocumentContent.getPermanentAddress()));
                    addText(tableLayout, R.string.readid_profession, icaoDocumentContent.getProfession());
                    addText(tableLayout, R.string.readid_telephone, icaoDocumentContent.getTelephone());
                    addText(tableLayout, R.string.readid_custodian, icaoDocumentContent.getCustodian());
                }

                addText(tableLayout, R.string.readid_personal_number, documentContent.getPersonalNumber(), true);

                addSectionIfHasContent(tableLayout);
            }

            {
                TableLayout tableLayout = getH2Section(R.string.readid_document_information);

                // Document number
                boolean isICAODocument = documentContent instanceof ICAODocumentContent;
                if (isICAODocument) {
                    ICAODocumentContent icaoDocumentContent = (ICAODocumentContent) documentContent;
                    addText(tableLayout, R.string.readid_document_code, icaoDocumentContent.getDocumentCode(), false, false);
                    addText(tableLayout, R.string.readid_document_number, documentContent.getDocumentNumber(), true);
                }
                else {
                    addText(tableLayout, R.string.readid_document_number, documentContent.getDocumentNumber(), true, false);
                }

                addText(tableLayout, R.string.readid_issuing_authority, documentContent.getIssuingAuthority());
                addText(tableLayout, R.string.readid_issuing_country, documentContent.getInterpretedIssuingCountry());

                addText(tableLayout, R.string.readid_date_of_issue, FormatUtils.formatDate(configuration, documentContent.getDateOfIssue()));
                addText(tableLayout, R.string.readid_date_of_expiry, FormatUtils.formatDate(configuration, documentContent.getDateOfExpiry()));

                boolean isEDLDocument = documentContent instanceof EDLDocumentContent;
                if (isEDLDocument) {
                    EDLDocumentContent edlDocumentContent = (EDLDocumentContent) documentContent;
                    addText(tableLayout, R.string.readid_drivers_licenses, NFCResultFragment2.drivingCategoriesText(edlDocumentContent.getCategories()));
                }

                addSectionIfHasContent(tableLayout);
            }
            
            // EDL documents get the detailed category table in addition to the text row added
            // above.
            if (documentContent instanceof EDLDocumentContent) {
                EDLDocumentContent edlDocumentContent = (EDLDocumentContent) documentContent;
                addDrivingLicenseCategories(edlDocumentContent.getCategories());
            }
            
            // The signature section is added for any document kind, as long as the NFCResult holds
            // a signature image.
            addSignatureImage();

            if (documentContent instanceof ICAODocumentContent) {
                ICAODocumentContent icaoDocumentContent = (ICAODocumentContent) documentContent;
                TableLayout tableLayout = getH2Section(R.string.readid_mrz_from_chip);
                // The MRZ is split into fixed-width lines; only the first line passes true to
                // addText.
                String[] lines = splitMrzLines(icaoDocumentContent.getMRZString());
                if (lines != null) {
                    for (int i = 0; i < lines.length; ++i) {
                        addText(tableLayout, lines[i], (i == 0));
                    }
                }
                addSectionIfHasContent(tableLayout);
            }
            else if (documentContent instanceof EDLDocumentContent) {
                EDLDocumentContent edlDocumentContent = (EDLDocumentContent) documentContent;
                TableLayout tableLayout = getH2Section(R.string.readid_sai_from_chip);
                addText(tableLayout, edlDocumentContent.getSAIString(), true);
                addSectionIfHasContent(tableLayout);
            }
        }
    }

    /**
     * Adds the face image directly to tlContent, not to a headed section. This happens only when
     * the NFC configuration exists and enables it, and the stored NFCResult has a face image.
     */
    private void addFaceImage() {
        if (nfcConfiguration == null || !nfcConfiguration.isShowFaceImageEnabled()) {
            return;
        }

        NFCResult result = ReadIDData.getResult(NFCResult.class);
        if (result != null) {
            Bitmap faceImage = result.getFaceImage();
            if (faceImage != null) {
                addImage(tlContent, faceImage, getResources().getDimension(R.dimen.readid_face_image_width), 0, "transition_name_face_image", "nfc_face_image", NFCResultFragment2.class);
            }
        }
    }

    /**
     * Unlike the face image, the signature has no configuration switch and gets its own headed
     * section.
     */
    private void addSignatureImage() {
        NFCResult result = ReadIDData.getResult(NFCResult.class);
        if (result != null) {
            Bitmap signatureImage = result.getSignatureImage();
            if (signatureImage != null) {
                TableLayout tableLayout = getH2Section(R.string.readid_signature);
                addImage(tableLayout, signatureImage, getResources().getDimension(R.dimen.readid_signature_image_width), 0, "transition_name_signature_image", "nfc_signature_image", NFCResultFragment2.class);
                addSectionIfHasContent(tableLayout);
            }
        }
    }

    /**
     * Shown when the NFC configuration is missing or enables it, and never for a LIGHT session. A
     * failed check marks both the section and its result row as a warning. A null result from
     * verificationResult adds nothing.
     */
    private void addVerificationResult(@NonNull ReadIDSession readIDSession) {
        if ((nfcConfiguration == null || nfcConfiguration.isShowVerificationResultEnabled()) && readIDSession.getSessionType() != SessionType.LIGHT) {
            Pair<Boolean, String> result = NFCResultFragment2.verificationResult(getContext(), readIDSession);
            if (result != null) {
                boolean isSuccess = result.first;
                String resultText = result.second;

                TableLayout tableLayout = getH2Section(R.string.readid_verification_information);
                setWarning(tableLayout, !isSuccess);
                setWarning(addText(tableLayout, R.string.readid_verification_result, resultText, false, false), !isSuccess);
                addSectionIfHasContent(tableLayout);
            }
        }
    }

    /**
     * Builds one table under the driving-licence heading: header labels tinted with the configured
     * text color, then one row per category in sorted order. It returns early with no context, a
     * null or empty list, or a null section.
     */
    private void addDrivingLicenseCategories(@Nullable List<CategoryInfo> categories) {
        Context context = getContext();
        if (context == null || categories == null || categories.isEmpty()) {
            return;
        }

        TableLayout tlDrivingLicenseCategories = getH2Section(R.string.readid_drivers_licenses);
        if (tlDrivingLicenseCategories == null) {
            return;
        }

        // Sorting a copy leaves the caller's list unchanged. The comparator below puts null
        // entries last and orders the rest by category string.
        List<CategoryInfo> sortedCategories = new ArrayList<>(categories);
        Collections.sort(sortedCategories, new CategoryInfoComparator());

        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.readid_view_drivers_license_list, tlDrivingLicenseCategories, false);

        if (resourcesConfiguration != null) {
            ((TextView) viewGroup.findViewById(R.id.tvCategory)).setTextColor(resourcesConfiguration.getTextColor(context));
            ((TextView) viewGroup.findViewById(R.id.tvIssue)).setTextColor(resourcesConfiguration.getTextColor(context));
            ((TextView) viewGroup.findViewById(R.id.tvExpiry)).setTextColor(resourcesConfiguration.getTextColor(context));
        }

        for (CategoryInfo categoryInfo : sortedCategories) {
            addDrivingCategory(viewGroup, categoryInfo);
        }

        // The list is attached before the content check, so the section is judged with its rows in
        // place.
        tlDrivingLicenseCategories.addView(viewGroup);
        addSectionIfHasContent(tlDrivingLicenseCategories);
    }

    /**
     * Inflates one row with the category icon, the name, and the formatted issue and expiry dates.
     * A null entry is logged and skipped, and it needs a context, a parent and the general
     * configuration.
     */
    private void addDrivingCategory(@Nullable  ViewGroup cnlDrivingLicenseCategories, @Nullable CategoryInfo categoryInfo) {
        Context context = getContext();
        if (context == null || cnlDrivingLicenseCategories == null || configuration == null) {
            return;
        }

        if (categoryInfo == null) {
            LogUtils.e("nfc_data_result", "addDrivingCategory: categoryInfo == null");
            return;
        }

        // Example: an issue date with an empty expiry still adds the row; only a category with
        // both dates empty is left out.
        if (TextUtils.isEmpty(categoryInfo.getDateOfIssuance())
                && TextUtils.isEmpty(categoryInfo.getDateOfExpiry())) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.readid_view_drivers_license_row, cnlDrivingLicenseCategories, false);

        ImageView iv = view.findViewById(R.id.ivCategoryImage);
        TextView tvName = view.findViewById(R.id.tvCategoryName);
        TextView tvIssue = view.findViewById(R.id.tvCategoryDOI);
        TextView tvExpiry = view.findViewById(R.id.tvCategoryDOE);

        iv.setImageResource(getDrivingCategoryImageId(categoryInfo.getDrivingCategory()));
        tvName.setText(categoryInfo.getDrivingCategory());
        tvIssue.setText(FormatUtils.formatDate(configuration, categoryInfo.getDateOfIssuance()));
        tvExpiry.setText(FormatUtils.formatDate(configuration, categoryInfo.getDateOfExpiry()));

        // Set the text color
        if (resourcesConfiguration != null) {
            tvName.setTextColor(resourcesConfiguration.getTextColor(context));
            tvIssue.setTextColor(resourcesConfiguration.getTextColor(context));
            tvExpiry.setTextColor(resourcesConfiguration.getTextColor(context));
        }

        cnlDrivingLicenseCategories.addView(view);
    }

    /**
     * Maps a category code to its icon after upper-casing with the default locale, so "b1" and
     * "B1" both give readid_b1. Null, "ALL" and unknown codes give 0, and that value goes straight
     * to setImageResource.
     */
    private int getDrivingCategoryImageId(@Nullable String category) {
        if (category == null) {
            LogUtils.e("nfc_data_result", "getDrivingCategoryImageId: category == null");
            return 0;
        }

        switch (category.toUpperCase(Locale.getDefault())) {
            case "A": return R.drawable.readid_a;
            case "A1": return R.drawable.readid_a1;
            case "A2": return R.drawable.readid_a2;
            case "AM": return R.drawable.readid_am;
            case "B": return R.drawable.readid_b;
            case "B1": return R.drawable.readid_b1;
            case "BE": return R.drawable.readid_be;
            case "B+": return R.drawable.readid_bplus;
            case "C": return R.drawable.readid_c;
            case "C1": return R.drawable.readid_c1;
            case "C1E": return R.drawable.readid_c1e;
            case "CE": return R.drawable.readid_ce;
            case "D": return R.drawable.readid_d;
            case "D1": return R.drawable.readid_d1;
            case "D1E": return R.drawable.readid_d1e;
            case "DE": return R.drawable.readid_de;
            case "T": return R.drawable.readid_t;
            case "ALL": return 0;
            default: return 0;
        }
    }

    /**
     * This result screen declares no next arguments, no back class and no next class.
     */
    @Override
    @Nullable
    public Bundle getNextFragmentArguments() {
        return null;
    }

    @Nullable
    @Override
    public Class<? extends Fragment> getBackFragmentClass() {
        return null;
    }

    @Nullable
    @Override
    public Class<? extends Fragment> getNextFragmentClass() {
        return null;
    }

    @NonNull
    @Override
    protected String getScreenName() {
        return "nfc_data_result";
    }

    /**
     * Orders CategoryInfo entries by their driving-category strings using String.compareTo, with
     * null entries after all others. Example: "B", null, "A" sort to "A", "B", null.
     */
    protected static class CategoryInfoComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareCategories((CategoryInfo) o1, (CategoryInfo) o2);
        }

        public int compareCategories(CategoryInfo first, CategoryInfo second) {
            if (first == null && second == null) {
                return 0;
            }
            if (first == null) {
                return 1;
            }
            if (second == null) {
                return -1;
            }
            return first.getDrivingCategory().compareTo(second.getDrivingCategory());
        }
    }

    /**
     * Chooses a line width from the total length using integer division. For example, 90
     * characters (90/3 = 30) give three lines of 30, 72 (72/2 = 36) give two lines of 36, and 88
     * (88/2 = 44) give two lines of 44. Any other length returns one element holding the whole
     * string, and null returns null.
     */
    @Nullable
    private static String[] splitMrzLines(@Nullable String mrz) {
        if (mrz == null) {
            return null;
        }

        int nCharactersPerLine = 30;
        if (mrz.length()/3 == 30) {
            nCharactersPerLine = 30;
        } else if (mrz.length()/2 == 36) {
            nCharactersPerLine = 36;
        } else if (mrz.length()/2 == 44) {
            nCharactersPerLine = 44;
        } else {
            return new String[] {mrz};
        }
        // The line count is the length divided by the width, so characters past the last full line
        // are not included; 91 characters give three lines of 30 without the last character.
        String[] lines = new String[mrz.length() / nCharactersPerLine];
        for (int i = 0; i < lines.length; ++i) {
            lines[i] = mrz.substring(i*nCharactersPerLine, (i+1)*nCharactersPerLine);
        }
        return lines;
    }
}
