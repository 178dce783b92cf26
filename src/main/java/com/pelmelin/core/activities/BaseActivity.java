/*
 * Hosts a single fragment container for one task and applies the configured language, the
 * screenshot restriction and status bar styling. The task ID comes from the launch intent or saved
 * state and is published to ReadIDData. In onStart it is checked against the shared value,
 * together with the time spent in the background, and a stale session is cancelled. Navigation
 * goes through nextTo/goTo and backTo, which turn Cancel and Finish targets into activity results
 * and otherwise replace, add or pop fragments, with a 500 ms tap debounce. While the activity is
 * resumed and NFC is configured, it holds NFC foreground dispatch; a tag found before the chip is
 * read shows a remove-document dialog.
 */
package com.pelmelin.core.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.transition.TransitionInflater;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelmelin.core.R;
import com.pelmelin.core.ReadID;
import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.ResourcesConfiguration;
import com.pelmelin.core.events.ReadIDEvent;
import com.pelmelin.core.fragments.BaseFragment;
import com.pelmelin.core.fragments.Cancel;
import com.pelmelin.core.fragments.Finish;
import com.pelmelin.core.results.ErrorCode;
import com.pelmelin.core.utils.LogUtils;
import com.pelmelin.core.utils.ScreenshotUtils;

import java.util.Locale;

