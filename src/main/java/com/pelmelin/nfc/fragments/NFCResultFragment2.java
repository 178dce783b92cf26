/*
 * Shows the outcome of an NFC document read as a ViewPager with a data tab and, when configuration
 * allows, a security tab, and offers a share button that sends a plain-text summary and the
 * holder's face image to another app. initViews builds the pager and adapter and stores the pager,
 * which getScreenName, onSaveInstanceState and onDestroyView then read. shareResult writes the
 * face image to internal storage, exposes it through a FileProvider and stores its URI in
 * faceImageUri; deleteFaceImage revokes that grant and deletes the file when the view is
 * destroyed. The static helpers turn a session's VerificationStatus into a success flag and
 * message, and format gender and driving categories.
 */
package com.pelmelin.nfc.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.NFCResultMode;
import com.pelmelin.core.events.NFCProcessFinished;
import com.pelmelin.core.events.NFCResultFinished;
import com.pelmelin.core.events.NFCResultStarted;
import com.pelmelin.core.fragments.BaseFragment;
import com.pelmelin.core.fragments.BaseResultFragment;
import com.pelmelin.core.fragments.Finish;
import com.pelmelin.core.utils.FormatUtils;
import com.pelmelin.core.utils.LogUtils;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.results.NFCResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import nl.galtatia.mrtd.model.CategoryInfo;
import nl.galtatia.mrtd.model.DocumentContent;
import nl.galtatia.mrtd.model.EDLDocumentContent;
import nl.galtatia.mrtd.model.ICAODocumentContent;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.VerificationStatus;

/**
 * Part of the ReadID Lib. It is displayed after the scanning of documents using NFC.
 */
public class NFCResultFragment2 extends BaseFragment implements ViewPager.OnPageChangeListener {
    /**
     * Assigned in initViews and set back to null in onDestroyView, so every reader checks it for
     * null before use.
     */
    private ViewPager pager;

