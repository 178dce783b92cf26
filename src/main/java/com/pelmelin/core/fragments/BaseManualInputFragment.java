/*
 * Lets the user type the key for reading a document's chip: a CAN, a driver's-license MRZ, or a
 * document number with dates of birth and expiry. initViews reads a shared-preference flag that
 * decides whether two tabs are offered, wires every field to this fragment's listeners and
 * prefills the fields from the access key in ReadIDData. Tab selection switches the visible field
 * group and isPaceCanInput. Every text change runs isValid to trim impossible date digits, then
 * setFocus and setButtonState. getNextFragmentArguments calls storeMRZData, which builds the
 * matching key, stores it with a DocumentInfo in ReadIDData, clears OCR and VIZ sessions and logs
 * manual entry.
 */
package com.pelmelin.core.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;
import com.pelmelin.core.R;
import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.DateFormat;
import com.pelmelin.core.configuration.DocumentInfo;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.results.CANNFCAccessKey;
import com.pelmelin.core.results.EDLNFCAccessKey;
import com.pelmelin.core.results.ICAONFCAccessKey;
import com.pelmelin.core.results.NFCAccessKey;
import com.pelmelin.core.utils.DocumentTypeUtils;
import com.pelmelin.core.utils.FormatUtils;

import nl.galtatia.logging.android.RemoteLogger;
import nl.galtatia.logging.data.MRZOCR;
import nl.galtatia.mrtd.model.ReadIDSession;

