package com.pelmelin.core.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.fragment.app.Fragment;

import com.pelmelin.core.R;
import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.activities.BaseActivity;
import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.configuration.MRZConfiguration;
import com.pelmelin.core.configuration.NFCConfiguration;
import com.pelmelin.core.configuration.ResourcesConfiguration;
import com.pelmelin.core.connection.ConnectionListener;
import com.pelmelin.core.connection.ConnectionListenerWrapper;
import com.pelmelin.core.connection.SessionFactoryWrapper;
import com.pelmelin.core.events.ReadIDEvent;
import com.pelmelin.core.events.ReadIDTracker;
import com.pelmelin.core.events.ScreenPresented;
import com.pelmelin.core.results.ErrorCode;
import com.pelmelin.core.utils.LogUtils;
import com.pelmelin.core.utils.ScreenshotUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import nl.galtatia.iddoc.connector.MRTDConnectorConfiguration;
import nl.galtatia.iddoc.connector.api.Committable;
import nl.galtatia.iddoc.connector.http.HttpException;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.model.ClientServerReadIDSession;
import nl.galtatia.iddoc.connector.model.MRTDSessionFactory;
import nl.galtatia.logging.android.LoggerConfiguration;
import nl.galtatia.logging.android.RemoteLogger;
import nl.galtatia.mrtd.model.ReadIDSession;

/**
 * The BaseFragment represents a generic fragment (screen) of the ReadID SDK.
 *
 * Additionally, it provides many generic functionalities by implementing
 * remote server communication callback methods, user notifications and implementing
 * (back) navigation to and from other fragments.
 */
@Keep
public abstract class BaseFragment extends Fragment implements ConnectionListener {

    private static final String TAG = "base";

    public static final String ARGUMENT_ANIMATION_TOPIC = "argument_animation_topic";
    /**
     * Key under which backTo(String) passes the fragment name to Cancel.
     */
    public static final String ARGUMENT_STRING_BACK_FRAGMENT = "argument_back_fragment";

    /**
     * True from the first visible onResume until a pause, cancel or success is tracked. onStop and
     * onDestroy report only while it is true, so each end of an activation is reported once.
     * Subclass overrides of the track methods must call super, or this flag stops changing.
     */
    private boolean isActiveFragment = false;

    @NonNull
    protected final Handler handler = new Handler(Looper.getMainLooper());
    @Nullable
    protected ReadIDTracker readIDTracker;

    /**
     * These references are taken when the fragment is constructed. Replacing a configuration in
     * ReadIDData later does not update them.
     */
    @Nullable
    protected Configuration configuration = ReadIDData.getConfiguration();
    @Nullable
    protected MRZConfiguration mrzConfiguration = ReadIDData.getMRZConfiguration();
    @Nullable
    protected NFCConfiguration nfcConfiguration = ReadIDData.getNFCConfiguration();
    @Nullable
    protected ResourcesConfiguration resourcesConfiguration = ReadIDData.getResourcesConfiguration();
    @Nullable
    protected InternalDocumentType internalDocumentType = ReadIDData.getInternalDocumentType();

    @Nullable
    private Button btnPrimary;
    @Nullable
    private ProgressBar pbProgress;
    @Nullable
    protected AlertDialog alertDialog;
    /**
     * Created in onStart only when an access key or OAuth token is set; stays null for local
     * sessions.
     */
    @Nullable
    protected ConnectionListenerWrapper connectionListenerWrapper;

