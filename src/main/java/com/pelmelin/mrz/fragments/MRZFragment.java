package com.pelmelin.mrz.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.DocumentInfo;
import com.pelmelin.core.configuration.DocumentType;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.configuration.MRZConfiguration;
import com.pelmelin.core.configuration.MRZCorrectnessMode;
import com.pelmelin.core.configuration.MRZResultMode;
import com.pelmelin.core.events.MRZCameraPermissionDeclined;
import com.pelmelin.core.events.MRZCameraPermissionGranted;
import com.pelmelin.core.events.MRZFinished;
import com.pelmelin.core.events.MRZHelpClicked;
import com.pelmelin.core.events.MRZManualInputClicked;
import com.pelmelin.core.events.MRZProcessFinished;
import com.pelmelin.core.events.MRZStarted;
import com.pelmelin.core.events.MRZTorchClicked;
import com.pelmelin.core.fragments.BaseFragment;
import com.pelmelin.core.fragments.Cancel;
import com.pelmelin.core.fragments.Finish;
import com.pelmelin.core.results.EDLNFCAccessKey;
import com.pelmelin.core.results.ErrorCode;
import com.pelmelin.core.results.ICAONFCAccessKey;
import com.pelmelin.core.results.NFCAccessKey;
import com.pelmelin.core.utils.DocumentTypeUtils;
import com.pelmelin.core.utils.InstructionsUtils;
import com.pelmelin.core.utils.LogUtils;
import com.pelmelin.mrz.R;
import com.pelmelin.mrz.activities.MRZActivity;
import com.pelmelin.mrz.components.MRZAnimationTopic;
import com.pelmelin.mrz.results.MRZResultPublisher;

import java.util.LinkedList;
import java.util.List;

import nl.galtatia.iddoc.connector.api.Committable;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.ocr.cameramanager.CameraManager;
import nl.galtatia.ocr.engine.OCREngine;
import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZData;
import nl.galtatia.ocr.engine.mrz.cnis.CNISData;
import nl.galtatia.ocr.engine.mrz.edl.EDLData;
import nl.galtatia.ocr.engine.mrz.edl.EDLFraData;
import nl.galtatia.ocr.engine.mrz.icao.MRVAData;
import nl.galtatia.ocr.engine.mrz.icao.MRVBData;
import nl.galtatia.ocr.engine.mrz.icao.TD1Data;
import nl.galtatia.ocr.engine.mrz.icao.TD2Data;
import nl.galtatia.ocr.engine.mrz.icao.TD3Data;
import nl.galtatia.ocr.engine.mrz.icao.TDData;
import nl.galtatia.ocr.engine.mrz.vehicle.VehicleData;
import nl.galtatia.ocr.engine.mrz.vehicle.VehicleFraData;
import nl.galtatia.ocr.mrzocrview.DefaultCorrectnessCriterion;
import nl.galtatia.ocr.mrzocrview.MRZOCRView;

/**
 * Fragment, which scans the MRZ of a document and derives the NFC access key from it. The scan
 * is set up according to the {@link MRZConfiguration}.
 */
@Keep
public class MRZFragment extends BaseFragment implements MRZOCRView.OCRListener {

  /**
   * Tag used for logging.
   */
  private static final String TAG = "mrz_scan";
  /**
   * Code used for requesting camera permission.
   */
  private static final int REQUEST_CODE_CAMERA_PERMISSION = 0;
  /**
   * Key for whether the torch was on.
   */
  private static final String INSTANCE_STATE_TORCH_WAS_ON = "instance_state_torch_was_on";
  /**
   * The aspect ratio for an ID card.
   */
  private static final float ASPECT_RATIO_ID_CARD = (float) 1.6;
  /**
   * The aspect ratio for a passport.
   */
  private static final float ASPECT_RATIO_PASSPORT = (float) 1.5;
  /**
   * The aspect ratio for a visa.
   */
  private static final float ASPECT_RATIO_VISA = (float) 1.4;
  /**
   * The aspect ratio for a drivers license.
   */
  private static final float ASPECT_RATIO_DRIVERS_LICENSE = (float) 1.6;
  /**
   * The aspect ratio for a vehicle registration.
   */
  private static final float ASPECT_RATIO_VEHICLE_REGISTRATION = (float) 1.5;
  /**
   * The OCRView which is used to get MRZ data from the document.
   */
  private MRZOCRView mrzocrView;
  /**
   * The view, which acts as the box containing the preview and wireframe.
   */
  private RelativeLayout rlCameraPreviewBox;
  /**
   * The view, which acts as the wireframe guiding the user how to place the document.
   */
  private LinearLayout wireframe;
  /**
   * The text view, which reminds the user to point to the MRZ format.
   */
  private TextView tvMrz;
  /**
   * The image view, which the user can click to toggle the torch.
   */
  private ImageView ivTorch;
  /**
   * The view group containing the OCR views.
   */
  private RelativeLayout rlOCRViews;
  /**
   * Time at which we started the OCR. See {@code MRZFragment.startOCR()}.
   */
  private long startOCRTime = 0;
  /**
   * The time at which the OCR engine started yielding results that look like MRZ data.
   */
  private long lettersSeenTime = 0;
  /**
   * The user's choice of torch, remembered while the fragment is paused.
   */
  private boolean torchWasOn = false;
  /**
   * The last data used to create a result.
   */
  private MRZData lastBestMRZData = null;
  /**
   * The criterion used to determine whether a good enough result has been found.
   */
  private DefaultCorrectnessCriterion correctnessCriterion;
  /**
   * Whether a screen containing the results is shown currently.
   */
  private boolean showsResult = false;
  /**
   * Whether or not the permission request has started.
   */
  protected boolean permissionRequestStarted = false;

