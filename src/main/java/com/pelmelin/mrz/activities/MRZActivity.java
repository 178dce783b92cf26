package com.pelmelin.mrz.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.pelmelin.core.ReadID;
import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.activities.BaseActivity;
import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.DocumentType;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.events.MRZProcessStarted;
import com.pelmelin.core.utils.DocumentTypeUtils;
import com.pelmelin.core.utils.InstructionsUtils;
import com.pelmelin.core.utils.LogUtils;
import com.pelmelin.core.utils.ReflectionUtils;
import com.pelmelin.mrz.R;
import com.pelmelin.mrz.components.MRZAnimationTopic;
import com.pelmelin.mrz.fragments.MRZFragment;
import com.pelmelin.mrz.fragments.DocumentSelectionFragment;
import com.pelmelin.mrz.fragments.MRZAnimationFragment;

import java.util.List;

@Keep
public class MRZActivity extends BaseActivity {

    private static final String TAG = "MRZActivity";
    /**
     * Only results that carry this request code are handled in onActivityResult.
     */
    private static final int NFC_ACTIVITY_REQUEST_CODE = 1234;

    /**
     * Set in onActivityResult and consumed once in onStart, unless onStart has already run.
     */
    private Class<? extends Fragment> backFragment;

    // region LifeCycle

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on first creation, so a recreated activity does not track the start event or
        // navigate again. Nothing happens if no MRZ configuration is set.
        if (savedInstanceState == null && ReadIDData.getMRZConfiguration() != null) {
            trackEvent(new MRZProcessStarted());
            List<DocumentType> shownDocumentTypeButtons = ReadIDData.getMRZConfiguration().getShownDocumentTypeButtons();
            List<DocumentType> allowedDocumentTypes = ReadIDData.getMRZConfiguration().getAllowedDocumentTypes();

            Bundle bundle = new Bundle();
            bundle.putSerializable("argument_animation_topic", MRZAnimationTopic.getInstance());

            // Skip the document selection when exactly one button is shown, or none is shown but types are allowed
            if (shownDocumentTypeButtons.size() == 1 || (shownDocumentTypeButtons.size() == 0 && allowedDocumentTypes.size() > 0)) {
                InternalDocumentType internalDocumentType;
                // A single shown button wins. Otherwise the first allowed type is used; the size
                // check above guarantees it exists.
                if(shownDocumentTypeButtons.size() == 1) {
                    internalDocumentType = DocumentTypeUtils.parse(shownDocumentTypeButtons.get(0));
                } else {
                    internalDocumentType = DocumentTypeUtils.parse(allowedDocumentTypes.get(0));
                }
                // Stored before the instruction check, because the instruction view and topic read
                // the type from ReadIDData.
                ReadIDData.setInternalDocumentType(internalDocumentType);
                Configuration configuration = ReadIDData.getConfiguration();
                if (configuration != null &&
                        InstructionsUtils.shouldShowInstructions(this, configuration, MRZAnimationTopic.getInstance(), internalDocumentType)) {
                    goTo(MRZAnimationFragment.class, true, bundle, false);
                } else {
                    goTo(MRZFragment.class, true, bundle, false);
                }
            } else {
                // Show document selection screen
                goTo(DocumentSelectionFragment.class, true, bundle, false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (backFragment != null) {
            backTo(backFragment);
            // Cleared so a later onStart does not navigate back again.
            backFragment = null;
        }
    }

    // endregion

    // region Methods

    public void startNFCActivity() {
        if (ReadIDData.getConfiguration() != null) {
            LogUtils.i(TAG, "Start NFC activity");

            Intent intent = ReadID.createIntent(this,
                    ReadIDData.getConfiguration(),
                    ReadIDData.getMRZConfiguration(),
                    ReadIDData.getNFCConfiguration());
            // NFCActivity stores the task id of its intent; taking it over here lets onStart pass
            // its check on return whether or not onActivityResult has already run.
            taskId = intent.getStringExtra(KEY_TASK_ID);
            startActivityForResult(intent, NFC_ACTIVITY_REQUEST_CODE);

            overridePendingTransition(R.anim.readid_slide_in_right, R.anim.readid_slide_out_left);
        } else {
            LogUtils.e(TAG, "Cannot start NFC activity, configuration is null!");
        }
    }

    // endregion

    // region Override Methods

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == NFC_ACTIVITY_REQUEST_CODE) {
            if (data != null) {
                // A back fragment was passed as extra: go back to it instead of finishing
                Class<?> backFragment = ReflectionUtils.getClassByName(data.getStringExtra("argument_back_fragment"), true);
                // Only a Fragment subclass is accepted. Anything else falls through to finishing.
                if (backFragment != null && Fragment.class.isAssignableFrom(backFragment)) {
                    taskId = ReadIDData.getTaskId();
                    this.backFragment = backFragment.asSubclass(Fragment.class);
                    // Navigation back happens in onStart, or now if onStart has already run
                    // (results arrive after onStart since Android 13).
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                        backTo(this.backFragment);
                        this.backFragment = null;
                    }
                    return;
                }
            }

            // Only the NFC result code is passed on; the returned intent is not forwarded.
            setResult(resultCode);
            finish();
        }
    }

    // endregion
}