@Keep
public abstract class BaseManualInputFragment extends BaseFragment
        implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener
{
    /**
     * Text of the readid_value_x string, used to fill one unknown date digit; isValid skips date
     * pairs containing it.
     */
    private String templateCharacter;
    private EditText etDocumentNumber;
    private EditText etDateOfBirth;
    private EditText etDateOfExpiry;
    private EditText etMRZ;
    private EditText etCAN;
    private Button btnXDateOfBirth;
    /**
     * Starts as the preference value and is then overwritten by every tab selection; it picks the
     * CAN mode in setButtonState and storeMRZData.
     */
    private boolean isPaceCanInput = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.readid_fragment_manual_input, container, false);
        initViews(v, R.string.readid_next);
        return v;
    }

    @Override
    protected void initViews(@NonNull final View v, int nextButtonTextResourceId)
    {
        if (this.configuration != null && this.resourcesConfiguration != null)
        {
            super.initViews(v, nextButtonTextResourceId);

            // Reset before reading the preference, so it stays false when there is no context.
            this.isPaceCanInput = false;
            Context c = getContext();
            final TabLayout tab = v.findViewById(R.id.tabLayout);
            if (c != null)
            {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(c);
                this.isPaceCanInput = sharedPreferences.getBoolean(
                        "boolean_setting_manual_input_for_pace_can_enabled", false);
                if (this.resourcesConfiguration != null)
                {
                    tab.setSelectedTabIndicatorColor(
                            this.resourcesConfiguration.getTabIndicatorColor(c));
                    tab.setTabTextColors(this.resourcesConfiguration.getTabTextState(c));
                    tab.setBackgroundColor(this.resourcesConfiguration.getBackgroundColor(c));
                }
            }
            // Tabs and their listener are added only to an empty TabLayout, so running initViews
            // again on the same view does not duplicate them.
            if(this.isPaceCanInput && tab.getTabCount() == 0)
            {
                // In both layouts, tab 0 shows the MRZ or BAC fields and tab 1 shows the CAN
                // field, as decided in onTabSelected.
                if (this.internalDocumentType == InternalDocumentType.DRIVERS_LICENSE)
                {
                    tab.addTab(tab.newTab().setText(R.string.readid_mrz));
                    tab.addTab(tab.newTab().setText(R.string.readid_document_number));
                } else
                {
                    tab.addTab(tab.newTab().setText(R.string.readid_document_information));
                    tab.addTab(tab.newTab().setText(R.string.readid_can));
                }
                tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
                {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab)
                    {
                        // Passes the root view so onTabSelected can find the field groups.
                        BaseManualInputFragment.this.onTabSelected(v, tab);
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab)
                    {
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab)
                    {
                    }
                });
            }
            // When the flag is off, no tabs are created, getTabAt returns null later, and the
            // fragment stays in the non-CAN mode.
            tab.setVisibility(this.isPaceCanInput ? View.VISIBLE : View.GONE);

            this.templateCharacter = getString(R.string.readid_value_x);

            this.etDocumentNumber = v.findViewById(R.id.etDocumentNumber);
            this.etDocumentNumber.addTextChangedListener(this);
            this.etDocumentNumber.setOnEditorActionListener(this);

            TextView tv = v.findViewById(R.id.tvDateOfBirth);
            // The label shows the configured format's enum name, for example DDMMYY.
            tv.setText(getString(R.string.readid_date_of_birth_input,
                    this.configuration.getDateFormat().name()));

            this.etDateOfBirth = v.findViewById(R.id.etDateOfBirth);
            // The hint must stay the format name, because isValid finds the month and day pairs by
            // searching the hint for M and D.
            this.etDateOfBirth.setHint(this.configuration.getDateFormat().name());
            this.etDateOfBirth.addTextChangedListener(this);
            this.etDateOfBirth.setOnEditorActionListener(this);

            this.btnXDateOfBirth = v.findViewById(R.id.btnXDateOfBirth);
            this.btnXDateOfBirth.setOnClickListener(this);

            tv = v.findViewById(R.id.tvDateOfExpiry);
            tv.setText(getString(R.string.readid_date_of_expiry_input,
                    this.configuration.getDateFormat().name()));

            this.etDateOfExpiry = v.findViewById(R.id.etDateOfExpiry);
            this.etDateOfExpiry.setHint(this.configuration.getDateFormat().name());
            this.etDateOfExpiry.addTextChangedListener(this);
            this.etDateOfExpiry.setOnEditorActionListener(this);

            this.etMRZ = v.findViewById(R.id.etMRZ);
            this.etMRZ.addTextChangedListener(this);
            this.etMRZ.setOnEditorActionListener(this);

            this.etCAN = v.findViewById(R.id.etCAN);
            this.etCAN.addTextChangedListener(this);
            this.etCAN.setOnEditorActionListener(this);

            if (c != null)
            {
                tv = v.findViewById(R.id.tvDocumentNumber);
                tv.setTextColor(this.resourcesConfiguration.getTextColor(c));
                tv = v.findViewById(R.id.tvDateOfBirth);
                tv.setTextColor(this.resourcesConfiguration.getTextColor(c));
                tv = v.findViewById(R.id.tvDateOfExpiry);
                tv.setTextColor(this.resourcesConfiguration.getTextColor(c));
                tv = v.findViewById(R.id.tvMRZ);
                tv.setTextColor(this.resourcesConfiguration.getTextColor(c));
                tv = v.findViewById(R.id.tvCAN);
                tv.setTextColor(this.resourcesConfiguration.getTextColor(c));
                tv = v.findViewById(R.id.tvAbout);
                tv.setTextColor(this.resourcesConfiguration.getTextColor(c));
                this.btnXDateOfBirth.setBackground(
                        this.resourcesConfiguration.getSecondaryButtonBackground(c));
                this.btnXDateOfBirth.setTextColor(
                        this.resourcesConfiguration.getSecondaryButtonTextState(c));
            }

            // Force all characters to uppercase
            InputFilter[] etFilters = this.etDocumentNumber.getFilters();
            // One extra slot for AllCaps after the document-number field's existing filters. The
            // MRZ and CAN fields receive this same array, which replaces their own filters.
            InputFilter[] newEtFilters = new InputFilter[etFilters.length + 1];
            System.arraycopy(etFilters, 0, newEtFilters, 0, etFilters.length);
            newEtFilters[newEtFilters.length - 1] = new InputFilter.AllCaps();
            this.etDocumentNumber.setFilters(newEtFilters);
            this.etMRZ.setFilters(newEtFilters);
            this.etCAN.setFilters(newEtFilters);

            View btnNext = v.findViewById(R.id.btnPrimary);
            // Starts disabled; setButtonState, reached through onTabSelected and the prefill
            // below, decides its real state.
            btnNext.setEnabled(false);

            NFCAccessKey nfcAccessKey = ReadIDData.getNFCAccessKey();
            TabLayout.Tab selectedTab;
            // A stored CAN key reopens the CAN tab; any other key, or none, opens tab 0.
            if (nfcAccessKey instanceof CANNFCAccessKey)
            {
                selectedTab = tab.getTabAt(1);
                if(selectedTab != null)
                {
                    selectedTab.select();
                }
            }
            else
            {
                selectedTab = tab.getTabAt(0);
                if(selectedTab != null)
                {
                    selectedTab.select();
                }
            }
            // Called directly because selecting a tab that is already selected only triggers
            // onTabReselected, which does nothing here, and because the tab is null when no tabs
            // exist.
            onTabSelected(v, selectedTab);
            // Each setText below fires afterTextChanged, so the button state follows the prefilled
            // values. Fields not belonging to the stored key type are cleared.
            if (nfcAccessKey instanceof CANNFCAccessKey)
            {
                CANNFCAccessKey canNFCAccessKey = (CANNFCAccessKey)nfcAccessKey;
                this.etDocumentNumber.setText(null);
                this.etDateOfBirth.setText(null);
                this.etDateOfExpiry.setText(null);
                this.etMRZ.setText(null);
                this.etCAN.setText(canNFCAccessKey.getCAN());
            }
            else if (nfcAccessKey instanceof EDLNFCAccessKey)
            {
                EDLNFCAccessKey edlNFCAccessKey = (EDLNFCAccessKey)nfcAccessKey;
                this.etDocumentNumber.setText(null);
                this.etDateOfBirth.setText(null);
                this.etDateOfExpiry.setText(null);
                this.etMRZ.setText(edlNFCAccessKey.getMRZ());
                this.etCAN.setText(null);

            }
            else if (nfcAccessKey instanceof ICAONFCAccessKey)
            {
                ICAONFCAccessKey icaoNFCAccessKey = (ICAONFCAccessKey)nfcAccessKey;
                this.etDocumentNumber.setText(icaoNFCAccessKey.getDocumentNumber());
                // The stored dates are YYMMDD with '<' for unknown digits. '<' is replaced by
                // this.templateCharacter, then setDate reorders the date to the configured format.
                this.setDate(this.etDateOfBirth,
                        icaoNFCAccessKey.getDateOfBirth().replace("<", this.templateCharacter));
                this.setDate(this.etDateOfExpiry,
                        icaoNFCAccessKey.getDateOfExpiry().replace("<", this.templateCharacter));
                this.etMRZ.setText(null);
                this.etCAN.setText(null);
            }
            else
            {
                this.etDocumentNumber.setText(null);
                this.etDateOfBirth.setText(null);
                this.etDateOfExpiry.setText(null);
                this.etMRZ.setText(null);
                this.etCAN.setText(null);
            }
        }
    }

    /**
     * A null tab counts as position 0. Any other position shows the CAN field; position 0 shows
     * the MRZ field for a driver's license and the three BAC fields otherwise. A null view changes
     * nothing.
     */
    private void onTabSelected(@Nullable View view, @Nullable TabLayout.Tab tab)
    {
        if (view == null)
        {
            return;
        }
        View rlBac = view.findViewById(R.id.rlBACFields);
        View rlMRZ = view.findViewById(R.id.rlMRZFields);
        View rlCAN = view.findViewById(R.id.rlCANFields);
        if (tab != null && tab.getPosition() != 0)
        {
            TextView tvAbout = view.findViewById(R.id.tvAbout);
            if (internalDocumentType == InternalDocumentType.DRIVERS_LICENSE)
            {
                tvAbout.setText(R.string.readid_can_document_number_input_description);
            }
            else
            {
                tvAbout.setText(R.string.readid_can_can_input_description);
            }

            this.isPaceCanInput = true;
            rlBac.setVisibility(View.GONE);
            rlMRZ.setVisibility(View.GONE);
            rlCAN.setVisibility(View.VISIBLE);
            this.etCAN.requestFocus();
        }
        else
        {
            this.isPaceCanInput = false;
            if(this.internalDocumentType == InternalDocumentType.DRIVERS_LICENSE)
            {
                rlBac.setVisibility(View.GONE);
                rlMRZ.setVisibility(View.VISIBLE);
                rlCAN.setVisibility(View.GONE);
                this.etMRZ.requestFocus();
            }
            else
            {
                rlBac.setVisibility(View.VISIBLE);
                rlMRZ.setVisibility(View.GONE);
                rlCAN.setVisibility(View.GONE);
                this.etDocumentNumber.requestFocus();
            }
        }
        // Refreshed because the mode switch changes which fields must be complete.
        this.setButtonState();
    }

    @Nullable
    @Override
    public Bundle getNextFragmentArguments()
    {
        // Every call writes the current input to ReadIDData before returning the arguments.
        this.storeMRZData();
        return this.getFragmentArguments();
    }

    @Override
    public void onClick(@NonNull View v)
    {
        if(v == this.btnXDateOfBirth)
        {
            if (this.etDateOfBirth != null)
            {
                this.etDateOfBirth.requestFocus();
                // Appends one unknown-digit marker. For example, four entered characters become
                // five; at six characters nothing is added. setText then fires afterTextChanged,
                // which validates the new text.
                String value = this.etDateOfBirth.getText().toString() + this.templateCharacter;
                // The date fields hold six characters, so this.templateCharacter is added only while
                // the result still fits.
                if(value.length() <= 6)
                {
                    this.etDateOfBirth.setText(value);
                    this.etDateOfBirth.setSelection(value.length());
                }
            }
        }
    }

    protected void storeMRZData()
    {
        DocumentInfo documentInfo = null;
        NFCAccessKey nfcAccessKey = null;
        // For any other document type, both values stay null, and nulls are written to ReadIDData.
        if(this.internalDocumentType == InternalDocumentType.PASSPORT ||
                this.internalDocumentType == InternalDocumentType.ID_CARD ||
                this.internalDocumentType == InternalDocumentType.DRIVERS_LICENSE)
        {
            // CAN mode takes priority for all three document types.
            if (this.isPaceCanInput)
            {
                String can = this.etCAN.getText().toString();
                nfcAccessKey = new CANNFCAccessKey(can,
                        DocumentTypeUtils.parse(this.internalDocumentType));
            }
            else if(this.internalDocumentType == InternalDocumentType.DRIVERS_LICENSE)
            {
                String rawMrz = this.etMRZ.getText().toString();
                nfcAccessKey = new EDLNFCAccessKey(rawMrz);
                // The MRZ's first two characters become the first DocumentInfo value. In this
                // mode, setButtonState enables the button only at 30 MRZ characters.
                documentInfo = new DocumentInfo(rawMrz.substring(0, 2), null, null, null);
            } else if (this.configuration != null)
            {
                DateFormat dateFormat = this.configuration.getDateFormat();
                String documentNumber = this.etDocumentNumber.getText().toString();
                // Converts the entered date from the configured order back to YYMMDD, the reverse
                // of setDate.
                String dateOfBirth = FormatUtils.formatDateToYYMMDD(
                        dateFormat, this.etDateOfBirth.getText().toString());
                String dateOfExpiry = FormatUtils.formatDateToYYMMDD(
                        dateFormat, this.etDateOfExpiry.getText().toString());
                nfcAccessKey = new ICAONFCAccessKey(documentNumber, dateOfBirth, dateOfExpiry,
                        DocumentTypeUtils.parse(this.internalDocumentType));
                documentInfo = new DocumentInfo(null, null, dateOfBirth, dateOfExpiry);
            }
        }
        ReadIDData.setNFCAccessKey(nfcAccessKey);
        ReadIDData.setDocumentInfo(documentInfo);

        // Clears the OCR and VIZ sessions, so the session holds no scan results alongside the
        // manually entered key.
        ReadIDSession session = ReadIDData.getReadIDSession();
        if (session != null)
        {
            session.setOCRSession(null);
            session.setVIZSession(null);
        }

        Context context = getContext();
        if(context != null)
        {
            // The session may be null here and is passed as is; the logged MRZOCR entry only marks
            // that the key was typed.
            RemoteLogger remoteLogger = RemoteLogger.getInstance(context, session);
            MRZOCR mrzOCR = new MRZOCR();
            mrzOCR.setManualkeyUsed(true);
            remoteLogger.log(mrzOCR);
        }


        // The session's own MRZOCR record is replaced with one flagged as manual entry.
        if(session != null) {
            nl.galtatia.mrtd.model.MRZOCR mrzOCR = new nl.galtatia.mrtd.model.MRZOCR();
            mrzOCR.setManualkeyUsed(true);
            session.setMrzOCR(mrzOCR);
        }
    }

    @Override
    public void afterTextChanged(@Nullable Editable editable)
    {
        // When the date is rejected, isValid has already cut the text back. The cut is made with
        // this listener removed, so it does not run this method again, and the button state is
        // refreshed here for the shortened text.
        if (this.isValid())
        {
            // Only a date that passed validation can advance focus or hide the keyboard.
            this.setFocus();
        }
        this.setButtonState();
    }

    @Override public void beforeTextChanged(@Nullable CharSequence charSequence, int i, int i1,
            int i2)
    {
    }

    @Override
    public void onTextChanged(@Nullable CharSequence charSequence, int i, int i1, int i2)
    {
    }

    @Override
    public boolean onEditorAction(@Nullable TextView textView, int actionId,
            @Nullable KeyEvent keyEvent)
    {
        // Only the Next action is handled. A true result from setFocus consumes the action; false
        // lets the system move focus itself.
        if (actionId == EditorInfo.IME_ACTION_NEXT)
        {
            return this.setFocus();
        }
        return false;
    }

    /**
     * Checks only the focused date field and returns true when there is no view, no focus, or
     * another field has focus. On a rejected digit it cuts the text at that digit and returns
     * false.
     */
    private boolean isValid()
    {
        View view = this.getView();
        if (view == null)
        {
            return true;
        }
        View currentFocusedView = view.findFocus();
        if(currentFocusedView == null)
        {
            return true;
        }
        EditText currentFocusedEditText = null;
        if(currentFocusedView == this.etDateOfBirth || currentFocusedView == this.etDateOfExpiry)
        {
            currentFocusedEditText = (EditText)currentFocusedView;
        }
        if (currentFocusedEditText == null)
        {
            return true;
        }
        String input = currentFocusedEditText.getText().toString();
        // Splits the input into two-character pairs, with a short last pair. For example, "85041"
        // gives 3 pairs: "85", "04", "1". Empty input gives no pairs and skips every check.
        String[] dateComponents = new String[((input.length() + 2) - 1) / 2];
        for (int beginIndex = 0; beginIndex < input.length(); beginIndex += 2)
        {
            dateComponents[beginIndex / 2] =
                    input.substring(beginIndex, Math.min(input.length(), beginIndex + 2));
        }

        // Check the first digit of the month
        String hint = currentFocusedEditText.getHint().toString();
        // The letter's position divided by 2 gives its pair. For DDMMYY, M is at 2, giving pair 1.
        // A hint without M gives -1 / 2 = 0 in Java, so pair 0.
        int dateComponentIndex = hint.indexOf('M') / 2;
        if (dateComponents.length > dateComponentIndex)
        {
            // A month cannot start above 1. For example, "13" is rejected at its second digit and
            // "2" at its first. A pair starting with this.templateCharacter is skipped.
            if (!dateComponents[dateComponentIndex].startsWith(this.templateCharacter) &&
                    Character.getNumericValue(dateComponents[dateComponentIndex].charAt(0)) > 1)
            {
                // Cuts from the start of the month pair. For example, in YYMMDD "852" has month
                // pair "2", and the text becomes "85".
                removeCharsFrom(currentFocusedEditText, dateComponentIndex * 2);
                return false;
            }

            // Check if month <= 12
            if (dateComponents[dateComponentIndex].length() == 2 &&
                    !dateComponents[dateComponentIndex].endsWith(this.templateCharacter) &&
                    dateComponents[dateComponentIndex].startsWith("1") &&
                    Character.getNumericValue(dateComponents[dateComponentIndex].charAt(1)) > 2)
            {
                // Cuts only the second month digit. For example, in DDMMYY "0113" becomes "011".
                removeCharsFrom(currentFocusedEditText, dateComponentIndex * 2 + 1);
                return false;
            }
        }

        // Check the first digit of the day
        dateComponentIndex = hint.indexOf('D') / 2;
        if (dateComponents.length > dateComponentIndex)
        {
            // A day cannot start above 3. For example, in DDMMYY a leading "4" is removed, leaving
            // empty text.
            if (!dateComponents[dateComponentIndex].startsWith(this.templateCharacter) &&
                    Character.getNumericValue(dateComponents[dateComponentIndex].charAt(0)) > 3)
            {
                removeCharsFrom(currentFocusedEditText, dateComponentIndex * 2);
                return false;
            }

            // Check if day <= 31
            if (dateComponents[dateComponentIndex].length() == 2 &&
                    !dateComponents[dateComponentIndex].endsWith(this.templateCharacter) &&
                    dateComponents[dateComponentIndex].startsWith("3") &&
                    Character.getNumericValue(dateComponents[dateComponentIndex].charAt(1)) > 1)
            {
                // For example, in DDMMYY "32" becomes "3"; "31" and "30" pass. Day 31 is accepted
                // for any month.
                removeCharsFrom(currentFocusedEditText, dateComponentIndex * 2 + 1);
                return false;
            }
        }

        return true;
    }

    /**
     * Takes a YYMMDD string and writes it in the configured order. For example, "850412" becomes
     * "120485" for DDMMYY and "041285" for MMDDYY. Any other pair count, or a null configuration,
     * writes empty text.
     */
    private void setDate(@NonNull TextView textView, @NonNull String input)
    {
        String date = "";
        String[] dateComponents = new String[((input.length() + 2) - 1) / 2];
        for (int beginIndex = 0; beginIndex < input.length(); beginIndex += 2)
        {
            dateComponents[beginIndex / 2] =
                    input.substring(beginIndex, Math.min(input.length(), beginIndex + 2));
        }
        // Three pairs come from inputs of 5 or 6 characters, so a 5-character input is also
        // reordered.
        if (dateComponents.length == 3)
        {
            if(this.configuration != null)
            {
                switch (this.configuration.getDateFormat())
                {
                    case YYMMDD:
                        date = dateComponents[0] + dateComponents[1] + dateComponents[2];
                        break;
                    case MMDDYY:
                        date = dateComponents[1] + dateComponents[2] + dateComponents[0];
                        break;
                    case DDMMYY:
                        date = dateComponents[2] + dateComponents[1] + dateComponents[0];
                        break;
                }
            }
        }
        textView.setText(date);
    }

    /**
     * The listener is removed around setText so the cut does not re-enter afterTextChanged and
     * isValid. Callers pass a position inside the text, because it comes from an existing pair.
     */
    private void removeCharsFrom(@NonNull EditText editText, int position)
    {
        String text = editText.getText().toString();
        if (text.length() > 0)
        {
            editText.removeTextChangedListener(this);
            editText.setText(text.substring(0, position));
            editText.setSelection(position);
            editText.addTextChangedListener(this);
        }
    }

    /**
     * Moves from a complete date of birth to the expiry field. A complete expiry date or a
     * 30-character MRZ hides the keyboard instead. Returns true only when focus moved or the
     * keyboard was hidden; the document-number and CAN fields never advance here.
     */
    private boolean setFocus()
    {
        View view = this.getView();
        if (view == null)
        {
            return false;
        }
        View currentFocusedView = view.findFocus();
        if(currentFocusedView == null)
        {
            return false;
        }
        // Six characters is a full date in any of the three formats.
        if(currentFocusedView == this.etDateOfBirth && this.etDateOfBirth.getText().length() == 6)
        {
            return this.etDateOfExpiry.requestFocus();
        }
        else if(
                (currentFocusedView == this.etDateOfExpiry && this.etDateOfExpiry.getText().length() == 6) ||
                (currentFocusedView == this.etMRZ && this.etMRZ.getText().length() == 30))
        {
            Activity activity = this.getActivity();
            if (activity != null)
            {
                InputMethodManager inputMethodManager = (InputMethodManager)activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null)
                {
                    return inputMethodManager.hideSoftInputFromWindow(
                            currentFocusedView.getWindowToken(), 0);
                }
            }
        }
        return false;
    }

    /**
     * CAN mode needs a non-empty CAN. Otherwise, a driver's license is enabled by a 30-character
     * MRZ, and any document by a non-empty number and two six-character dates.
     */
    private void setButtonState()
    {
        if(this.isPaceCanInput)
        {
            if (this.etCAN.length() > 0)
            {
                this.setButtonEnabled(true);
            }
            else
            {
                this.setButtonEnabled(false);
            }
        }
        else
        {
            if(this.internalDocumentType == InternalDocumentType.DRIVERS_LICENSE &&
                    this.etMRZ.length() == 30)
            {
                this.setButtonEnabled(true);
            }
            // For BAC method:
            else if (this.etDocumentNumber.length() > 0 &&
                    this.etDateOfBirth.getText().length() == 6 &&
                    this.etDateOfExpiry.getText().length() == 6)
            {
                this.setButtonEnabled(true);
            }
            else
            {
                this.setButtonEnabled(false);
            }
        }
    }
}