@Keep
public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    /**
     * Key for the task ID, read from launch and new intents and written to and read from saved
     * instance state.
     */
    public static final String KEY_TASK_ID = "key_task_id";
    /**
     * Key used only in saved instance state, so the background timeout survives activity
     * recreation.
     */
    public static final String KEY_WENT_TO_BACKGROUND = "key_went_to_background";

    /**
     * Runs the delayed reset of isNavigationBlocked on the main thread.
     */
    @NonNull
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set to true for 500 ms by each call to isNavigationBlocked() that is not already blocked.
     */
    protected boolean isNavigationBlocked = false;
    @Nullable
    protected String taskId = null;
    /**
     * Time in milliseconds of the last onPause, or 0 if the activity has never paused; onStart
     * measures the background timeout from it.
     */
    private long wentToBackgroundTime = 0;

    /**
     * The dialog last shown by showDialog; onDestroy dismisses it and clears it.
     */
    @Nullable
    protected androidx.appcompat.app.AlertDialog alertDialog;

    /**
     * These two flags let subclasses skip the task ID check or the timeout check in onStart.
     */
    private boolean ignoreTaskIdChange = false;
    private boolean ignoreBackgroundTimeout = false;

    @Override
    protected void attachBaseContext(@Nullable Context newBase) {
        // setLocale returns null when the context or language is missing, so the context is only
        // wrapped when newBase is non-null and a language is configured.
        Configuration configuration = setLocale(newBase, null);
        if (configuration != null) {
            newBase = newBase.createConfigurationContext(configuration);
        }

        super.attachBaseContext(newBase);
    }

    @Override
    public void applyOverrideConfiguration(@Nullable Configuration overrideConfiguration) {
        // On API 25 and lower, the override configuration is overwritten in place with the base
        // context's configuration and the configured locale.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            setLocale(getBaseContext(), overrideConfiguration);
        }

        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Returns null if anything needed is missing. When output is given, the context's
     * configuration is copied into it and its locale is set there. Otherwise the locale is set on
     * the Configuration object returned by the context's resources, and that object is returned.
     */
    private Configuration setLocale(@Nullable Context context, @Nullable Configuration output) {
        com.pelmelin.core.configuration.Configuration configuration = ReadIDData.getConfiguration();
        if (context == null || context.getResources() == null || context.getResources().getConfiguration() == null || configuration == null || configuration.getLanguage() == null) {
            return null;
        }

        Configuration overrideConfiguration = context.getResources().getConfiguration();
        Locale locale = configuration.getLanguage().getLocale();
        LogUtils.i(TAG, "Overriding user set language with " + locale.getDisplayLanguage());
        // Changes the JVM-wide default locale, so default formatting anywhere in the process
        // follows the configured language.
        Locale.setDefault(locale);

        if (output != null) {
            output.setTo(overrideConfiguration);
        }
        else {
            output = overrideConfiguration;
        }

        output.setLocale(locale);
        return output;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // On recreation, saved state wins and the launch intent's task ID is not read again; the
        // restored pause time keeps the timeout running across recreation.
        if (savedInstanceState != null) {
            taskId = savedInstanceState.getString(KEY_TASK_ID);
            wentToBackgroundTime = savedInstanceState.getLong(KEY_WENT_TO_BACKGROUND);
        }
        else {
            taskId = getIntent().getStringExtra(KEY_TASK_ID);
        }

        // Published before onStart, which compares this activity's taskId with the shared value; a
        // missing extra publishes null, which onStart treats as an expired session.
        ReadIDData.setTaskId(taskId);

        ScreenshotUtils.applyScreenshotRestriction(getWindow());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.readid_activity_base);

        ResourcesConfiguration resourcesConfiguration = ReadIDData.getResourcesConfiguration();
        // The light-status-bar flag exists only from API 23; it is only ever added here, never
        // cleared.
        getWindow().setStatusBarColor(resourcesConfiguration.getStatusBarColor(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View view = getWindow().getDecorView();
            view.setSystemUiVisibility(
                    resourcesConfiguration.isStatusBarDarkTextEnabled(this)
                            ? view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            : view.getSystemUiVisibility());
        }
    }

    @Override
    protected void onNewIntent(@Nullable Intent intent) {
        LogUtils.i(TAG, "On new intent");
        super.onNewIntent(intent);

        // A new intent with a task ID rebinds this activity to that task. A tag discovered while
        // NFC is configured and the chip is not yet read shows the remove-document dialog instead.
        if (intent != null && intent.hasExtra(KEY_TASK_ID)) {
            taskId = intent.getStringExtra(KEY_TASK_ID);
            ReadIDData.setTaskId(taskId);
        }
        else if (ReadIDData.getNFCConfiguration() != null && intent != null && NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()) && !ReadIDData.isChipRead()) {
            showRemoveDocumentError();
        }
    }

    protected void setIgnoreTaskIdChange(boolean shouldIgnore) {
        ignoreTaskIdChange = shouldIgnore;
    }

    protected void setIgnoreBackgroundTimeout(boolean shouldIgnore) {
        ignoreBackgroundTimeout = shouldIgnore;
    }

    @Override
    protected void onStart() {
        super.onStart();
        com.pelmelin.core.configuration.Configuration configuration = ReadIDData.getConfiguration();
        String taskIdFromData = ReadIDData.getTaskId();

        // A missing configuration always cancels. Otherwise, unless ignoreTaskIdChange is set, a
        // null taskId or one that differs from the shared value cancels: for example, this
        // activity holds "A" while another flow has set "B".
        if (configuration == null || (!ignoreTaskIdChange && (taskId == null || !taskId.equals(taskIdFromData)))) {
            if (configuration == null) {
                LogUtils.e(TAG, "onStart: configuration == null, finishing activity!");
            }

            if (taskId == null) {
                LogUtils.e(TAG, "onStart: Task ID is not set, finishing activity!");
            }
            else if (!taskId.equals(taskIdFromData)) {
                LogUtils.e(TAG, "onStart: Task ID changed, finishing activity!");
            }
            // The error is recorded before backTo(Cancel.class), because cancel() adds CANCELED
            // only when getErrors() is empty.
            ReadIDData.setTaskId(null);
            ReadIDData.clearAllData(true);
            ReadIDData.setError(ErrorCode.SESSION_EXPIRED);
            backTo(Cancel.class);
            return;
        }

        // Values are compared in milliseconds, and a timeout of 0 disables the check. Example:
        // paused at 1,000,000 with a 60,000 timeout and restarted at 1,070,000, which is more than
        // 1,060,000, so the session is cancelled.
        if (!ignoreBackgroundTimeout && wentToBackgroundTime > 0 && configuration.getBackgroundTimeout() > 0 && System.currentTimeMillis() > wentToBackgroundTime + configuration.getBackgroundTimeout()) {
            LogUtils.i(TAG, "Background timeout");
            ReadIDData.setTaskId(null);
            ReadIDData.clearAllData(true);
            ReadIDData.setError(ErrorCode.BACKGROUND_TIMEOUT);
            backTo(Cancel.class);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so NFC foreground dispatch is held only while the activity is
        // resumed.
        if (ReadIDData.getNFCConfiguration() != null) {
            ReadID.enabledForegroundDispatcher(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (ReadIDData.getNFCConfiguration() != null) {
            ReadID.disableForegroundDispatcher(this);
        }

        // Set on every pause and never reset to 0, so the timeout always counts from the latest
        // pause.
        wentToBackgroundTime = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any open dialog so it does not outlive the activity window.
        hideDialog();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Gives a restored instance a reference time even when state is saved before any pause was
        // recorded.
        if (wentToBackgroundTime == 0) {
            wentToBackgroundTime = System.currentTimeMillis();
        }

        outState.putString(KEY_TASK_ID, taskId);
        outState.putLong(KEY_WENT_TO_BACKGROUND, wentToBackgroundTime);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // With an empty back stack, back navigation goes to the current fragment's declared back
        // target; if there is none, nothing happens and the activity is not closed.
        if (fragmentManager.getBackStackEntryCount() <= 0) {
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContainer);
            Class<? extends Fragment> backFragmentClass = null;

            if (fragment instanceof BaseFragment) {
                backFragmentClass = ((BaseFragment) fragment).getBackFragmentClass();
                if (backFragmentClass != null) {
                    ((BaseFragment) fragment).trackFragmentCanceledEvent();

                    backTo(backFragmentClass);
                }
            }

            return;
        }

        // Walks entries from the top and skips those whose fragment is missing or not visible. A
        // visible fragment that is not a BaseFragment gets the default back handling.
        for (int i = fragmentManager.getBackStackEntryCount() - 1; i >= 0; i--) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
            Fragment entryFragment = fragmentManager.findFragmentByTag(entry.getName());

            if (entryFragment == null || !entryFragment.isVisible()) {
                continue;
            }

            if (!(entryFragment instanceof BaseFragment)) {
                super.onBackPressed();
                return;
            }

            BaseFragment baseFragment = (BaseFragment) entryFragment;
            baseFragment.trackFragmentCanceledEvent();
            backTo(baseFragment.getBackFragmentClass());
        }
    }

    @Override
    public void finish() {
        finish(false);
    }

    /**
     * The slide-forward exit animation is used only on success; cancel() sets its own reverse
     * animation after calling this.
     */
    public void finish(boolean success) {
        LogUtils.i(TAG, "Finish");

        super.finish();

        if (success) {
            overridePendingTransition(R.anim.readid_slide_in_right, R.anim.readid_slide_out_left);
        }
    }

    /**
     * Keeps any earlier, more specific error and falls back to CANCELED only when no error has
     * been recorded.
     */
    protected void cancel() {
        LogUtils.i(TAG, "Cancel");
        if (ReadIDData.getErrors().size() == 0) {
            ReadIDData.setError(ErrorCode.CANCELED);
        }

        finish(false);
        overridePendingTransition(R.anim.readid_slide_in_left, R.anim.readid_slide_out_right);
    }

    /**
     * Events are dropped without notice when no configuration or tracker is set.
     */
    protected void trackEvent(@NonNull ReadIDEvent event) {
        com.pelmelin.core.configuration.Configuration configuration = ReadIDData.getConfiguration();
        if (configuration != null && configuration.getReadIDTracker() != null) {
            configuration.getReadIDTracker().trackEvent(event);
        }
    }

    /**
     * Forward navigation always replaces the container content and adds a back stack entry.
     */
    public void nextTo(@Nullable Class<? extends Fragment> fragmentClass, @Nullable Bundle args, boolean doAnimation) {
        goTo(fragmentClass, false, args, doAnimation);
    }

    /**
     * Same as above, but uses view as a shared element instead of slide animations.
     */
    public void nextTo(@Nullable Class<? extends Fragment> fragmentClass, @Nullable Bundle args, @NonNull View view) {
        goTo(fragmentClass, false, args, false, view);
    }

    public void backTo(@Nullable Class<? extends Fragment> fragmentClass) {
        backTo(fragmentClass, null);
    }

    /**
     * Cancel and Finish are handled before the debounce, so they are not blocked by a recent tap.
     * The back-fragment name from args is passed as the RESULT_CANCELED extra.
     */
    public void backTo(@Nullable Class<? extends Fragment> fragmentClass, @Nullable Bundle args) {
        if (fragmentClass == null || isDestroyed() || isFinishing()) {
            return;
        }

        if (fragmentClass == Cancel.class) {
            if (args != null && args.containsKey("argument_back_fragment")) {
                Intent intent = new Intent();
                intent.putExtra("argument_back_fragment", args.getString("argument_back_fragment"));
                setResult(Activity.RESULT_CANCELED, intent);
            }

            cancel();
            return;
        }
        else if (fragmentClass == Finish.class) {
            setResult(Activity.RESULT_OK);
            finish(true);
            return;
        }

        if (isNavigationBlocked()) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // With nothing to pop, going back leaves the flow: shared data is cleared with false and
        // the activity is cancelled.
        if (fragmentManager.getBackStackEntryCount() <= 0) {
            ReadIDData.clearAllData(false);
            cancel();
            return;
        }

        // Pop entries from the top until the requested fragment is on top
        for (int i = fragmentManager.getBackStackEntryCount() - 1; i >= 0; i--) {
            // popBackStack is asynchronous, so entry indices stay valid during the loop. Example:
            // with stack [A, B, C], backTo(A) pops C, then B, then stops at A. A class that is not
            // in the stack pops every entry.
            int id = fragmentManager.getBackStackEntryAt(i).getId();
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(i).getName());
            if (fragment != null && fragment.getClass() == fragmentClass) {
                return;
            }
            fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    protected void goTo(@Nullable Class<? extends Fragment> fragmentClass, boolean shouldKeepInStack, @Nullable Bundle args, boolean doAnimation) {
        goTo(fragmentClass, shouldKeepInStack, args, doAnimation, null);
    }

    /**
     * Tags and back stack names are both the canonical class name, which is what lets backTo and
     * onBackPressed find fragments through entry names.
     */
    protected void goTo(@Nullable Class<? extends Fragment> fragmentClass, boolean shouldKeepInStack, @Nullable Bundle args, boolean doAnimation, @Nullable View view) {
        if (fragmentClass == null || isDestroyed() || isFinishing()) {
            return;
        }

        // Like in backTo, Cancel and Finish are handled before the navigation block.
        if (fragmentClass == Cancel.class) {
            if (args != null && args.containsKey("argument_back_fragment")) {
                Intent intent = new Intent();
                intent.putExtra("argument_back_fragment", args.getString("argument_back_fragment"));
                setResult(Activity.RESULT_CANCELED, intent);
            }

            cancel();
            return;
        }
        else if (fragmentClass == Finish.class) {
            setResult(Activity.RESULT_OK);
            finish(true);
            return;
        }

        if (isNavigationBlocked()) {
            return;
        }

        Fragment fragment = getFragment(fragmentClass, args);
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // The fragment is added on top of the current one, which stays attached; no back stack
            // entry and no animation are used.
            if (shouldKeepInStack) {
                transaction.add(R.id.fragmentContainer, fragment, fragmentClass.getCanonicalName());
            }
            else {
                // The shared-element name "transition_name_image" must match the transition name
                // used in the incoming fragment's layout.
                if (view != null && view.getTransitionName() != null) {
                    fragment.setSharedElementEnterTransition(TransitionInflater.from(this).inflateTransition(android.R.transition.move));
                    transaction.addSharedElement(view, "transition_name_image");
                }
                else if (doAnimation) {
                    // Slides up on enter and slides down only when popped; the outgoing fragment
                    // is not animated.
                    transaction.setCustomAnimations(
                            R.anim.readid_slide_up,
                            0,
                            0,
                            R.anim.readid_slide_down);
                }
                else {
                    transaction.setCustomAnimations(
                            R.anim.readid_slide_in_right,
                            R.anim.readid_slide_out_left,
                            R.anim.readid_slide_in_left,
                            R.anim.readid_slide_out_right);
                }

                transaction.setReorderingAllowed(true);
                transaction.addToBackStack(fragmentClass.getCanonicalName());
                transaction.replace(R.id.fragmentContainer, fragment, fragmentClass.getCanonicalName());
            }

            // Commits even after state has been saved, accepting that the transaction may be lost
            // if the activity is restored.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Needs a public no-argument constructor; any reflection failure is logged and yields null,
     * and goTo then does nothing.
     */
    @Nullable
    private Fragment getFragment(@Nullable Class<? extends Fragment> fragmentClass, @Nullable Bundle args) {
        if (fragmentClass == null) {
            return null;
        }

        try {
            Fragment fragment = fragmentClass.getConstructor().newInstance();
            fragment.setArguments(args);
            return fragment;
        } catch (Exception e) {
            LogUtils.e(TAG, "getFragment: " + e.getMessage());
            return null;
        }
    }

    // Blocks further navigation for a short moment to ignore repeated taps
    public boolean isNavigationBlocked() {
        if (isNavigationBlocked) {
            return true;
        }
        isNavigationBlocked = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isNavigationBlocked = false;
            }
        }, 500);
        return false;
    }

    /**
     * A resource ID of 0 leaves out the title, message or button. Building is posted to the UI
     * thread so any thread can call this, and the shown dialog replaces the alertDialog reference.
     */
    private void showDialog(final int titleId, final int messageId, final int positiveTextId, @Nullable final DialogInterface.OnClickListener positiveOnClickListener, final int negativeTextId, @Nullable final DialogInterface.OnClickListener negativeOnClickListener, final boolean isCancelable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(BaseActivity.this);
                if (titleId != 0) {
                    builder.setTitle(titleId);
                }
                if (messageId != 0) {
                    builder.setMessage(messageId);
                }

                if (positiveTextId != 0) {
                    builder.setPositiveButton(positiveTextId, positiveOnClickListener);
                }
                if (negativeTextId != 0) {
                    builder.setNegativeButton(negativeTextId, negativeOnClickListener);
                }

                builder.setCancelable(isCancelable);
                alertDialog = builder.show();
                // The dialog has its own window, so the screenshot restriction must be applied to
                // it separately.
                ScreenshotUtils.applyScreenshotRestriction(alertDialog.getWindow());
            }
        });
    }

    private void hideDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        alertDialog = null;
    }

    private void showRemoveDocumentError() {
        // Repeated tag discoveries do not stack dialogs while one is showing; the dialog offers
        // only OK with no listener and can be cancelled.
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }

        showDialog(0, R.string.readid_remove_document_message, R.string.readid_ok, null, 0, null, true);
    }
}