    /**
     * URI of the face image last written by shareResult; deleteFaceImage needs it to revoke the
     * read grant and find the file to delete.
     */
    private Uri faceImageUri = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.readid_fragment_nfc_result, container, false);

        // initViews stores the pager, so the saved page can only be restored after this call.
        initViews(view, R.string.readid_next);

        // pager stays null when initViews returned early because nfcConfiguration was missing; in
        // that case the saved page is ignored.
        if (savedInstanceState != null && pager != null) {
            int page = savedInstanceState.getInt("instance_state_selected_page", 0);
            pager.setCurrentItem(page);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The shared image is removed here, after the share intent has already been started, so
        // the receiving app must read it while this view exists.
        deleteFaceImage();
        pager = null;
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pager != null) {
            outState.putInt("instance_state_selected_page", pager.getCurrentItem());
        }
    }

    @Override
    @NonNull
    protected String getScreenName() {
        // Position 0 is always the data tab, so any other position means the security tab is
        // showing.
        if (pager != null && pager.getCurrentItem() != 0) {
            return "nfc_security_result";
        }
        return "nfc_data_result";
    }

    @Override
    protected void trackFragmentStartedEvent() {
        // Each tracking override records its own NFC result event first and then lets the base
        // class record its generic event.
        trackEvent(new NFCResultStarted());
        super.trackFragmentStartedEvent();
    }

    @Override
    protected void trackFragmentPausedEvent() {
        trackEvent(new NFCResultFinished("paused"));
        super.trackFragmentPausedEvent();
    }

    @Override
    public void trackFragmentCanceledEvent() {
        trackEvent(new NFCResultFinished("canceled"));
        super.trackFragmentCanceledEvent();
    }

    @Override
    protected void trackFragmentButtonSucceededEvent() {
        trackEvent(new NFCResultFinished("succeeded"));
        super.trackFragmentButtonSucceededEvent();
    }

    /**
     * Sets up the share button, the tab strip and the pager; it does nothing at all, not even the
     * base setup, when nfcConfiguration is null.
     */
    @Override
    protected void initViews(@NonNull View view, int buttonText) {
        if (nfcConfiguration == null) {
            return;
        }

        super.initViews(view, buttonText);

        final Context context = getContext();
        if (context == null) {
            return;
        }

        // share document
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The share button appears only when this preference is true; a missing value counts as
        // false.
        boolean sharingEnabled = preferences.getBoolean("boolean_setting_share_button_enabled", false);
        Button btnShare = view.findViewById(R.id.btnShare);
        if (sharingEnabled) {
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {
                    shareResult();
                }
            });
            btnShare.setVisibility(View.VISIBLE);
        } else {
            btnShare.setVisibility(View.GONE);
        }

        // Both conditions must hold: the security result must be enabled and the result mode must
        // not be NONE.
        boolean securityResultEnabled = nfcConfiguration.isShowSecurityResultEnabled() &&
                nfcConfiguration.getNFCResultMode() != NFCResultMode.NONE;

        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        if (resourcesConfiguration != null) {
            tabLayout.setSelectedTabIndicatorColor(resourcesConfiguration.getTabIndicatorColor(context));
            tabLayout.setTabTextColors(resourcesConfiguration.getTabTextState(context));
            tabLayout.setBackgroundColor(resourcesConfiguration.getBackgroundColor(context));
        }
        // With the security tab off the adapter holds a single page, so the tab strip is hidden.
        if (securityResultEnabled) {
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
        }

        pager = view.findViewById(R.id.pager);
        ResultPagerAdapter adapter = new ResultPagerAdapter(context, getChildFragmentManager(),
                securityResultEnabled);
        pager.setAdapter(adapter);
        // Registered so that onPageSelected can report a new screen each time the user switches
        // tabs.
        pager.addOnPageChangeListener(this);
    }

    /**
     * Builds an ACTION_SEND intent from the current session and starts it only if it ends up with
     * text. That text is either the personal data summary or, when personal data sharing is off, a
     * photo footer that is added only if a face image was saved; with neither, nothing is shared.
     */
    private void shareResult() {
        Context context = getContext();
        ReadIDSession session = ReadIDData.getReadIDSession();
        if (context == null || session == null) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean sharePersonalDataEnabled = preferences.getBoolean(
                "boolean_setting_share_personal_data_enabled", false);

        Intent shareIntent = new Intent();
        // Lets the receiving app read the FileProvider URI that is attached as EXTRA_STREAM below.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "ReadID");

        NFCResult nfcResult = ReadIDData.getResult(NFCResult.class);
        if (nfcResult != null) {
            // The image is rewritten on every share, replacing any earlier file for the same
            // document number.
            faceImageUri = saveFaceImage(nfcResult.getFaceImage(), session);
            if (faceImageUri != null) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, faceImageUri);
            }
        }

        DocumentContent document = session.getDocumentContent();

        // Personal data goes into the text only when this second preference is on; otherwise the
        // image, if any, is sent with a short footer.
        if (sharePersonalDataEnabled && document != null) {
            String text = "";
            text += formatLine(getString(R.string.readid_name_of_holder),
                    document.getNameOfHolder());
            text += formatLine(getString(R.string.readid_last_name),
                    document.getPrimaryIdentifier());
            text += formatLine(getString(R.string.readid_first_name),
                    document.getSecondaryIdentifier());
            // Fields differ by document type: EDL documents add other names, birth place, birth
            // country, categories and issue date, while ICAO documents add gender, nationality and
            // document code.
            boolean edl = document instanceof EDLDocumentContent;
            if (edl) {
                EDLDocumentContent edlDocument = (EDLDocumentContent) document;
                text += formatLine(getString(R.string.readid_other_names),
                        edlDocument.getNameOfHolderAlt2());
            }
            boolean icao = document instanceof ICAODocumentContent;
            if (icao) {
                ICAODocumentContent icaoDocument = (ICAODocumentContent) document;
                text += formatLine(getString(R.string.readid_gender),
                        localizedGender(getContext(), icaoDocument));
            }
            if (edl) {
                text += formatLine(getString(R.string.readid_date_of_birth),
                        document.getInterpretedDateOfBirth());
                EDLDocumentContent edlDocument = (EDLDocumentContent) document;
                text += formatLine(getString(R.string.readid_place_of_birth),
                        edlDocument.getPlaceOfBirth());
                text += formatLine(getString(R.string.readid_country_of_birth),
                        edlDocument.getCountryOfBirth());
            }
            if (icao) {
                ICAODocumentContent icaoDocument = (ICAODocumentContent) document;
                text += formatLine(getString(R.string.readid_date_of_birth),
                        document.getInterpretedDateOfBirth());
                text += formatLine(getString(R.string.readid_nationality),
                        icaoDocument.getInterpretedNationality());
            }
            text += formatLine(getString(R.string.readid_personal_number),
                    document.getPersonalNumber());
            if (edl) {
                text += formatLine(getString(R.string.readid_drivers_licenses),
                        drivingCategoriesText(((EDLDocumentContent) document).getCategories()));
            }
            // For ICAO documents the label's leading newline opens a blank line before the
            // document code; if the code is empty, formatLine drops the whole line and that blank
            // line with it. Other documents get a bare newline as the separator.
            if (icao) {
                ICAODocumentContent icaoDocument = (ICAODocumentContent) document;
                text += formatLine("\n" + getString(R.string.readid_document_code),
                        icaoDocument.getDocumentCode());
            } else {
                text += "\n";
            }
            text += formatLine(getString(R.string.readid_document_number),
                    document.getDocumentNumber());
            text += formatLine(getString(R.string.readid_issuing_authority),
                    document.getIssuingAuthority());
            text += formatLine(getString(R.string.readid_issuing_country),
                    document.getInterpretedIssuingCountry());
            if (edl) {
                text += formatLine(getString(R.string.readid_date_of_issue),
                        ((EDLDocumentContent) document).getInterpretedDateOfIssue());
            }
            // The expiry line is added separately for each type, so a document that is neither
            // ICAO nor EDL gets no expiry line.
            if (icao) {
                text += formatLine(getString(R.string.readid_date_of_expiry),
                        document.getInterpretedDateOfExpiry());
            }
            if (edl) {
                text += formatLine(getString(R.string.readid_date_of_expiry),
                        document.getInterpretedDateOfExpiry());
            }
            // A null pair means the verification state is not available, and the verification line
            // is left out.
            Pair<Boolean, String> verificationResult = verificationResult(getContext(), session);
            if (verificationResult != null) {
                text += "\n" + formatLine(getString(R.string.readid_verification_information),
                        verificationResult.second);
            }
            text += "\n" + getString(R.string.share_document_footer);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        } else if (faceImageUri != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_photo_footer));
        }

        // Every ACTION_SEND started here carries EXTRA_TEXT; when there is no text, the share is
        // skipped.
        if (shareIntent.hasExtra(Intent.EXTRA_TEXT)) {
            startActivity(shareIntent);
        }
    }

    /**
     * Writes the bitmap as JPEG under files/images and returns a content URI for it, or null when
     * there is no context or image, the directory cannot be created, or writing or URI creation
     * throws.
     */
    @Nullable
    private Uri saveFaceImage(@Nullable Bitmap faceImage, @Nullable ReadIDSession session) {
        Context context = getContext();
        if (context == null || faceImage == null) {
            return null;
        }
        try {
            File imagesDirectory = new File(context.getFilesDir(), "images");
            if (!imagesDirectory.exists() && !imagesDirectory.mkdirs()) {
                return null;
            }
            // The file name comes from the document number, e.g. "X123" gives "X123_face.jpg";
            // without a number the name is "0_face.jpg".
            String documentNumber;
            if (session != null && session.getDocumentContent() != null
                    && session.getDocumentContent().getDocumentNumber() != null) {
                documentNumber = session.getDocumentContent().getDocumentNumber();
            } else {
                documentNumber = "0";
            }
            File file = new File(imagesDirectory, documentNumber + "_face.jpg");
            compressToFile(faceImage, file);
            // The authority must match a FileProvider declared for this package, and its paths
            // must cover files/images; otherwise getUriForFile throws, which the catch below turns
            // into null.
            String authority = context.getPackageName() + ".fileprovider";
            return FileProvider.getUriForFile(context, authority, file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Revokes the read grant given to other apps, then deletes the file by the URI's last path
     * segment, which is the file name under files/images. The field is cleared even when there is
     * no context, so a later call does nothing.
     */
    private void deleteFaceImage() {
        if (faceImageUri != null) {
            Context context = getContext();
            if (context != null) {
                context.revokeUriPermission(faceImageUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            if (context != null && faceImageUri.getLastPathSegment() != null) {
                new File(new File(context.getFilesDir(), "images"),
                        faceImageUri.getLastPathSegment()).delete();
            }
            faceImageUri = null;
        }
    }

    /**
     * An existing file is deleted first; if that fails, the failure is only logged and the write
     * goes ahead, and FileOutputStream replaces the content anyway. JPEG quality is 85 out of 100.
     */
    private void compressToFile(@NonNull Bitmap bitmap, @NonNull File file)
            throws IOException {
        if (file.exists() && !file.delete()) {
            LogUtils.e(getScreenName(), "Failed to delete existing face image!");
        }
        FileOutputStream fos = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
        fos.close();
    }

    /**
     * Maps the session's verdicts to (success, message), or returns null when the context, NFC
     * session or status is missing. CS, DS and HT are checked first, then AA and EACCA; an expired
     * document finally turns a success into the expired message.
     */
    @Nullable
    static Pair<Boolean, String> verificationResult(@Nullable Context context,
                                                    @NonNull ReadIDSession session) {
        if (context == null) {
            return null;
        }
        NFCSession nfcSession = session.getNFCSession();
        if (nfcSession == null) {
            return null;
        }
        VerificationStatus verificationStatus = nfcSession.getVerificationStatus();
        if (verificationStatus == null) {
            return null;
        }
        String status;
        boolean success;

        // Any of CS, DS or HT being failed, unchecked or absent fails the whole verification at
        // once, before the unknown cases are considered.
        if (verificationStatus.getCS() == VerificationStatus.Verdict.PRESENT_FAILED ||
                verificationStatus.getCS() == VerificationStatus.Verdict.PRESENT_NOT_CHECKED ||
                verificationStatus.getCS() == VerificationStatus.Verdict.NOT_PRESENT ||
                verificationStatus.getDS() == VerificationStatus.Verdict.PRESENT_FAILED ||
                verificationStatus.getDS() == VerificationStatus.Verdict.PRESENT_NOT_CHECKED ||
                verificationStatus.getDS() == VerificationStatus.Verdict.NOT_PRESENT ||
                verificationStatus.getHT() == VerificationStatus.Verdict.PRESENT_FAILED ||
                verificationStatus.getHT() == VerificationStatus.Verdict.PRESENT_NOT_CHECKED ||
                verificationStatus.getHT() == VerificationStatus.Verdict.NOT_PRESENT) {
            // CS, DS and HT must be present and checked
            status = context.getString(R.string.readid_verification_failed);
            success = false;
        } else if (verificationStatus.getCS() == null ||
                verificationStatus.getCS() == VerificationStatus.Verdict.UNKNOWN ||
                verificationStatus.getDS() == null ||
                verificationStatus.getDS() == VerificationStatus.Verdict.UNKNOWN ||
                verificationStatus.getHT() == null ||
                verificationStatus.getHT() == VerificationStatus.Verdict.UNKNOWN) {
            // CS, DS and HT must be known
            status = context.getString(R.string.readid_verification_reason_unknown);
            // Unknown or missing CS, DS or HT verdicts still count as success, but with the
            // reason-unknown message.
            success = true;
        } else {
            if (!verificationStatus.isCSSucceeded() ||
                    !verificationStatus.isDSSucceeded() ||
                    !verificationStatus.isHTSucceeded()) {
                status = context.getString(R.string.readid_verification_failed);
                success = false;
            } else {
                // Success holds from here unless a branch below clears it. For example, AA
                // NOT_PRESENT with EACCA PRESENT_SUCCEEDED takes the first branch: the message is
                // succeeded and success stays true.
                success = true;
                VerificationStatus.Verdict aa = verificationStatus.getAA();
                VerificationStatus.Verdict eacca = verificationStatus.getEACCA();
                if (aa == VerificationStatus.Verdict.PRESENT_SUCCEEDED ||
                        eacca == VerificationStatus.Verdict.PRESENT_SUCCEEDED) {
                    status = context.getString(R.string.readid_verification_succeeded);
                } else if (verificationStatus.getAA() == null ||
                        verificationStatus.getAA() == VerificationStatus.Verdict.UNKNOWN ||
                        verificationStatus.getEACCA() == null ||
                        verificationStatus.getEACCA() == VerificationStatus.Verdict.UNKNOWN) {
                    status = context.getString(R.string.readid_verification_reason_unknown);
                } else if (aa == VerificationStatus.Verdict.NOT_PRESENT &&
                        eacca == VerificationStatus.Verdict.NOT_PRESENT) {
                    // Neither AA nor EACCA present gives the not-supported message, and success
                    // stays true.
                    status = context.getString(R.string.readid_verification_not_supported);
                } else if (aa == VerificationStatus.Verdict.NOT_PRESENT &&
                        eacca == VerificationStatus.Verdict.PRESENT_NOT_CHECKED ||
                        aa == VerificationStatus.Verdict.PRESENT_NOT_CHECKED &&
                                eacca == VerificationStatus.Verdict.NOT_PRESENT ||
                        aa == VerificationStatus.Verdict.PRESENT_NOT_CHECKED &&
                                eacca == VerificationStatus.Verdict.PRESENT_NOT_CHECKED) {
                    status = context.getString(R.string.readid_verification_passed);
                    success = false;
                } else {
                    status = context.getString(R.string.readid_verification_failed);
                    success = false;
                }
            }
        }
        // Expiry is checked only for a result that is still successful, so a failed verification
        // keeps its own message.
        if (success && isDocumentExpired(session)) {
            status = context.getString(R.string.readid_verification_expired);
            success = false;
        }

        return new Pair<>(success, status);
    }

    @Nullable
    static String localizedGender(@Nullable Context context, @NonNull ICAODocumentContent content) {
        ICAODocumentContent.Gender gender = content.getGender();
        if (context == null || gender == null) {
            return null;
        }
        switch (gender) {
            case MALE:
                return context.getResources().getString(R.string.readid_value_gender_male);
            case FEMALE:
                return context.getResources().getString(R.string.readid_value_gender_female);
            case UNSPECIFIED:
                return context.getResources().getString(R.string.readid_value_unspecified);
            default:
                return context.getResources().getString(R.string.readid_value_unknown);
        }
    }

    /**
     * Parses the interpreted expiry date with FormatUtils and compares it with the current time; a
     * missing session, missing content or a date that cannot be parsed counts as not expired.
     */
    private static boolean isDocumentExpired(@Nullable ReadIDSession session) {
        if (session == null || session.getDocumentContent() == null) {
            return false;
        }
        Date expiryDate = FormatUtils.formatStringToDate(
                session.getDocumentContent().getInterpretedDateOfExpiry());
        return expiryDate != null && expiryDate.before(new Date());
    }

    @NonNull
    static String drivingCategoriesText(@Nullable List<CategoryInfo> categories) {
        StringBuilder text = new StringBuilder();
        if (categories != null && !categories.isEmpty()) {
            // The list is copied before sorting so the caller's list keeps its order.
            List<CategoryInfo> categoryInfos = new ArrayList<>(categories);
            Collections.sort(categoryInfos, new NFCResultFragment.CategoryInfoComparator());
            for (CategoryInfo categoryInfo : categoryInfos) {
                if (categoryInfo == null) {
                    continue;
                }
                if (TextUtils.isEmpty(categoryInfo.getDateOfIssuance()) &&
                        TextUtils.isEmpty(categoryInfo.getDateOfExpiry())) {
                    continue;
                }
                if (hasLongerCategory(categoryInfos, categoryInfo.getDrivingCategory())) {
                    // a longer category containing this one is listed instead
                    continue;
                }
                if (text.length() > 0) {
                    text.append("-");
                }
                text.append(categoryInfo.getDrivingCategory());
            }
        }
        return text.toString();
    }

    /**
     * True when another entry's code is longer and contains this one, e.g. "CE" for "C"; an entry
     * never matches itself because its length is not greater.
     */
    private static boolean hasLongerCategory(@NonNull List<CategoryInfo> categories,
                                             @NonNull String category) {
        for (CategoryInfo categoryInfo : categories) {
            if (categoryInfo == null) {
                continue;
            }
            if (categoryInfo.getDrivingCategory().length() > category.length() &&
                    categoryInfo.getDrivingCategory().contains(category)) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    private String formatLine(@Nullable String label, @Nullable String value) {
        if (label == null || TextUtils.isEmpty(label) || TextUtils.isEmpty(value)) {
            return "";
        }
        return "" + label + (label.contains(":") ? " " : ": ") + value + "\n";
    }

    @Nullable
    @Override
    public Bundle getNextFragmentArguments() {
        return null;
    }

    @Nullable
    @Override
    public Class<? extends Fragment> getNextFragmentClass() {
        // Moving forward and moving back both record the end of the NFC process and lead to
        // Finish.
        trackEvent(new NFCProcessFinished());
        return Finish.class;
    }

    @Nullable
    @Override
    public Class<? extends Fragment> getBackFragmentClass() {
        trackEvent(new NFCProcessFinished());
        return Finish.class;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // getScreenName reads the pager's current item, so the reported screen follows the newly
        // selected tab.
        trackScreenPresentedEvent();
    }

    /**
     * Holds a fixed list of one or two pages built in the constructor; the data page is always at
     * position 0, and the security page, when present, is at 1.
     */
    private static class ResultPagerAdapter extends FragmentStatePagerAdapter {
        protected final List<PageEntry> pages = new ArrayList<>();

        ResultPagerAdapter(@NonNull Context context, @NonNull FragmentManager fragmentManager,
                           boolean securityTabEnabled) {
            super(fragmentManager);
            // Fragments are created once here, and getItem hands back these same instances instead
            // of creating new ones.
            NFCResultFragment dataResultFragment = new NFCResultFragment();
            pages.add(new PageEntry(context.getString(R.string.readid_data), dataResultFragment));
            if (securityTabEnabled) {
                SecurityResultFragment securityResultFragment = new SecurityResultFragment();
                pages.add(new PageEntry(context.getString(R.string.readid_security), securityResultFragment));
            }
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return pages.get(position).title;
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position).fragment;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        /**
         * Pairs a tab title with the result fragment shown under it.
         */
        private static class PageEntry {
            String title;
            BaseResultFragment fragment;

            PageEntry(String title, BaseResultFragment fragment) {
                this.title = title;
                this.fragment = fragment;
            }
        }
    }
}