    @Nullable
    private SessionFactoryWrapper mrtdSessionFactoryWrapper;
    /**
     * Set by the first factory error and reset only by the retry button.
     */
    protected boolean hasReadIDSessionError = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Never null; an empty Bundle is created and attached when none was set.
        Bundle arguments = getFragmentArguments();
        LogUtils.d(TAG, "ARGUMENTS:");
        // Every argument is logged at debug level through its toString.
        for (String key : arguments.keySet()) {
            Object value = arguments.get(key);
            LogUtils.d(TAG, key + "=" + (value == null ? "null" : value.toString()));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();

        // Check and grab configuration
        if (configuration == null) {
            // Without a configuration nothing else can run, so the flow leaves through Cancel with
            // SESSION_EXPIRED.
            LogUtils.e(TAG, "onStart: configuration == null");
            returnSessionExpiredError();
            return;
        }

        // Grab ReadIDTracker to perform analytics
        readIDTracker = configuration.getReadIDTracker();

        // Start remote connection callback handler, if necessary
        if (configuration.getAccessKey() != null || configuration.getOAuthToken() != null) {
            // Every onStart creates a new wrapper and replaces any wrapper from an earlier start.
            connectionListenerWrapper = new ConnectionListenerWrapper(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        // Track first onResume of this fragment (after initial activity creation)
        if (!isActiveFragment && getActivity() != null && !getActivity().isFinishing()) {
            // A resume after a tracked pause finds the flag false again, so ScreenPresented is
            // reported again for that screen.
            LogUtils.i(TAG, "Screen: " + getScreenName());
            trackScreenPresentedEvent();
            trackFragmentStartedEvent();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        // Track first onStop of this fragment (before destroy or resume)
        if (isActiveFragment && getActivity() != null && !getActivity().isFinishing()) {
            // Only track onStop for Fragments, when onResume was called before.
            trackFragmentPausedEvent();
        }

        // Stop session factory and remote connection activity
        super.onStop();
        // The factory is stopped on every stop, so a hidden fragment does not keep requesting
        // sessions. It must be started again afterwards.
        stopReadIDSessionFactory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Views will also be destroyed, so dispose of the member variables
        pbProgress = null;
        btnPrimary = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Track first onDestroy of this fragment (after press on back button or after success)
        if (isActiveFragment && getActivity() != null && getActivity().isFinishing()) {
            // Only track on Destroy if we are NOT already at another Fragment (which hasn't started).
            trackFragmentCanceledEvent();
        }

        // Dispose remaining resources at destruction
        super.onDestroy();
        // All pending posts on the handler are dropped, so anything posted there must tolerate
        // never running.
        handler.removeCallbacksAndMessages(null);
        // With the wrappers cleared, late connection callbacks find null and return early.
        connectionListenerWrapper = null;
        mrtdSessionFactoryWrapper = null;
    }

    /**
     * Returns the name of this ReadID SDK fragment or screen.
     *
     * @return The name of the fragment
     */
    @NonNull
    protected abstract String getScreenName();

    /**
     * Called when a Fragment is presented to the user for the first time.
     *
     * This automatically tracks a ScreenPresented analytics event.
     */
    protected void trackScreenPresentedEvent() {
        // Known document types map to fixed lowercase names; any other type or null sends a null
        // name.
        if (readIDTracker != null) {
            String documentTypeName = null;
            if (internalDocumentType != null) {
                switch (internalDocumentType) {
                    case PASSPORT:
                        documentTypeName = "passport";
                        break;
                    case ID_CARD:
                        documentTypeName = "id_card";
                        break;
                    case VISA:
                        documentTypeName = "visa";
                        break;
                    case DRIVERS_LICENSE:
                        documentTypeName = "drivers_license";
                        break;
                    case DRIVERS_LICENSE_FRA:
                        documentTypeName = "french_drivers_license";
                        break;
                    case CNIS:
                        documentTypeName = "cnis";
                        break;
                    case VEHICLE_REGISTRATION:
                        documentTypeName = "vehicle_registration";
                        break;
                }
            }

            readIDTracker.trackEvent(new ScreenPresented(getScreenName(), documentTypeName));
        }
    }

    /**
     * Called when the initial Activity has been started and the initial Fragment is presented.
     */
    protected void trackFragmentStartedEvent() {
        isActiveFragment = true;
    }

    /**
     * Called when this Fragment is stopped while it is the active Fragment.
     */
    protected void trackFragmentPausedEvent() {
        isActiveFragment = false;
    }

    /**
     * Called when the Activity is destroyed in the middle of the process.
     * Example: When a user presses the "back" button or "cancel" button.
     */
    public void trackFragmentCanceledEvent() {
        isActiveFragment = false;
    }

    /**
     * Called when a Fragment succeeded.
     * Only used when succeeding with an activity result or when canceling with an activity result.
     */
    protected void trackFragmentSucceededEvent() {
        isActiveFragment = false;
    }

    /**
     * Passes the event to the configured ReadIDTracker, if any.
     *
     * @param event The analytics object containing event data to be submitted.
     */
    protected void trackEvent(@NonNull ReadIDEvent event) {
        if (readIDTracker != null) {
            readIDTracker.trackEvent(event);
        }
    }

    /**
     * This method allows initialization of the Views of the ReadID SDK based on the configuration
     * of the partner application. Additionally, it also sets up the header, button text and
     * development information if necessary.
     *
     * @param view              The root View of the fragment
     * @param buttonText        Resource id of the primary button text, or 0 if button should be hidden.
     */
    protected void initViews(@NonNull View view, int buttonText) {
        // Get configuration
        Context context = getContext();
        // If any of these is missing, no view is styled and the button and progress fields stay
        // unset.
        if (context == null || configuration == null || resourcesConfiguration == null) {
            return;
        }

        // Setup background color
        view.setBackgroundColor(resourcesConfiguration.getBackgroundColor(context));

        // Setup header layout
        View header = view.findViewById(R.id.header);
        if (header instanceof ViewGroup) {
            ViewGroup headerViewGroup = (ViewGroup) header;
            headerViewGroup.setBackgroundColor(resourcesConfiguration.getHeaderColor(context));

            // Setup header logo, if available
            int itemResId = getResources().getIdentifier("ivLogo", "id", context.getPackageName());
            if (itemResId != 0) {
                View itemView = headerViewGroup.findViewById(itemResId);
                if (itemView instanceof ImageView) {
                    ImageView itemImageView = (ImageView) itemView;
                    itemImageView.setImageBitmap(resourcesConfiguration.getHeaderLogo(context));
                }
            }

            // Setup back navigation button, if available
            itemResId = getResources().getIdentifier("back", "id", context.getPackageName());
            if (itemResId != 0) {
                View itemView = headerViewGroup.findViewById(itemResId);
                if (itemView != null) {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Back from the header counts as a cancel of this screen, like the
                            // system back in BaseActivity.
                            trackFragmentCanceledEvent();
                            backTo(getBackFragmentClass());
                        }
                    });
                }
            }

            // Setup debugging button visibility for development debugging
            itemResId = getResources().getIdentifier("ivDebug", "id", context.getPackageName());
            if (itemResId != 0) {
                // Items can be null for some partner app custom implementations
                final View itemView = headerViewGroup.findViewById(itemResId);
                if (itemView instanceof ImageView) {
                    ImageView itemImageView = (ImageView) itemView;
                    // The debug icon is visible and clickable only when debugging is enabled in
                    // the configuration.
                    if (configuration.isDebugEnabled()) {
                        itemImageView.setImageTintList(resourcesConfiguration.getIconButtonState(context));
                        itemImageView.setVisibility(View.VISIBLE);

                        itemImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                sendDebugLog();
                            }
                        });
                    } else {
                        itemImageView.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Setup text color
        TextView textView = view.findViewById(R.id.tvText);
        if (textView != null) {
            textView.setTextColor(resourcesConfiguration.getTextColor(context));
        }

        // Setup progressbar color and visibility
        pbProgress = view.findViewById(R.id.pbProgress);
        if (pbProgress != null) {
            // SRC_IN keeps the drawable's shape and replaces only its colour.
            pbProgress.getIndeterminateDrawable()
                    .setColorFilter(resourcesConfiguration.getProgressBarColor(context), PorterDuff.Mode.SRC_IN);
            pbProgress.setVisibility(View.GONE);
        }

        // Setup button color and visibility
        btnPrimary = view.findViewById(R.id.btnPrimary);
        // A buttonText of 0 hides the button.
        if (btnPrimary != null && buttonText != 0) {
            btnPrimary.setText(buttonText);
            btnPrimary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The next arguments are taken before the success is tracked, and navigation
                    // runs without animation.
                    Bundle nextArguments = getNextFragmentArguments();
                    trackFragmentButtonSucceededEvent();
                    nextTo(getNextFragmentClass(), nextArguments, false);
                }
            });
            btnPrimary.setBackground(resourcesConfiguration.getPrimaryButtonBackground(context));
            btnPrimary.setTextColor(resourcesConfiguration.getPrimaryButtonTextState(context));
            btnPrimary.setVisibility(View.VISIBLE);
        } else if (btnPrimary != null) {
            btnPrimary.setVisibility(View.GONE);
        }
    }

    /**
     * Called when a Fragment succeeded with a button interaction by the user.
     * Only used when succeeding with an activity result or when canceling with an activity result.
     */
    protected void trackFragmentButtonSucceededEvent() {
        isActiveFragment = false;
    }

    /**
     * Called when a Fragment succeeded without an explicit button interaction by the user.
     * Only used when succeeding with an activity result or when canceling with an activity result.
     */
    protected void trackFragmentAutoSucceededEvent() {
        isActiveFragment = false;
    }

    /**
     * Used to disable or enable the primary button of the ReadID SDK.
     *
     * @param isEnabled If true, set primary button to be enabled, otherwise disabled
     */
    protected void setButtonEnabled(boolean isEnabled) {
        if (btnPrimary != null) {
            btnPrimary.setEnabled(isEnabled);
        }
    }

    /**
     * Use to predict fitting text size of a TextView with a single line.
     * It reduces the size by 1 until the text size is smaller than the provided max width
     *
     * @param tvArgument The TextView element which can only contain 1 line of text.
     * @param maxWidth   Maximum width the TextView should become.
     */
    protected void setFittingTextSize(@NonNull TextView tvArgument, float maxWidth) {
        // Grab the text, only the first line is measured
        String currentText = tvArgument.getText().toString();
        // Only the text before the first line break is measured; later lines do not affect the
        // size.
        if (currentText.contains("\n")) {
            currentText = currentText.substring(0, currentText.indexOf("\n"));
        }

        // Use the paint of the TextView to measure the size of our text
        TextPaint textPaint = tvArgument.getPaint();
        // The paint must carry the view's typeface, or the measured width would not match what is
        // drawn.
        textPaint.setTypeface(tvArgument.getTypeface());

        // Sizes are tried from 50 downward in steps of 1, and the first size whose line width is
        // below maxWidth is kept. Example: with maxWidth 280, a line 310 wide at 50 and 276 at 45
        // ends at 45. If nothing fits, the loop stops after size 1 with fittingTextSize at 0.
        // Starting textSize at maxWidth forces at least one pass.
        float fittingTextSize = 50;
        float textSize = maxWidth;
        while (fittingTextSize > 0 && textSize >= maxWidth) {
            // setTextSize(float) takes scaled sp units, but measureText returns pixels for the
            // paint's current size. So maxWidth must be given in pixels.
            tvArgument.setTextSize(fittingTextSize--);
            textSize = textPaint.measureText(currentText);
        }
    }

    /**
     * Calls the activity to navigate to the target Fragment, if the activity is of
     * type {@link BaseActivity}
     *
     * @param fragmentClass Class of the Fragment to navigate to;
     * @param bundle        Arguments (bundle) of the Fragment to navigate to
     * @param animate       Use animation between Fragments
     */
    public void nextTo(@Nullable final Class<? extends Fragment> fragmentClass, @Nullable final Bundle bundle, final boolean animate) {
        // Navigation is posted to the UI thread so it can be called from connection callbacks. A
        // host that is not a BaseActivity makes this a no-op.
        final Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((BaseActivity) activity).nextTo(fragmentClass, bundle, animate);
                }
            });
        }
    }

    /**
     * Navigates back to {@link Cancel}, passing the name of the fragment to return to.
     * If the current activity is not an instance of {@link BaseActivity}, nothing will happen.
     *
     * @param fragment The name of the fragment to return to.
     */
    public void backTo(@Nullable String fragment) {
        // A null fragment name is stored as is.
        Bundle bundle = new Bundle();
        bundle.putString(ARGUMENT_STRING_BACK_FRAGMENT, fragment);
        backTo(Cancel.class, bundle);
    }

    /**
     * Used for navigation when 'success' is reached or when user interaction is aborted.
     * If the current activity is not an instance of {@link BaseActivity}, nothing will happen.
     *
     * @param fragmentClass The fragment to return to (can pop multiple times from the back stack).
     */
    public void backTo(@Nullable final Class<? extends Fragment> fragmentClass) {
        backTo(fragmentClass, null);
    }

    /**
     * Used for navigation when 'success' is reached or when user interaction is aborted.
     * If the current activity is not an instance of {@link BaseActivity}, nothing will happen.
     *
     * @param fragmentClass The fragment to return to (can pop multiple times from the back stack).
     * @param arguments     Arguments for the fragment to return to.
     */
    private void backTo(@Nullable final Class<? extends Fragment> fragmentClass, @Nullable final Bundle arguments) {
        final Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((BaseActivity) activity).backTo(fragmentClass, arguments);
                }
            });
        }
    }

    /**
     * Returns the arguments of the current fragment.
     *
     * @return Fragment Arguments.
     */
    @NonNull
    protected Bundle getFragmentArguments() {
        final Bundle fragmentArguments = super.getArguments();
        if (fragmentArguments != null) {
            return fragmentArguments;
        }

        // Create a new Bundle if no arguments
        Bundle bundle = new Bundle();
        // The fragment library rejects setArguments once the fragment's state has been saved.
        // onCreate therefore makes the first call.
        setArguments(bundle);
        return bundle;
    }

    /**
     * shows an alert dialog to abort the current process of the fragment.
     * Use this method for calling the dialog with default parameters.
     *
     * @param titleId      The resource id of the title.
     * @param msgResId     The resource id of the message.
     * @param cancelResId  The resource id of the cancel button.
     * @param tryAgainId   The resource id of the 'try again'- button.
     * @param tryAgainLink The {@link android.content.DialogInterface.OnClickListener} for the
     *                     'try again'-button.
     */
    protected void showCancelDialog(final int titleId, final int msgResId,
                                    int cancelResId, int tryAgainId,
                                    @Nullable DialogInterface.OnClickListener tryAgainLink) {
        // The try-again button becomes the positive button, and cancel becomes the negative
        // button. Cancel clears data with false, unlike the error returns, which pass true, and
        // then goes to Cancel.
        showDialog(titleId, msgResId, tryAgainId, tryAgainLink, cancelResId,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ReadIDData.clearAllData(false);
                        backTo(Cancel.class);
                    }
                });
    }

    /**
     * shows an alert dialog to abort the current process of the fragment.
     * Use this method for calling the dialog with customized text.
     *
     * @param titleId      The resource id of the title.
     * @param msgResId     The resource id of the message.
     * @param yesButton    The resource id of the confirmation button.
     * @param yesLink      The {@link android.content.DialogInterface.OnClickListener} for the
     *                     confirmation-button.
     * @param cancelButton The resource id of the cancel-button.
     * @param cancelLink   The {@link android.content.DialogInterface.OnClickListener} for the
     *                     cancel-button.
     */
    protected void showDialog(int titleId, int msgResId, int yesButton,
                              @Nullable DialogInterface.OnClickListener yesLink, int cancelButton,
                              @Nullable DialogInterface.OnClickListener cancelLink) {


        // A detached fragment cannot resolve string resources, so the call returns silently
        // instead.
        Context context = getContext();
        if (context == null) {
            return;
        }

        String title = getString(titleId);
        String msg = getString(msgResId);
        showDialog(title, msg, yesButton, yesLink, cancelButton, cancelLink);
    }

    /**
     * shows an alert dialog to abort the current process of the fragment.
     * Use this method for calling the dialog with customized text.
     *
     * @param title        A {@link String} representation of the title.
     * @param msg          A {@link String} representation of the message.
     * @param yesButton    The resource id of the confirmation button.
     * @param yesLink      The {@link android.content.DialogInterface.OnClickListener} for the
     *                     confirmation-button.
     * @param cancelButton The resource id of the cancel-button.
     * @param cancelLink   The {@link android.content.DialogInterface.OnClickListener} for the
     *                     cancel-button.
     */
    protected void showDialog(@Nullable String title, @Nullable String msg, int yesButton,
                              @Nullable DialogInterface.OnClickListener yesLink, int cancelButton,
                              @Nullable DialogInterface.OnClickListener cancelLink) {
        // Call the method with the next default parameters:
        // non-cancelable Dialog, without OnCancelListener.
        showDialog(title, msg, yesButton, yesLink, cancelButton, cancelLink, false, null);
    }

    /**
     * shows an alert dialog to abort the current process of the fragment.
     * Use this method for calling the dialog with customized parameters.
     *
     * @param titleId        The resource id of the title.
     * @param msgResId       The resource id of the message.
     * @param yesButton      The resource id of the confirmation button.
     * @param yesLink        The {@link android.content.DialogInterface.OnClickListener} for the
     *                       confirmation-button.
     * @param cancelButton   The resource id of the cancel-button.
     * @param cancelLink     The {@link android.content.DialogInterface.OnClickListener} for the
     *                       cancel-button.
     * @param cancelable     A {@link Boolean} value flag for the dialog, to indicate if the
     *                       dialog is cancelable.
     * @param cancelListener The {@link android.content.DialogInterface.OnCancelListener}
     *                       for the dialog, activated when the dialog is canceled.
     */
    protected void showDialog(int titleId, int msgResId, int yesButton,
                              @Nullable DialogInterface.OnClickListener yesLink, int cancelButton,
                              @Nullable DialogInterface.OnClickListener cancelLink,
                              boolean cancelable,
                              @Nullable DialogInterface.OnCancelListener cancelListener) {
        String title = getString(titleId);
        String msg = getString(msgResId);
        showDialog(title, msg, yesButton, yesLink, cancelButton, cancelLink, cancelable, cancelListener);
    }

    /**
     * shows an alert dialog to abort the current process of the fragment.
     * Use this method for calling the dialog with customized parameters.
     *
     * @param title          A {@link String} representation of the title.
     * @param msg            A {@link String} representation of the message.
     * @param yesButton      The resource id of the confirmation button.
     * @param yesLink        The {@link android.content.DialogInterface.OnClickListener} for the
     *                       confirmation-button.
     * @param cancelButton   The resource id of the cancel-button.
     * @param cancelLink     The {@link android.content.DialogInterface.OnClickListener} for the
     *                       cancel-button.
     * @param cancelable     A {@link Boolean} value flag for the dialog, to indicate if the
     *                       dialog is cancelable.
     * @param cancelListener The {@link android.content.DialogInterface.OnCancelListener}
     *                       for the dialog, activated when the dialog is canceled.
     */
    protected void showDialog(@Nullable String title, @Nullable String msg, int yesButton,
                              @Nullable DialogInterface.OnClickListener yesLink, int cancelButton,
                              @Nullable DialogInterface.OnClickListener cancelLink,
                              final boolean cancelable,
                              @Nullable final DialogInterface.OnCancelListener cancelListener) {
        // Checked on the calling thread; the dialog itself is always built on the UI thread.
        final Activity activity = getActivity();

        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Remove existing dialog if necessary
                hideDialog();

                // Create and show new dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(msg);
                // A resource id of 0 leaves that button out.
                if (yesButton != 0) {
                    builder.setPositiveButton(yesButton, yesLink);
                }
                if (cancelButton != 0) {
                    builder.setNegativeButton(cancelButton, cancelLink);
                }
                // A non-cancelable dialog ignores back presses and outside taps. The cancel
                // listener is attached only when the dialog is cancelable.
                builder.setCancelable(cancelable);
                if (cancelable) {
                    builder.setOnCancelListener(cancelListener);
                }
                alertDialog = builder.show();

                // Apply screenshot restriction
                ScreenshotUtils.applyScreenshotRestriction(alertDialog.getWindow());
            }
        });
    }

    /**
     * Method to hide an existing dialog.
     */
    protected void hideDialog() {
        // The reference is cleared even when the dialog is no longer showing.
        if (alertDialog != null && alertDialog.isShowing()) {
            // Remove existing dialog
            alertDialog.dismiss();
        }
        // Clear dialog reference
        alertDialog = null;
    }

    /**
     * Method to check get dialog state.
     *
     * @return true if alert is showing, false otherwise
     */
    protected boolean isDialogShown() {
        return alertDialog != null && alertDialog.isShowing();
    }

    /**
     * This method will cleanup the current process and set the error
     * to {@link ErrorCode#SESSION_EXPIRED} and will return via the method
     * {@code backTo(Cancel.class)}.
     */
    protected void returnSessionExpiredError() {
        LogUtils.w(TAG, "Session expired error");
        ReadIDData.setTaskId(null);
        ReadIDData.clearAllData(true);
        ReadIDData.setError(ErrorCode.SESSION_EXPIRED);
        backTo(Cancel.class);
    }

    /**
     * This method will set the error to {@link ErrorCode#CONNECTION_ERROR} and show
     * a dialog offering to try again or to cancel.
     *
     * @param tryAgainLink The {@link android.content.DialogInterface.OnClickListener} for the
     *                     'try again'-button.
     */
    protected void showConnectionError(@Nullable DialogInterface.OnClickListener tryAgainLink) {
        LogUtils.w(TAG, "Connection error");
        // The error is recorded, but the flow stays on this screen until the user chooses to retry
        // or cancel.
        ReadIDData.setError(ErrorCode.CONNECTION_ERROR);
        showCancelDialog(R.string.readid_connection_error_title,
                R.string.readid_connection_error_message, R.string.readid_cancel,
                R.string.readid_try_again, tryAgainLink);
    }

    /**
     * This method will cleanup the current process and set the error
     * to {@link ErrorCode#SERVER_ERROR} and will return via the method
     * {@code backTo(Cancel.class)}.
     */
    protected void returnServiceUnavailableError() {
        LogUtils.w(TAG, "Service unavailable error");
        ReadIDData.setTaskId(null);
        ReadIDData.clearAllData(true);
        ReadIDData.setError(ErrorCode.SERVER_ERROR);
        backTo(Cancel.class);
    }

    /**
     * This method will cleanup the current process and set the error
     * to {@link ErrorCode#SERVER_ERROR} and will return via the method
     * {@code backTo(Cancel.class)}.
     */
    protected void returnServerError() {
        LogUtils.w(TAG, "Server error");
        ReadIDData.setTaskId(null);
        ReadIDData.clearAllData(true);
        ReadIDData.setError(ErrorCode.SERVER_ERROR);
        backTo(Cancel.class);
    }

    /**
     * This method will cleanup the current process and set the error
     * to {@link ErrorCode#AUTHORIZATION_ERROR} and will return via the method
     * {@code backTo(Cancel.class)}.
     */
    protected void returnAuthorizationError() {
        LogUtils.w(TAG, "Authorization error");
        ReadIDData.setTaskId(null);
        ReadIDData.clearAllData(true);
        ReadIDData.setError(ErrorCode.AUTHORIZATION_ERROR);
        backTo(Cancel.class);
    }

    /**
     * This method will cleanup the current process and set the error
     * to {@link ErrorCode#AUTHORIZATION_ERROR} and will return
     * via the method {@code backTo(Cancel.class)}.
     */
    protected void returnSecurityError() {
        // A pinning failure is reported as AUTHORIZATION_ERROR, not as a separate code.
        LogUtils.e(TAG, "SSL pinning error");
        ReadIDData.setTaskId(null);
        ReadIDData.clearAllData(true);
        ReadIDData.setError(ErrorCode.AUTHORIZATION_ERROR);
        backTo(Cancel.class);
    }

    /**
     * This method will cleanup the current process and set the error
     * to {@link ErrorCode#UNKNOWN_ERROR} and will return via the method
     * {@code backTo(Cancel.class)}.
     */
    protected void returnUnknownError() {
        LogUtils.w(TAG, "Unknown error");
        ReadIDData.setTaskId(null);
        ReadIDData.clearAllData(true);
        ReadIDData.setError(ErrorCode.UNKNOWN_ERROR);
        backTo(Cancel.class);
    }

    /**
     * This method will clear the task id, set the error
     * to {@link ErrorCode#NO_CHIP} and will return via the method
     * {@code backTo(Cancel.class)}.
     */
    protected void returnNoChipError() {
        LogUtils.e(TAG, "No chip");
        // Unlike the other error returns, this one keeps the collected data.
        ReadIDData.setTaskId(null);
        ReadIDData.setError(ErrorCode.NO_CHIP);
        backTo(Cancel.class);
    }

    /**
     * Remote logging stays on only for local sessions (no access key or token) with logging
     * enabled and Gson on the classpath. In every other case it is disabled.
     */
    protected void restartReadIDAnalytics(@NonNull ReadIDSession readIDSession) {
        if (configuration != null && configuration.getAccessKey() == null && configuration.getOAuthToken() == null
                && LoggerConfiguration.getInstance().isEnabled()) {
            // Restart ReadID-Analytics when needed
            LogUtils.d(TAG, "Restart ReadID analytics");

            try {
                // Check if GSON is available to support HTTPTransmitters
                Class.forName("com.google.gson.Gson");
            } catch (ClassNotFoundException e) {
                // Disable ReadID-Analytics if GSON is not in dependencies!
                LoggerConfiguration.getInstance().setEnabled(false);
                LogUtils.e(TAG, "ReadID-Analytics is disabled! Dependency 'com.google.code.gson:gson' is missing!");
            }
        } else {
            // Disable ReadID-Analytics when a server session is used or no configuration is available
            LoggerConfiguration.getInstance().setEnabled(false);
        }

        // Call create to restart or stop RemoteLogger if not enabled
        RemoteLogger.create(getContext(), readIDSession);
    }

    protected boolean isReadIDSessionExpired() {
        ReadIDSession readIDSession = ReadIDData.getReadIDSession();
        // No stored session counts as expired. Only client-server sessions can expire; a local
        // session never does.
        return readIDSession == null ||
                (readIDSession instanceof ClientServerReadIDSession && ((ClientServerReadIDSession) readIDSession).isExpired());
    }

    protected boolean isReadIDSessionCommitted() {
        ReadIDSession readIDSession = ReadIDData.getReadIDSession();
        // No stored session counts as committed. A local session never does; a client-server
        // session does once its status is anything but UNCOMMITTED.
        return readIDSession == null ||
                (readIDSession instanceof ClientServerReadIDSession && ((ClientServerReadIDSession) readIDSession).getCommitStatus() != Committable.CommitStatus.UNCOMMITTED);
    }

    /**
     * Returns true only when a server factory was started and progress is showing. Returns false
     * for local mode, for a reusable server session, or after routing to an error screen.
     */
    protected boolean startReadIDSessionFactory() {
        if (configuration == null) {
            LogUtils.e(TAG, "startReadIDSessionFactory: configuration == null");
            returnSessionExpiredError();
            return false;
        }

        // We don't need to start session connector
        if (configuration.getAccessKey() == null && configuration.getOAuthToken() == null) {
            // Start local session, if not available yet
            if (ReadIDData.getReadIDSession() == null) {
                LogUtils.i(TAG, "Use local ReadIDSession");
                ReadIDData.setReadIDSession(new ReadIDSession());
            }
            showProgress(false);
            return false;
        }

        // Check session connection is available
        if (connectionListenerWrapper == null) {
            LogUtils.e(TAG, "startReadIDSessionFactory: connectionListenerWrapper == null");
            returnSessionExpiredError();
            return false;
        }

        // Check and restart if necessary
        if (!isReadIDSessionExpired() && !isReadIDSessionCommitted()) {
            showProgress(false);
            return false;
        }
        LogUtils.i(TAG, "Start ReadIDSession factory");

        // Create new session factory if necessary
        if (mrtdSessionFactoryWrapper == null) {
            // Setup pinning if necessary
            if (configuration.isPinningEnabled()) {
                Context context = getContext();
                if (context == null) {
                    returnSecurityError();
                    return false;
                }

                // Setup pinning with readID certificates.
                try {
                    // Pinning is set up before the factory is created, so its requests use the
                    // bundled certificates. Any failure here ends as a security error.
                    HttpRequest.setupPinning(context, R.raw.readid_certificates);
                } catch (CertificateException e) {
                    returnSecurityError();
                    return false;
                }
            }

            // Create session factory
            MRTDConnectorConfiguration connectorConfiguration = new MRTDConnectorConfiguration();
            try {
                connectorConfiguration.setBaseURL(new URL(configuration.getBaseUrl()));
                if (configuration.getAccessKey() != null) {
                    connectorConfiguration.setAccessKey(configuration.getAccessKey());
                }
                if (configuration.getOAuthToken() != null) {
                    connectorConfiguration.setOAuthToken(configuration.getOAuthToken());
                }
            } catch (MalformedURLException e) {
                LogUtils.e(TAG, "Malformed URL configuring MRTD session factory: " + e.getMessage(), e);
                returnUnknownError();
                return false;
            }

            mrtdSessionFactoryWrapper = new SessionFactoryWrapper(new MRTDSessionFactory(connectorConfiguration));
        } else {
            // Stop current factory and start new request
            mrtdSessionFactoryWrapper.shutdown();
        }

        // Start session factory
        showProgress(true);
        // This registration is undone in stopReadIDSessionFactory, which runs on every onStop.
        mrtdSessionFactoryWrapper.addListener(connectionListenerWrapper.getSessionFactoryStatusListener());
        mrtdSessionFactoryWrapper.start();
        return true;
    }

    protected void stopReadIDSessionFactory() {
        // We didn't start the session factory
        if (mrtdSessionFactoryWrapper == null || connectionListenerWrapper == null) {
            return;
        }
        LogUtils.i(TAG, "Stop ReadIDSession factory");

        // Stop the session factory (to fetch new sessions) on this fragment closes
        mrtdSessionFactoryWrapper.removeListener(connectionListenerWrapper.getSessionFactoryStatusListener());
        mrtdSessionFactoryWrapper.shutdown();
        // Clearing the reference makes the next start build a new factory and repeat the pinning
        // setup.
        mrtdSessionFactoryWrapper = null;
    }

    // ::: CONNECTIONLISTENER ::::::::::::::::::::::::::::::::::::::::::::::::

    @Override
    public void factoryReady() {
        // Callbacks can arrive after the fragment is detached or the factory was stopped; both
        // null checks make them no-ops. Only one session is taken, after which the factory is
        // stopped.
        Context context = getContext();
        if (context != null && mrtdSessionFactoryWrapper != null) {
            // Grab the session from the session factory
            if (mrtdSessionFactoryWrapper.isSessionAvailable()) {
                LogUtils.i(TAG, "Got ReadIDSession from server");
                ReadIDData.setReadIDSession(mrtdSessionFactoryWrapper.newSession(context));
                stopReadIDSessionFactory();
                showProgress(false);
            }
        }
    }

    @Override
    public void factoryUnavailable() {
        LogUtils.i(TAG, "ReadIDSession unavailable");
        // The factory is left running and the progress bar stays visible while no session is
        // available.
        showProgress(true);
    }

    @Override
    public void factoryError(@Nullable final Throwable err) {
        LogUtils.w(TAG, "ReadIDSession factory error: " + (err == null ? "" : err.getMessage()));
        // Several errors may arrive from one factory run. The flag lets only the first open a
        // dialog until the user retries.
        if (!hasReadIDSessionError) {
            hasReadIDSessionError = true;

            // Show error dialog with "try again" button
            stopReadIDSessionFactory();
            // Passing true makes an unclassified factory error end as UNKNOWN_ERROR rather than
            // depending on the session state.
            handleError(err, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry asking for Session
                    hasReadIDSessionError = false;
                    startReadIDSessionFactory();
                }
            }, true);
        }
    }

    @Override
    public void requestSucceeded(@Nullable final ReadIDSession result) {
        LogUtils.i(TAG, "Committed ReadIDSession");

        // Stop current progress and store the resulting session
        ReadIDData.setReadIDSession(result);
        showProgress(false);
    }

    @Override
    public void onError(@Nullable final Throwable err) {
        LogUtils.w(TAG, "ReadIDSession commit error: " + (err == null ? "" : err.getMessage()));

        // Show error dialog with "try again" button
        handleError(err, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry commit, if possible
                ReadIDSession readIDSession = ReadIDData.getReadIDSession();
                if (readIDSession instanceof Committable && connectionListenerWrapper != null) {
                    try {
                        ((Committable) readIDSession).commit(connectionListenerWrapper.getCompletionHandler(), connectionListenerWrapper.getErrorHandler());
                    } catch (IllegalStateException e) {
                        returnSessionExpiredError();
                    }
                } else {
                    returnSessionExpiredError();
                }
            }
        }, false);
    }

    /**
     * Order matters here. SSL failures are checked first, so a pinning or handshake failure leaves
     * as a security error even while offline. The connectivity check comes before the exception
     * types, so an UnknownHostException or timeout while offline gives the retry dialog instead of
     * ending the flow. Only that offline branch uses tryAgainLink; every other branch leaves
     * through Cancel. For an error that matches nothing, a factory error always counts as unknown.
     * A commit error counts as unknown only while the stored session is still unexpired and
     * uncommitted, and as session expired otherwise.
     */
    protected void handleError(@Nullable Throwable err, @NonNull DialogInterface.OnClickListener tryAgainLink, boolean isFactoryError) {
        // Error is an instance of an SSL error
        if (err instanceof SSLHandshakeException || err instanceof SSLProtocolException) {
            returnSecurityError();
        }

        // Network connection was not available
        else if (!isConnected(getContext())) {
            // Notify user that network connection is not available.
            showConnectionError(tryAgainLink);
        }

        // Check for connection errors
        else if (err instanceof UnknownHostException || err instanceof SocketTimeoutException) {
            // Error is an instance of an connection error.
            // Return and notify user that an server related error is occured.
            returnServiceUnavailableError();
        } else if (err instanceof IllegalArgumentException) {
            returnServerError();
        }

        // Check for server based error message
        else if (err instanceof HttpException) {
            // 401 maps to AUTHORIZATION_ERROR and 500 to 599 map to SERVER_ERROR. Any other code,
            // such as 403 or 404, falls through to UNKNOWN_ERROR.
            int httpResponseCode = ((HttpException) err).getResponseCode();
            if (httpResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Return and notify user that the OAuth or DeveloperAccount is not valid.
                returnAuthorizationError();
            } else if (httpResponseCode >= 500 && httpResponseCode < 600) {
                // Return and notify user that an server related error is occurred.
                // Example: HTTP_INTERNAL_ERROR
                returnServerError();
            } else {
                // Return and notify user that an unknown server related error is occurred.
                returnUnknownError();
            }
        }

        // Notify the user that we got an unknown error from somewhere
        else if (isFactoryError || !isReadIDSessionExpired() && !isReadIDSessionCommitted()) {
            // Return and notify user that an unknown server related error is occurred.
            returnUnknownError();
        } else {
            // Return and notify user that the session expired.
            returnSessionExpiredError();
        }
    }

    /**
     * A null context or missing ConnectivityManager yields false. handleError treats that as
     * offline and shows the connection dialog.
     */
    private boolean isConnected(@Nullable Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                return activeNetwork != null && activeNetwork.isConnected();
            }
        }
        return false;
    }

    /**
     * Shows a progress bar in the UI. The user is unable to interact with the application
     *
     * @param show If true, show progress, otherwise hide progress
     */
    protected void showProgress(final boolean show) {
        Activity activity = getActivity();
        // The field is copied when the call is made, so a later onDestroyView clearing it does not
        // affect the posted runnable.
        final ProgressBar progressBar = pbProgress;
        if (activity != null && progressBar != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    // ::: DEBUG INFORMATION :::::::::::::::::::::::::::::::::::::::::::::::::

    /**
     * This method sends the debug log of the app to an
     * email-client from the device for debugging purposes, if enabled in the {@link Configuration}.
     */
    protected void sendDebugLog() {
        LogUtils.i(TAG, "Send debug log");

        Context context = getContext();
        if (context == null) {
            return;
        }
        try {
            // Request package info from android OS
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // Grab logging files to be sent
            File debugLogFile = ReadIDData.writeDebugFile(
                    context,
                    "debuglog.txt",
                    getString(
                            R.string.readid_send_debug_log_file_text,
                            context.getPackageName(),
                            info.versionName,
                            PackageInfoCompat.getLongVersionCode(info),
                            "1.24.2",
                            executeProcess(new String[]{"logcat", "-d"}),
                            executeProcess(new String[]{"getprop"})
                    )
            );
            File apduLogFile = new File(new File(context.getFilesDir(), "logs"), "apdulog.txt");

            // Setup intent for action to send email
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // The rfc822 type limits the chooser to apps that handle mail.
            intent.setType("message/rfc822");

            // Add receiver email address
            if (configuration != null && configuration.getDebugEmailAddress() != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{configuration.getDebugEmailAddress()});
            }

            // Add other email data
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.readid_send_debug_log_mail_title));
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.readid_send_debug_log_mail_text));

            // Add attachment to email, if possible
            if ((debugLogFile != null && debugLogFile.exists()) || apduLogFile.exists()) {
                ArrayList<Uri> uris = new ArrayList<>();
                if (debugLogFile != null && debugLogFile.exists()) {
                    // The authority must match a FileProvider declared as
                    // "<package>.fileprovider". Otherwise getUriForFile throws, and the outer
                    // catch reports a send error.
                    uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", debugLogFile));
                }
                if (apduLogFile.exists()) {
                    uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apduLogFile));
                }

                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }

            // Create email intent via OS
            try {
                startActivity(Intent.createChooser(intent, getString(R.string.readid_send_debug_log_title)));
            } catch (ActivityNotFoundException e) {
                // No app accepts the intent; the user is told with a toast instead.
                Toast.makeText(context, getString(R.string.readid_send_debug_log_no_email_clients), Toast.LENGTH_SHORT).show();
                LogUtils.e(TAG, "sendDebugLog: " + e.getMessage());
            }
        } catch (Exception e) {
            Toast.makeText(context, getString(R.string.readid_send_debug_log_send_error), Toast.LENGTH_SHORT).show();
            LogUtils.e(TAG, "sendDebugLog: " + e.getMessage());
        }
    }

    /**
     * Helper method to execute a command and capture its output.
     *
     * @param cmd Command to execute
     * @return String object containing all data from the executed command
     * @throws IOException exception during command execution.
     */
    @NonNull
    private String executeProcess(@NonNull String[] cmd) throws IOException {
        StringBuilder output = new StringBuilder();

        // Only standard output is captured. Each line, including the last, ends with CRLF, and
        // empty output gives an empty string.
        Process process = Runtime.getRuntime().exec(cmd);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line);
                output.append("\r\n");
            }
        } finally {
            process.destroy();
        }

        return output.toString();
    }

    // ABSTRACT METHODS ==========================================================================

    /**
     * Method to get the back navigation. The Fragment Class found by this method is used
     * by the back button set up in {@link BaseFragment#initViews(View, int)}.
     * <p>
     * Only called when using the navigation button in the header of a Fragment.
     *
     * @return The Fragment class (as Class<? extend Fragment>) to navigate to.
     */
    @Nullable
    public abstract Class<? extends Fragment> getBackFragmentClass();

    /**
     * Method to get the next fragment in the ReadID SDK flow
     *
     * @return Target next fragment.
     */
    @Nullable
    public abstract Class<? extends Fragment> getNextFragmentClass();

    /**
     * Method to get Arguments to be applied to next fragment.
     *
     * @return Target new arguments, or null for no arguments.
     */
    @Nullable
    public abstract Bundle getNextFragmentArguments();
}