  /**
   * Initializes MRZOCRView
   */
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.readid_fragment_mrz, container, false);

    if (savedInstanceState != null) {
      // The restored torch choice is applied in startOCR.
      torchWasOn = savedInstanceState.getBoolean(INSTANCE_STATE_TORCH_WAS_ON);
    }

    initViews(view, 0);
    return view;
  }

  @Override
  protected void initViews(@NonNull View view, int buttonText) {
    super.initViews(view, buttonText);

    // Show the progress bar until the the camera is ready
    showProgress(true);

    rlOCRViews = view.findViewById(R.id.rlOCRViews);
    // Kept hidden until startOCR shows the views.
    rlOCRViews.setVisibility(View.GONE);

    mrzocrView = view.findViewById(R.id.mrzOcrView);
    rlCameraPreviewBox = view.findViewById(R.id.rlCameraPreviewBox);
    wireframe = view.findViewById(R.id.wireframe);
    tvMrz = view.findViewById(R.id.tvMrz);

    // Initialize details of the OCRView
    if (mrzConfiguration != null) {
      List<Pair<Integer, Integer>> allowedSizes = new LinkedList<>();

      // The allowed sizes are the union of the shown buttons and the allowed types;
      // addDocumentType skips sizes that are already present.
      for (DocumentType documentType : mrzConfiguration.getShownDocumentTypeButtons()) {
        addDocumentType(allowedSizes, documentType);
      }
      for (DocumentType documentType : mrzConfiguration.getAllowedDocumentTypes()) {
        addDocumentType(allowedSizes, documentType);
      }

      LogUtils.i(TAG, "Allowed MRZ sizes:");
      for (Pair<Integer, Integer> size : allowedSizes) {
        LogUtils.i(TAG, size.first + "x" + size.second);
      }

      mrzocrView.setAllowedSizes(allowedSizes);
      // Maps by ordinal, so OCREngine.Diligence must declare its constants in the same order as
      // the configuration's diligence enum; reordering either one silently changes the diligence
      // used.
      mrzocrView.setDiligence(OCREngine.Diligence.values()[mrzConfiguration.getDiligence().ordinal()]);
      correctnessCriterion = new DefaultCorrectnessCriterion(
          mrzConfiguration.isCheckMRZFieldScoresEnabled(),
          mrzConfiguration.isCheckMRZCheckDigitsEnabled(),
          mrzConfiguration.isCheckMRZAssumptionsEnabled(),
          null
      );
      mrzocrView.setTouchToFocusEnabled(mrzConfiguration.isTouchToFocusEnabled());
    }
    mrzocrView.setFocusAndMeteringViews(new View[]{view.findViewById(R.id.focusArea)});

    // Set the font typeface
    Context context = getContext();
    if (context != null) {
      tvMrz.setTypeface(ResourcesCompat.getFont(context, R.font.readid_ocr_b));
    }

    // Set the torch button
    ivTorch = view.findViewById(R.id.ivTorch);
    if (mrzocrView.isTorchAvailable()) {
      ivTorch.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          trackEvent(new MRZTorchClicked());
          torchClicked();
        }
      });
      ivTorch.setVisibility(View.VISIBLE);
    } else {
      ivTorch.setVisibility(View.GONE);
    }

    // Set the manual input button
    ImageView ivManualInput = view.findViewById(R.id.ivManualInput);
    // Whether to show the button is decided once, using the document type known when the view is
    // created.
    if (mrzConfiguration != null && mrzConfiguration.isManualInputEnabled() && hasDocumentChip()) {
      ivManualInput.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          trackEvent(new MRZManualInputClicked());
          showManualInput();
        }
      });
      ivManualInput.setVisibility(View.VISIBLE);
    } else {
      ivManualInput.setVisibility(View.GONE);
    }

    // Set the show instruction button
    ImageView ivReplay = view.findViewById(R.id.ivReplay);
    if (configuration != null && configuration.isShowInstructionButtonEnabled()) {
      ivReplay.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          trackEvent(new MRZHelpClicked());
          replay();
        }
      });
      ivReplay.setVisibility(View.VISIBLE);
    } else {
      ivReplay.setVisibility(View.GONE);
    }

    if (context != null && resourcesConfiguration != null) {
      ivTorch.setImageTintList(resourcesConfiguration.getIconButtonState(context));
      ivManualInput.setImageTintList(resourcesConfiguration.getIconButtonState(context));
      ivReplay.setImageTintList(resourcesConfiguration.getIconButtonState(context));
    }
  }

  /**
   * Start the OCR operation, if not in the process of reading a chip already.
   */
  @Override
  public void onStart() {
    super.onStart();

    // When returning after a chip has been read, the scan is not restarted and the stored data is
    // kept. Otherwise, data from earlier scans is cleared before a new scan starts 500 ms later.
    if (!ReadIDData.isChipRead()) {
      ReadIDData.clearAllData(false);

      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          startOCR();
        }
      }, 500);
    }
  }

  /**
   * Stop the OCR operation.
   */
  @Override
  public void onStop() {
    super.onStop();
    stopOCR();
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putBoolean(INSTANCE_STATE_TORCH_WAS_ON, torchWasOn);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // The listener is detached before the views are released, so OCR callbacks no longer reach
    // this fragment.
    if (mrzocrView != null) {
      mrzocrView.setListener(null);
    }

    rlOCRViews = null;
    mrzocrView = null;
    rlCameraPreviewBox = null;
    wireframe = null;
    tvMrz = null;
    ivTorch = null;
  }

  /**
   * Track the started event, unless returning from a camera permission request.
   */
  @Override
  protected void trackFragmentStartedEvent() {
    // This ensures the second screen visit entry does not get tracked due to the camera permission
    if (!permissionRequestStarted) {
      trackEvent(new MRZStarted());
    }
    permissionRequestStarted = false;
    super.trackFragmentStartedEvent();
  }

  /**
   * Track the paused event.
   */
  @Override
  protected void trackFragmentPausedEvent() {
    trackEvent(new MRZFinished("paused"));
    super.trackFragmentPausedEvent();
  }

  @Override
  public void trackFragmentCanceledEvent() {
    trackEvent(new MRZFinished("canceled"));

    // MRZProcessFinished is tracked only when cancelling leaves the MRZ process entirely: there
    // are no instructions and no document selection to return to. This matches the Cancel branch
    // of getBackFragmentClass.
    if (!InstructionsUtils.shouldShowInstructions(
        getContext(),
        configuration,
        MRZAnimationTopic.getInstance(),
        internalDocumentType)
        && mrzConfiguration != null
        && mrzConfiguration.getShownDocumentTypeButtons().size() <= 1
    ) {
      trackEvent(new MRZProcessFinished());
    }
    super.trackFragmentCanceledEvent();
  }

  /**
   * Track the succeeded event together with the type of the scanned document.
   */
  @Override
  protected void trackFragmentSucceededEvent() {
    // Stays null when internalDocumentType is null or not one of the listed cases.
    String documentType = null;

    if (internalDocumentType != null) {
      switch (internalDocumentType) {
        case ID_CARD:
          documentType = "id_card";
          break;
        case PASSPORT:
          documentType = "passport";
          break;
        case DRIVERS_LICENSE:
          documentType = "drivers_license";
          break;
        case DRIVERS_LICENSE_FRA:
          documentType = "french_drivers_license";
          break;
        case VISA:
          documentType = "visa";
          break;
        case VEHICLE_REGISTRATION:
          documentType = "vehicle_registration";
          break;
        case CNIS:
          documentType = "cnis";
          break;
      }
    }

    trackEvent(new MRZFinished("succeeded", documentType));
    // Without a result screen, the MRZ process ends here.
    if (mrzConfiguration != null && mrzConfiguration.getMRZResultMode() == MRZResultMode.NONE) {
      trackEvent(new MRZProcessFinished());
    }
    super.trackFragmentSucceededEvent();
  }

  /**
   * Start the OCR.
   */
  protected void startOCR() {
    LogUtils.i(TAG, "Start OCR");
    // OCR starts only when startReadIDSessionFactory returns false and a session exists;
    // factoryReady calls this method again.
    if (!startReadIDSessionFactory() && ReadIDData.getReadIDSession() != null) {
      if (rlOCRViews != null) {
        rlOCRViews.setVisibility(View.VISIBLE);
      }

      showProgress(false);

      // When permission is missing, the request is started here and onRequestPermissionsResult
      // calls this method again once it is granted.
      if (checkAndAskForCameraPermissionIfNeeded() && mrzocrView != null) {
        restartReadIDAnalytics(ReadIDData.getReadIDSession());
        startManualInputHintTimer();

        // Resetting the criterion keeps results from a previous run from counting toward this one.
        if (correctnessCriterion != null) {
          correctnessCriterion.reset();
        }
        mrzocrView.setCorrectnessCriterion(correctnessCriterion);
        mrzocrView.setListener(this);
        mrzocrView.setReadIDSession(ReadIDData.getReadIDSession());
        mrzocrView.start();
        LogUtils.i(TAG, "MRZOCRView started");

        setPreviewAndWireframeSize();
        // Reapplies the torch choice, including the one restored from saved state.
        setTorchOn(torchWasOn);

        // The timers restart with each run; lettersSeenTime is set on the first visible MRZ.
        startOCRTime = System.currentTimeMillis();
        lettersSeenTime = 0;
        showsResult = false;
      }
    }
  }

  /**
   * Stop the OCR.
   */
  private void stopOCR() {
    LogUtils.i(TAG, "Stop OCR");
    // Removes every pending callback on handler, including the delayed start, the preview size
    // retries and the manual input hint timer.
    handler.removeCallbacksAndMessages(null);

    if (mrzocrView != null) {
      mrzocrView.stop();
      // The view's torch is switched off directly, so torchWasOn keeps the user's choice and
      // startOCR can turn it back on.
      mrzocrView.setTorchOn(false);
      LogUtils.i(TAG, "MRZOCRView stopped");
    }
  }

  /*
   * Permission handling.
   */

  /**
   * Request camera permission if it's not granted, return whether or not the permission was granted.
   *
   * @return true if the permission is granted.
   */
  private boolean checkAndAskForCameraPermissionIfNeeded() {
    Context context = getContext();
    if (context == null) return false;

    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED) {
      return true;
    } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
      showCameraPermissionError();
    } else {
      permissionRequestStarted = true;
      requestPermissions(new String[]{Manifest.permission.CAMERA},
          REQUEST_CODE_CAMERA_PERMISSION);
      LogUtils.i(TAG, "Requesting camera permission...");
    }
    return false;
  }

  /**
   * Show the camera permission denied error dialog.
   */
  private void showCameraPermissionError() {
    if (getContext() == null || !isAdded()) return;

    // The rationale flag is true when the user has denied the permission once but the system
    // dialog can still be shown. Otherwise the system no longer asks, so the user is sent to the
    // app settings instead.
    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
      showCancelDialog(
          R.string.readid_permission_required_error_title,
          R.string.readid_camera_permission_error_message,
          R.string.readid_cancel,
          R.string.readid_ok,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              permissionRequestStarted = true;
              requestPermissions(new String[]{Manifest.permission.CAMERA},
                  REQUEST_CODE_CAMERA_PERMISSION);
            }
          }
      );
      LogUtils.i(TAG, getString(R.string.readid_camera_permission_error_message));
    } else {
      String message = String.format(
          "%s %s",
          getString(R.string.readid_camera_permission_error_message),
          getString(R.string.readid_grant_permission_in_app_settings)
      );

      showDialog(
          getString(R.string.readid_permission_required_error_title),
          message,
          R.string.readid_settings,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Activity activity = getActivity();
              if (activity != null) {
                Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())
                );
                startActivity(intent);
              }
            }
          },
          R.string.readid_cancel,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Records the error, tracks the cancel and clears the data before returning to
              // Cancel.
              ReadIDData.setError(ErrorCode.CAMERA_PERMISSION_DENIED);
              trackFragmentCanceledEvent();
              ReadIDData.clearAllData(false);
              backTo(Cancel.class);
            }
          }
      );
      LogUtils.i(TAG, message);
    }
  }

  /**
   * Handle the user choosing whether or not to give camera permission.
   *
   * @param requestCode  the request code.
   * @param permissions  the permissions.
   * @param grantResults the results of the permissions requests (PERMISSION_GRANTED or
   *                     PERMISSION_DENIED)
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
      // An empty result array means the request was interrupted, and it is treated as a denial.
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        LogUtils.i(TAG, "Camera permission granted");
        trackEvent(new MRZCameraPermissionGranted());
        startOCR();
      } else {
        LogUtils.w(TAG, "Camera permission denied");
        trackEvent(new MRZCameraPermissionDeclined());
        showCameraPermissionError();
      }
    }
  }

  /**
   * Adds the MRZ sizes of this document type to the list of allowed sizes, if they aren't
   * already present.
   */
  private void addDocumentType(@NonNull List<Pair<Integer, Integer>> allowedSizes,
      @NonNull DocumentType documentType) {
    // Pairs are (lines, characters per line). Pair compares by value, so contains finds equal
    // sizes that were created separately.
    Pair<Integer, Integer> td3Size = new Pair<>(2, 44);
    Pair<Integer, Integer> td1Size = new Pair<>(3, 30);
    Pair<Integer, Integer> td2Size = new Pair<>(2, 36);
    Pair<Integer, Integer> edlSize = new Pair<>(1, 30);

    // Each type registers its MRZ sizes. A visa registers both the 2x44 and the 2x36 layout.
    if (documentType == DocumentType.PASSPORT || documentType == DocumentType.VEHICLE_REGISTRATION) {
      // If PASSPORT or VEHICLE_REGISTRATION, check whether the TD3 size is present.
      if (!allowedSizes.contains(td3Size)) {
        allowedSizes.add(td3Size);
      }
    } else if (documentType == DocumentType.ID_CARD) {
      // If ID_CARD, check whether TD1 or TD2 is present.
      if (!allowedSizes.contains(td1Size)) {
        allowedSizes.add(td1Size);
      }

      if (!allowedSizes.contains(td2Size)) {
        allowedSizes.add(td2Size);
      }
    } else if (documentType == DocumentType.DRIVERS_LICENSE) {
      if (!allowedSizes.contains(edlSize)) {
        allowedSizes.add(edlSize);
      }
    } else if (documentType == DocumentType.VISA) {
      if (!allowedSizes.contains(td3Size)) {
        allowedSizes.add(td3Size);
      }
      if (!allowedSizes.contains(td2Size)) {
        allowedSizes.add(td2Size);
      }
    }
  }

  /**
   * Show the instructions again to explain to the user how this fragment works.
   */
  protected void replay() {
    LogUtils.i(TAG, "Replay MRZ animation");

    Bundle bundle = getFragmentArguments();
    // The same argument key is set in getBackFragmentClass for the animation fragment.
    bundle.putSerializable("argument_animation_topic", MRZAnimationTopic.getInstance());

    // Leaving for the help screen is tracked as a cancel of this scan.
    trackFragmentCanceledEvent();
    nextTo(MRZHelpFragment.class, bundle, true);
  }

  /**
   * Scales the layout of the preview and wireframe. As long as the view is not ready or the
   * preview size is not known yet, this is retried after a delay.
   */
  protected void setPreviewAndWireframeSize() {
    // The preview size stays 0 until the camera reports it, and it is used as a divisor below, so
    // this retries every 100 ms until the sizes and the views are available.
    if (getContext() == null || !isAdded() || wireframe == null
        || mrzocrView == null || mrzocrView.getPreviewWidth() == 0
        || mrzocrView.getPreviewHeight() == 0) {
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          setPreviewAndWireframeSize();
        }
      }, 100);
      return;
    }

    // Example: a 1280x720 preview in a 1080x1920 view gives scaleX 0.84375 and scaleY 2.667, so
    // the scaling is 0.84375. That yields a width of 1080 and a height of 1080 / 1.778 = 607.5,
    // rounded to a box of 1080x608.
    float scaling = getScaling();
    float previewRatio = (float) mrzocrView.getPreviewWidth() / mrzocrView.getPreviewHeight();
    float newWidth = mrzocrView.getPreviewWidth() * scaling;
    float newHeight = newWidth / previewRatio;
    // If scaling by width overflows the view height, scale by height instead and derive the width
    // from the preview ratio.
    if (newHeight > mrzocrView.getHeight()) {
      newHeight = mrzocrView.getPreviewHeight() * scaling;
      newWidth = newHeight * previewRatio;
    }

    ViewGroup.LayoutParams params = rlCameraPreviewBox.getLayoutParams();
    params.width = Math.round(newWidth);
    params.height = Math.round(newHeight);

    float aspectRatio;
    String mrzHint;
    if (internalDocumentType == InternalDocumentType.ID_CARD) {
      aspectRatio = ASPECT_RATIO_ID_CARD;
      mrzHint = getString(R.string.readid_id_card_mrz_placeholder);
    } else if (internalDocumentType == InternalDocumentType.DRIVERS_LICENSE) {
      aspectRatio = ASPECT_RATIO_DRIVERS_LICENSE;
      mrzHint = getString(R.string.readid_drivers_license_mrz_placeholder);
    } else if (internalDocumentType == InternalDocumentType.VEHICLE_REGISTRATION) {
      aspectRatio = ASPECT_RATIO_VEHICLE_REGISTRATION;
      mrzHint = getString(R.string.readid_vehicle_registration_mrz_placeholder);
    } else if (internalDocumentType == InternalDocumentType.VISA) {
      aspectRatio = ASPECT_RATIO_VISA;
      mrzHint = getString(R.string.readid_visa_mrz_placeholder);
    } else {
      aspectRatio = ASPECT_RATIO_PASSPORT;
      mrzHint = getString(R.string.readid_passport_mrz_placeholder);
    }
    float maxWidth = params.width;
    float maxHeight = params.height;
    // The wireframe is fitted with its height equal to aspectRatio times its width, so the long
    // edge runs vertically. Example: a 1080x608 box with ratio 1.5 gives a width of 608 / 1.5 =
    // 405.3 and a height of 608, before the padding is subtracted.
    if (maxWidth * aspectRatio > maxHeight) {
      maxWidth = maxHeight / aspectRatio;
    } else {
      maxHeight = maxWidth * aspectRatio;
    }
    // Padding is applied on both sides, hence the factor 2.
    float padding = 2 * getResources().getDimension(R.dimen.readid_wireframe_padding);
    int width = Math.round(maxWidth - padding);
    int height = Math.round(maxHeight - padding);
    params = wireframe.getLayoutParams();
    params.width = width;
    params.height = height;

    wireframe.setVisibility(View.VISIBLE);
    tvMrz.setText(mrzHint);
    setFittingTextSize(tvMrz, params.height - padding);

    tvMrz.setVisibility(View.VISIBLE);
    LogUtils.i(TAG, "MRZ preview and wireframe size set");
  }

  /**
   * Returns the scaling factor of the camera preview.
   *
   * @return The scaling factor between the preview size and the actual size
   */
  private float getScaling() {
    final int previewWidth = mrzocrView.getPreviewWidth();
    final int previewHeight = mrzocrView.getPreviewHeight();
    // Returns 1 while the preview size is unknown; the caller only uses it once both sizes are
    // non-zero.
    if (previewWidth > 0 && previewHeight > 0) {
      float scaleX = (float) mrzocrView.getWidth() / previewWidth;
      float scaleY = (float) mrzocrView.getHeight() / previewHeight;
      return Math.min(scaleX, scaleY);
    }
    return 1;
  }

  /**
   * Toggle the torch when it is clicked by the user.
   */
  protected void torchClicked() {
    // Toggles based on the stored choice, which stays valid while the camera is stopped.
    setTorchOn(!torchWasOn);
  }

  /**
   * Turns on the torch and stores the last value the user set it to.
   *
   * @param torchOn whether to turn on or off the torch.
   */
  private void setTorchOn(boolean torchOn) {
    torchWasOn = torchOn;
    if (mrzocrView != null) {
      mrzocrView.setTorchOn(torchWasOn);
      LogUtils.i(TAG, "Set torch on: " + torchWasOn);
    }
    if (ivTorch != null) {
      if (torchWasOn) {
        ivTorch.setImageResource(R.drawable.readid_flash_on);
      } else {
        ivTorch.setImageResource(R.drawable.readid_flash_off);
      }
    }
  }

  /**
   * Called by the MRZOCRView when a result was obtained.
   *
   * @param result the OCR result.
   */
  @Override
  public void onOCRResult(@NonNull OCRResult result) {
    LogUtils.i(TAG, "Got OCR result");
    setMRZData();
  }

  /**
   * Called by the MRZOCRView when printed letters are visible within the preview. Used to show
   * the feedback placeholder correctly.
   *
   * @param visible true if printed letters are visible.
   */
  @Override
  public void mrzVisible(boolean visible) {
    if (tvMrz != null) {
      if (visible) {
        // Only the first sighting after a start or reset is recorded; it drives the net scan time
        // and the OCR timeout.
        if (lettersSeenTime == 0) {
          lettersSeenTime = System.currentTimeMillis();
          LogUtils.i(TAG, "MRZ seen");
        }
        tvMrz.setVisibility(View.GONE);
      } else {
        tvMrz.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Called by the MRZOCRView when the camera reports an error. As the user cannot do anything
   * about this, just log it.
   *
   * @param error the error.
   */
  @Override
  public void onCameraError(@NonNull CameraManager.Error error) {
    LogUtils.e(TAG, "Camera error: " + error.name());
  }

  /**
   * Retrieve the best MRZData, if present and found correct enough. If correct enough, set
   * the access key as found and represent the data.
   */
  private void setMRZData() {
    if (correctnessCriterion == null) {
      return;
    }

    // assign results from OCR engine
    MRZData mrzData = correctnessCriterion.getBestMRZData();

    if (mrzData == null) return;

    // A change in the class of the best read means another document layout is being detected, so
    // the net scan timer and the OCR timeout restart from now.
    if (lastBestMRZData != null && mrzData.getClass() != lastBestMRZData.getClass()) {
      lettersSeenTime = System.currentTimeMillis();
    }
    lastBestMRZData = mrzData;

    DocumentType documentType;
    InternalDocumentType previousDocumentType = internalDocumentType;
    // EDLFraData is tested before EDLData so that it maps to the French driving licence type even
    // though the EDLData branch below also handles it. CNIS maps to the ID_CARD button type but
    // keeps its own internal type.
    if ((mrzData instanceof TD1Data) || (mrzData instanceof TD2Data)) {
      internalDocumentType = InternalDocumentType.ID_CARD;
      documentType = DocumentType.ID_CARD;
    } else if ((mrzData instanceof MRVAData) || (mrzData instanceof MRVBData)) {
      internalDocumentType = InternalDocumentType.VISA;
      documentType = DocumentType.VISA;
    } else if (mrzData instanceof TD3Data) {
      internalDocumentType = InternalDocumentType.PASSPORT;
      documentType = DocumentType.PASSPORT;
    } else if (mrzData instanceof EDLFraData) {
      internalDocumentType = InternalDocumentType.DRIVERS_LICENSE_FRA;
      documentType = DocumentType.DRIVERS_LICENSE;
    } else if (mrzData instanceof EDLData) {
      internalDocumentType = InternalDocumentType.DRIVERS_LICENSE;
      documentType = DocumentType.DRIVERS_LICENSE;
    } else if (mrzData instanceof CNISData) {
        internalDocumentType = InternalDocumentType.CNIS;
        documentType = DocumentType.ID_CARD;
    } else if (mrzData instanceof VehicleData) {
      internalDocumentType = InternalDocumentType.VEHICLE_REGISTRATION;
      documentType = DocumentType.VEHICLE_REGISTRATION;
    } else {
      // Unrecognised data kinds are ignored and the scan continues.
      return;
    }

    // The document type is not allowed, so reset.
    if (mrzConfiguration == null
        || !(mrzConfiguration.getShownDocumentTypeButtons().contains(documentType)
        || mrzConfiguration.getAllowedDocumentTypes().contains(documentType))) {
      // Restore the previous type so hasDocumentChip and the tracked type are not changed by a
      // rejected read, and reset the criterion so the rejected read stops being the best
      // candidate.
      internalDocumentType = previousDocumentType;
      lastBestMRZData = null;
      lettersSeenTime = 0;
      correctnessCriterion.reset();
      LogUtils.i(TAG, "Not allowed MRZ type: " + documentType);
      return;
    }

    // Stores some additional document information in ReadIDData
    DocumentInfo documentInfo = null;

    // Derive the NFCAccessKey from the MRZData, so it can be used for the NFC.
    NFCAccessKey accessKey = null;
    // An access key is derived only for chip documents, judged by the type just detected; visas
    // and the other types without a chip leave accessKey null.
    if (mrzData instanceof TDData) {
      TDData tdMRZData = (TDData) mrzData;

      if (hasDocumentChip()) {
        accessKey = new ICAONFCAccessKey(
            tdMRZData.getDocumentNumber(),
            tdMRZData.getDateOfBirth(),
            tdMRZData.getDateOfExpiry(),
            DocumentTypeUtils.parse(internalDocumentType)
        );
      }

      // Put the document code, issuing state, date of birth and document expiry in the
      // DocumentInfo.
      documentInfo = new DocumentInfo(
          tdMRZData.getDocumentCode(),
          tdMRZData.getIssuingCountry(),
          tdMRZData.getDateOfBirth(),
          tdMRZData.getDateOfExpiry()
      );
    } else if (mrzData instanceof EDLData) {
      EDLData edlMRZData = (EDLData) mrzData;

      // Start with the document code.
      documentInfo = new DocumentInfo(
          edlMRZData.getDocumentCode(),
          null,
          null,
          null
      );

      if (mrzData instanceof EDLFraData) {
        // Put the issuing state and document expiry in the DocumentInfo.
        EDLFraData frEDLData = (EDLFraData) mrzData;
        documentInfo.setIssuingCountry(frEDLData.getIssuingCountry());
        documentInfo.setDateOfExpiry(frEDLData.getDateOfExpiry());
      } else {
        if (hasDocumentChip()) {
          // A non-French driving licence uses its whole MRZ text as the key input.
          accessKey = new EDLNFCAccessKey(edlMRZData.toString());
        }

        // Put the issuing state in the DocumentInfo.
        documentInfo.setIssuingCountry(
            edlMRZData.getDiscretionaryData().substring(0, 3)
        );
      }
    } else if (mrzData instanceof CNISData) {
      CNISData cnisMRZData = (CNISData) mrzData;

      documentInfo = new DocumentInfo(
          cnisMRZData.getDocumentCode(),
          cnisMRZData.getIssuingCountry(),
          cnisMRZData.getDateOfBirth(),
          null
      );
    } else if (mrzData instanceof VehicleFraData) {
      VehicleFraData vehicleMrzData = (VehicleFraData) mrzData;

      documentInfo = new DocumentInfo(
              vehicleMrzData.getDocumentCode(),
              vehicleMrzData.getIssuingCountry(),
              null,
              null
      );
    }

    // Both values are overwritten on every accepted read. A null key means the scanned type has no
    // chip, which getNextFragmentClass reports as an error.
    ReadIDData.setDocumentInfo(documentInfo);
    ReadIDData.setNFCAccessKey(accessKey);

    // Publishes every accepted read, not only the one that ends the scan.
    MRZResultPublisher.publish(
        ReadIDData.getReadIDSession(),
        mrzData,
        mrzData.getBitmap(),
        mrzData.getVIZImage(),
        accessKey
    );

    // Let the correctness criterion determine whether the result is good enough to continue,
    // or whether the OCR timeout has passed.
    MRZCorrectnessMode correctnessMode = mrzConfiguration.getMRZCorrectnessMode();
    long now = System.currentTimeMillis();
    // Each correctness mode requires its matching criterion state. Independently, a positive OCR
    // timeout accepts the current best read once that many milliseconds have passed since
    // lettersSeenTime; for example, with a timeout of 10000 and letters first seen at t, any
    // result from t + 10000 on is accepted even if the criterion is not ready. A timeout of zero
    // or less disables this.
    if ((correctnessMode == MRZCorrectnessMode.NONE && correctnessCriterion.isReady(
        DefaultCorrectnessCriterion.CorrectnessState.SOMETHING))
        || (correctnessMode == MRZCorrectnessMode.ACCESS_CONTROL && correctnessCriterion.isReady(
        DefaultCorrectnessCriterion.CorrectnessState.ACCESS_CONTROL))
        || (correctnessMode == MRZCorrectnessMode.ADVANCE_PASSENGER_INFORMATION
        && correctnessCriterion.isReady(
        DefaultCorrectnessCriterion.CorrectnessState.PASSENGER_NAME_RECORD))
        || (correctnessMode == MRZCorrectnessMode.ALL && correctnessCriterion.isReady(
        DefaultCorrectnessCriterion.CorrectnessState.FULL))
        || (
            mrzConfiguration.getOCRTimeout() > 0 && lettersSeenTime != 0
                && mrzConfiguration.getOCRTimeout() <= now - lettersSeenTime
        )) {
      ReadIDData.setInternalDocumentType(internalDocumentType);

      Bundle args = getFragmentArguments();
      // Scan times are stored only when their start time was recorded.
      if (startOCRTime != 0) {
        long totalScanTime = now - startOCRTime;
        args.putLong("argument_total_scan_time", totalScanTime);
      }

      if (lettersSeenTime != 0) {
        long netScanTime = now - lettersSeenTime;
        args.putLong("argument_net_scan_time", netScanTime);
      }

      showResult();
    }
  }

  /**
   * Synchronized and guarded by showsResult so that only the first sufficient result stops the
   * scan and navigates; startOCR clears the flag for the next run.
   */
  private synchronized void showResult() {
    if (!showsResult) {
      showsResult = true;

      stopOCR();
      if (rlOCRViews != null) {
        rlOCRViews.setVisibility(View.GONE);
      }

      InstructionsUtils.storeUserUnderstoodInstructions(
          getContext(),
          MRZAnimationTopic.getInstance(),
          internalDocumentType
      );

      // Errors collected during scanning are discarded once a result is accepted.
      ReadIDData.getErrors().clear();
      if (configuration != null) {
        // No commit is done when no credentials are configured, when NFC follows for a chip
        // document, or when committing is disabled; in those cases navigation happens right away.
        if ((configuration.getAccessKey() == null && configuration.getOAuthToken() == null)
            || (nfcConfiguration != null && hasDocumentChip())
            || mrzConfiguration == null
            || !mrzConfiguration.isCommitSessionEnabled()) {
          trackFragmentSucceededEvent();
          nextTo(getNextFragmentClass(), getFragmentArguments(), false);
        } else {
          ReadIDSession readIDSession = ReadIDData.getReadIDSession();
          // Only an uncommitted session is committed. Navigation then waits for the request to
          // finish, and requestSucceeded performs the same tracking and navigation.
          if (readIDSession instanceof Committable &&
              ((Committable) readIDSession).getCommitStatus()
                  == Committable.CommitStatus.UNCOMMITTED &&
              connectionListenerWrapper != null) {
            showProgress(true);
            LogUtils.i(TAG, "Committing ReadIDSession...");
            ((Committable) readIDSession).commit(
                connectionListenerWrapper.getCompletionHandler(),
                connectionListenerWrapper.getErrorHandler()
            );
          } else if (connectionListenerWrapper == null) {
            LogUtils.e(TAG, "showResult: connectionListenerWrapper == null");
            returnSessionExpiredError();
          } else {
            LogUtils.e(TAG, "showResult: ReadIDSession already committed!");
            returnSessionExpiredError();
          }
        }
      } else {
        LogUtils.e(TAG, "showResult: configuration == null");
        returnSessionExpiredError();
      }
    }
  }


  /*
   * Inherited functions
   */

  /**
   * Start the OCR operation when the factory is ready.
   */
  @Override
  public void factoryReady() {
    super.factoryReady();
    startOCR();
  }

  /**
   * Return the {@code MRZAnimationFragment} in case the instructions should be shown, the
   * {@code DocumentSelectionFragment} in case more than one document type button is shown,
   * otherwise revert to the canceled state.
   *
   * @return The {@code Fragment} to proceed to, depending on the conditions.
   */
  @Nullable
  @Override
  public Class<? extends Fragment> getBackFragmentClass() {
    if (configuration == null || mrzConfiguration == null) return null;

    if (InstructionsUtils.shouldShowInstructions(
        getContext(),
        configuration,
        MRZAnimationTopic.getInstance(),
        internalDocumentType)) {
      // The animation fragment needs the topic in the shared arguments, so it is put there before
      // returning.
      getFragmentArguments().putSerializable(
          "argument_animation_topic",
          MRZAnimationTopic.getInstance()
      );
      return MRZAnimationFragment.class;
    } else if (mrzConfiguration.getShownDocumentTypeButtons().size() > 1) {
      return DocumentSelectionFragment.class;
    } else {
      // Data is cleared only when going back ends the whole process.
      ReadIDData.clearAllData(false);
      return Cancel.class;
    }
  }

  /**
   * Proceed to the next {@code Fragment} depending on the configuration. If the MRZ result should
   * not be shown and we're running in the MRZActivity with NFC configured, NFC is started.
   *
   * @return The {@code Fragment} to proceed to.
   */
  @Nullable
  @Override
  public Class<? extends Fragment> getNextFragmentClass() {
    if (mrzConfiguration == null) return null;

    // With no result screen and NFC configured in MRZActivity, the activity starts NFC itself, so
    // no fragment class is returned. A missing access key means the document has no chip.
    if (mrzConfiguration.getMRZResultMode() == MRZResultMode.NONE) {
      FragmentActivity activity = getActivity();
      if (activity instanceof MRZActivity && nfcConfiguration != null) {
        if (ReadIDData.getNFCAccessKey() != null) {
          ((MRZActivity)activity).startNFCActivity();
          return null;
        } else {
          returnNoChipError();
          return null;
        }
      } else {
        return Finish.class;
      }
    } else {
      LogUtils.i(TAG, "Show MRZ result");
      return MRZResultFragment.class;
    }
  }

  /**
   * Return the <code>Bundle</code> containing the extra arguments.
   *
   * @return the arguments.
   */
  @Nullable
  @Override
  public Bundle getNextFragmentArguments() {
    return getFragmentArguments();
  }

  /**
   * Whether the currently scanned document uses a document chip or not
   *
   * @return whether the document uses a document chip
   */
  private boolean hasDocumentChip() {
    // Visa, CNIS, French driving licence and vehicle registration have no chip here; this controls
    // the access key, the manual input button and the manual input hint.
    return internalDocumentType == InternalDocumentType.PASSPORT
        || internalDocumentType == InternalDocumentType.ID_CARD
        || internalDocumentType == InternalDocumentType.DRIVERS_LICENSE;
  }

  /**
   * Start the timer for showing the manual input hint.
   */
  private void startManualInputHintTimer() {
    if (mrzConfiguration == null || !mrzConfiguration.isManualInputEnabled()
        || !hasDocumentChip()) return;

    // The hint appears 20 s after the scan starts and stays for 10 s. stopOCR cancels it, and the
    // isResumed check covers a run after the fragment has left the screen.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Context context = getContext();
        View view = getView();
        if (context == null || view == null || !isResumed()) return;

        Snackbar snackbar = Snackbar.make(view.findViewById(R.id.clManualInputHint),
            R.string.readid_manual_input_hint, 10000);
        snackbar.setAction(R.string.readid_ok, new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            showManualInput();
          }
        });

        View snackbarView = snackbar.getView();
        View snackbarText = snackbarView.findViewById(
            com.google.android.material.R.id.snackbar_text);
        View snackbarAction = snackbarView.findViewById(
            com.google.android.material.R.id.snackbar_action);
        if (snackbarText instanceof TextView) {
          ((TextView) snackbarText).setMaxLines(2);
        }
        // The action is turned into an icon-only keyboard button by replacing its background and
        // clearing its text.
        if (snackbarAction instanceof Button) {
          snackbarAction.setBackgroundResource(R.drawable.readid_keyboard);
          if (resourcesConfiguration != null) {
            snackbarView.setBackgroundColor(resourcesConfiguration.getBackgroundColor(context));
            snackbarAction.setBackgroundTintList(resourcesConfiguration
                .getIconButtonState(context));
          }
          ((Button) snackbarAction).setText(null);
        }
        snackbar.show();
        LogUtils.i(TAG, "Show manual input hint");
      }
    }, 20000);
  }

  /**
   * Go to a fragment in which the user can manually input the MRZ.
   */
  protected void showManualInput() {
    LogUtils.i(TAG, "Show manual input");
    if (mrzocrView != null) {
      // Only the view's torch is switched off, so the stored user choice is kept.
      mrzocrView.setTorchOn(false);
    }
    if (correctnessCriterion != null) {
      correctnessCriterion.reset();
    }

    trackFragmentCanceledEvent();
    nextTo(MRZManualInputFragment.class, getNextFragmentArguments(), false);
  }

  @Override
  public void requestSucceeded(@Nullable ReadIDSession readIDSession) {
    super.requestSucceeded(readIDSession);

    // Published again after the commit so the result carries the committed session; this uses the
    // last accepted read.
    ReadIDSession session = ReadIDData.getReadIDSession();
    MRZData data = lastBestMRZData;
    MRZResultPublisher.publish(
        session,
        data,
        data.getBitmap(),
        data.getVIZImage(),
        ReadIDData.getNFCAccessKey()
    );
    trackFragmentSucceededEvent();

    nextTo(getNextFragmentClass(), getNextFragmentArguments(), false);
  }

  @NonNull
  @Override
  protected String getScreenName() {
    // The screen name is the same as the log tag.
    return TAG;
  }
}
