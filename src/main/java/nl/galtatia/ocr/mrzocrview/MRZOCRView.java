package nl.galtatia.ocr.mrzocrview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.renderscript.RSRuntimeException;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.pelmelin.mrz.core.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import nl.galtatia.logging.android.RemoteLogger;
import nl.galtatia.logging.data.Dimension;
import nl.galtatia.logging.data.Lib;
import nl.galtatia.logging.data.MRZOCR;
import nl.galtatia.logging.data.OCRConfiguration;
import nl.galtatia.mrtd.model.ConsolidatedIdentityData;
import nl.galtatia.mrtd.model.ConsolidatedMRZContributor;
import nl.galtatia.mrtd.model.Image;
import nl.galtatia.mrtd.model.OCRSession;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.VIZSession;
import nl.galtatia.ocr.cameramanager.CameraManager;
import nl.galtatia.ocr.engine.OCREngine;
import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.AllDataFactory;
import nl.galtatia.ocr.engine.mrz.MRZData;
import nl.galtatia.ocr.engine.mrz.cnis.CNISData;
import nl.galtatia.ocr.engine.mrz.edl.EDLData;
import nl.galtatia.ocr.engine.mrz.edl.EDLFraData;
import nl.galtatia.ocr.engine.mrz.icao.TD1Data;
import nl.galtatia.ocr.engine.mrz.icao.TD2Data;
import nl.galtatia.ocr.engine.mrz.icao.TD3Data;
import nl.galtatia.ocr.engine.mrz.icao.TDData;
import nl.galtatia.ocr.engine.mrz.vehicle.VehicleFraData;

/**
 * Class combining an OCR engine with the camera manager, showing a preview of the camera the user
 * is pointing at and notifying the caller of any OCR results.
 */
@Keep
public final class MRZOCRView extends FrameLayout implements TextureView.SurfaceTextureListener, CameraManager.Callback {
    private static final String TAG = MRZOCRView.class.getCanonicalName();
    private static final String STATE_CAMERA = "state_camera";
    private static final String RENDERSCRIPT = "Renderscript";
    private static final int ALLOWED_SIZES_SPLIT_SIZE = 2;

    private CameraManager cameraManager;
    private TextureView overlayView;
    private TextureView touchToFocusView;
    private View[] focusMeteringViews;

    /**
     * Written on the main thread and read on the OCR thread.
     */
    private volatile boolean active;
    private volatile boolean destroying;
    private boolean mrzVisible;

    private OCRListener listener;

    private final AllDataFactory allDataFactory = new AllDataFactory();
    private long totalStartTime = 0;
    private long sinceSeenLettersStartTime = 0;

    private CameraManager.ScaleMode scaleMode = CameraManager.ScaleMode.ASPECT_FIT;
    private CorrectnessCriterion correctnessCriterion = new DefaultCorrectnessCriterion();

    // Reused for every processed frame instead of allocating a new one each time
    private final Rect focusMeteringAreaRect = new Rect();


    /**
     * lastCameraFrame is filled by the camera callback and ocrFrame is the OCR thread's own copy.
     * Both copies between them happen under ocrLock.
     */
    private byte[] lastCameraFrame;
    private byte[] ocrFrame;

    private final Object ocrLock = new Object();
    private Thread ocrThread;
    /**
     * Set by the camera callback and cleared by the OCR thread, both under ocrLock.
     */
    private boolean isNewFrameAvailable;

    private int rotation = 0;
    private float frameRate = 0;
    private List<Pair<Integer, Integer>> allowedSizes = OCREngine.getDefaultAllowedSizes();
    /**
     * Set under ocrLock by the setter and cleared by the OCR thread once the engine has the new
     * value.
     */
    private boolean allowedSizesChanged = false;
    private OCREngine.Diligence diligence = OCREngine.Diligence.MEDIUM;
    private boolean diligenceChanged = false;
    private boolean showBoxes = false;
    @ColorInt
    private int boxColor = Color.RED;
    private boolean showOverallBox = true;
    @ColorInt
    private int overallBoxColor = Color.BLUE;
    private boolean showLetters = true;
    @ColorInt
    private int letterColor = Color.GREEN;
    private boolean touchToFocusEnabled = false;
    private boolean useFrontCamera;

    private Bitmap mrzBitmap;
    @IntRange(from = 0)
    private int ocrFrameWidth;
    @IntRange(from = 0)
    private int ocrFrameHeight;
    @IntRange(from = 0)
    private int ocrFrameRotation;
    @IntRange(from = 0)
    private int lastOCRFrameWidth;
    @IntRange(from = 0)
    private int lastOCRFrameHeight;
    @IntRange(from = 0)
    private int lastOCRFrameRotation;
    private int lastRotation;
    private ReadIDSession readIDSession;

    public MRZOCRView(@NonNull final Context context) {
        super(context);
        init(context);
    }

    public MRZOCRView(@NonNull final Context context, @NonNull final AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before init() because init() passes scaleMode, touchToFocusEnabled,
        // useFrontCamera and rotation to the CameraManager. The one-argument constructor uses the
        // field defaults.
        setCustomAttributes(attrs);
        init(context);
    }

    public MRZOCRView(@NonNull final Context context, @NonNull final AttributeSet attrs, @AttrRes final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCustomAttributes(attrs);
        init(context);
    }

    public MRZOCRView(@NonNull final Context context, @NonNull final AttributeSet attrs, @AttrRes final int defStyleAttr, @StyleRes final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setCustomAttributes(attrs);
        init(context);
    }

    /**
     * Creates a List of int-Pairs containing of the allowedSizes that can be found in the custom XML
     * attributes.
     */
    @NonNull
    private List<Pair<Integer, Integer>> createAllowedSizesPairs(@NonNull final CharSequence[] sizesStrings) {
        final List<Pair<Integer, Integer>> sizesPairs = new ArrayList<>(sizesStrings.length);
        for (final CharSequence chars : sizesStrings) {
            // Each entry has the form "<lineCount>x<lineWidth>", so "3x30" becomes Pair(3, 30).
            // Non-numeric parts make Integer.parseInt throw NumberFormatException.
            final String[] dimensionSplit = chars.toString().split("x");
            if (dimensionSplit.length == ALLOWED_SIZES_SPLIT_SIZE) {
                final int lineCount = Integer.parseInt(dimensionSplit[0]);
                final int lineWidth = Integer.parseInt(dimensionSplit[1]);
                sizesPairs.add(Pair.create(lineCount, lineWidth));
            } else {
                // Entries of the wrong shape are skipped, so the list can end up empty.
                Log.e(TAG, "Unsupported allowedSizes attribute format! Each allowed size must be in the " +
                        "format: <lineCount>x<lineWidth>");
            }
        }

        return sizesPairs;
    }

    private void init(@NonNull final Context context) {
        // Views stack in the order they are added: camera preview at the bottom, then the
        // transparent overlay, then the touch-to-focus layer on top.
        final TextureView cameraTextureView = new TextureView(context);
        addView(cameraTextureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Only the camera and overlay textures report to this view, and losing either one stops
        // scanning.
        cameraTextureView.setSurfaceTextureListener(this);

        overlayView = new TextureView(context);
        overlayView.setOpaque(false);
        overlayView.setSurfaceTextureListener(this);
        addView(overlayView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        touchToFocusView = new TextureView(context);
        touchToFocusView.setOpaque(false);
        addView(touchToFocusView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Without an Activity context no CameraManager exists, and the camera getters return their
        // fallbacks of 0, null or false.
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            cameraManager = new CameraManager(activity, cameraTextureView, overlayView,
                    touchToFocusView, scaleMode, touchToFocusEnabled, this, useFrontCamera, rotation);
        }

        // Total scan time in logOCRData is measured from when the view is built, not from start().
        this.totalStartTime = System.currentTimeMillis();
    }

    /**
     * Get the custom attributes passed to this view in the XML.
     */
    private void setCustomAttributes(@Nullable final AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        final TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.MRZOCRView, 0, 0);
        try {
            final int scaleModeOrdinal = typedArray.getInt(R.styleable.MRZOCRView_scaleMode, scaleMode.ordinal());
            // XML values are used as ordinals, so the attribute's values must stay in ScaleMode
            // declaration order.
            scaleMode = CameraManager.ScaleMode.values()[scaleModeOrdinal];

            final CharSequence[] allowedSizesStrings = typedArray.getTextArray(R.styleable.MRZOCRView_allowedSizes);
            allowedSizes = (allowedSizesStrings == null) ? OCREngine.getDefaultAllowedSizes() : createAllowedSizesPairs(allowedSizesStrings);
            final int diligenceOrdinal = typedArray.getInt(R.styleable.MRZOCRView_diligence, diligence.ordinal());
            // The same ordinal rule applies here, against OCREngine.Diligence.
            diligence = OCREngine.Diligence.values()[diligenceOrdinal];
            showBoxes = typedArray.getBoolean(R.styleable.MRZOCRView_showBoxes, showBoxes);
            boxColor = typedArray.getColor(R.styleable.MRZOCRView_boxColor, boxColor);
            showOverallBox = typedArray.getBoolean(R.styleable.MRZOCRView_showOverallBox, showOverallBox);
            overallBoxColor = typedArray.getColor(R.styleable.MRZOCRView_overallBoxColor, overallBoxColor);
            showLetters = typedArray.getBoolean(R.styleable.MRZOCRView_showLetters, showLetters);
            letterColor = typedArray.getColor(R.styleable.MRZOCRView_letterColor, letterColor);
            boolean isDefaultCorrectnessCriterionEnabled = typedArray.getBoolean(R.styleable.MRZOCRView_defaultCorrectnessCriterionEnabled, true);
            if (isDefaultCorrectnessCriterionEnabled) {
                correctnessCriterion = new DefaultCorrectnessCriterion();
            } else {
                // With the default criterion disabled, no criterion is set and every non-null
                // result is accepted.
                correctnessCriterion = null;
            }

            touchToFocusEnabled = typedArray.getBoolean(R.styleable.MRZOCRView_touchToFocusEnabled, touchToFocusEnabled);
            useFrontCamera = typedArray.getBoolean(R.styleable.MRZOCRView_useFrontCamera, useFrontCamera);
            final int rotationAttr = typedArray.getInteger(R.styleable.MRZOCRView_rotation, 0);
            // Only 90, 180 and 270 are kept. Any other value, such as 45 or 360, becomes 0.
            rotation = (rotationAttr == 90 || rotationAttr == 180 || rotationAttr == 270) ? rotationAttr : 0;
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Clean up resources used by this view.
     */
    protected void destroy() {
        try {
            // Each release has its own catch, so a failure on the overlay does not skip the
            // touch-to-focus surface.
            if (overlayView != null && overlayView.isAvailable()) {
                overlayView.getSurfaceTexture().release();
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "Caught NullPointerException during 'overlayView.getSurfaceTexture().release()'");
        }

        try {
            if (touchToFocusView != null && touchToFocusView.isAvailable()) {
                touchToFocusView.getSurfaceTexture().release();
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "Caught NullPointerException during 'touchToFocusView.getSurfaceTexture().release()'");
        }

        listener = null;
        correctnessCriterion = null;
    }

    @Nullable
    public List<Pair<Integer, Integer>> getAllowedSizes() {
        return allowedSizes;
    }

    /**
     * Gets the color used to draw the bounding box of the detected MRZ lines.
     *
     * @return The color used to draw the bounding box of the detected MRZ lines
     */
    @ColorInt
    public int getBoxColor() {
        return boxColor;
    }

    /**
     * Gets the camera's brightness.
     *
     * @return The camera's brightness, or 0 if there is no camera manager.
     */
    public float getBrightness() {
        if (cameraManager != null)
            return cameraManager.getBrightness();
        else
            return 0;
    }

    @Nullable
    public CorrectnessCriterion getCorrectnessCriterion() {
        return correctnessCriterion;
    }

    @NonNull
    public OCREngine.Diligence getDiligence() {
        return diligence;
    }

    @Nullable
    public View[] getFocusAndMeteringViews() {
        return focusMeteringViews;
    }

    /**
     * @see android.hardware.Camera.Parameters#getFocusMode()
     */
    @Nullable
    public String getFocusMode() {
        if (cameraManager != null) {
            return cameraManager.getFocusMode();
        } else {
            return null;
        }
    }

    /**
     * Gets the color used to draw the bounding boxes around the detected characters.
     *
     * @return The color used to draw the bounding boxes around the detected characters
     */
    @ColorInt
    public int getLetterColor() {
        return letterColor;
    }

    @Nullable
    public OCRListener getListener() {
        return listener;
    }

    /**
     * Returns the MRZ Bitmap of the last correct OCR result.
     *
     * @return the MRZ Bitmap of the last correct OCR result
     */
    @Nullable
    @Deprecated
    public Bitmap getMRZBitmap() {
        return mrzBitmap;
    }

    public int getOCRRotation() {
        return rotation;
    }

    /**
     * Gets the color used to draw the bounding box that is placed around all bounding boxes.
     *
     * @return The color used to draw the bounding box that is placed around all bounding boxes
     */
    @ColorInt
    public int getOverallBoxColor() {
        return overallBoxColor;
    }

    /**
     * Get the height of the camera preview.
     *
     * @return Height of the camera preview.
     */
    public int getPreviewHeight() {
        if (cameraManager != null)
            return cameraManager.getPreviewHeight();
        else
            return 0;
    }

    /**
     * Get the width of the camera preview.
     *
     * @return Width of the camera preview.
     */
    public int getPreviewWidth() {
        if (cameraManager != null)
            return cameraManager.getPreviewWidth();
        else
            return 0;
    }

    /**
     * Gets the scale mode used in this view.
     *
     * @return the scale mode used in this view
     */
    public CameraManager.ScaleMode getScaleMode() {
        return scaleMode;
    }

    /**
     * Get the supported focus modes of the camera used in this view.
     */
    @Nullable
    public List<String> getSupportedFocusModes() {
        if (cameraManager != null) {
            return cameraManager.getSupportedFocusModes();
        } else {
            return null;
        }
    }

    /**
     * Get the supported picture sizes of the camera used in this view.
     *
     * @return the supported picture sizes
     */
    @Nullable
    public List<Camera.Size> getSupportedPictureSizes() {
        if (cameraManager != null) {
            return cameraManager.getSupportedPictureSizes();
        } else {
            return null;
        }
    }

    /**
     * Get the supported preview sizes of the camera used in this view.
     *
     * @return the supported preview sizes
     */
    @Nullable
    public List<Camera.Size> getSupportedPreviewSizes() {
        if (cameraManager != null) {
            return cameraManager.getSupportedPreviewSizes();
        } else {
            return null;
        }
    }

    public boolean isCameraPresent(final int cameraFacing) {
        if (cameraManager != null) {
            return cameraManager.isCameraPresent(cameraFacing);
        } else {
            return false;
        }
    }

    public boolean isDisplayPortrait() {
        return cameraManager == null || cameraManager.isDisplayPortrait();
    }

    public boolean isShowBoxesEnabled() {
        return showBoxes;
    }

    public boolean isShowLettersEnabled() {
        return showLetters;
    }

    public boolean isShowOverallBoxEnabled() {
        return showOverallBox;
    }

    public boolean isStarted() {
        return cameraManager != null && cameraManager.isRunning() && active;
    }

    /**
     * Checks whether the camera currently in use has a flashlight
     */
    public boolean isTorchAvailable() {
        return cameraManager != null && cameraManager.isTorchAvailable();
    }

    /**
     * Checks if the device's torch is currently on.
     *
     * @return true if the torch is on
     */
    public boolean isTorchOn() {
        return cameraManager != null && cameraManager.isTorchOn();
    }

    /**
     * Checks whether 'touch to focus' is currently enabled for the camera.
     */
    public boolean isTouchToFocusEnabled() {
        return touchToFocusEnabled;
    }

    public boolean isUsingFrontCamera() {
        return cameraManager != null && cameraManager.isUsingFrontCamera();
    }

    void logCameraConfiguration(@NonNull final Context context, @Nullable final ReadIDSession session) {
        final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        final List<Camera.Size> supportedPreviewSizes = getSupportedPreviewSizes();
        final List<String> supportedFocusModes = getSupportedFocusModes();

        final RemoteLogger remoteLogger = RemoteLogger.getInstance(context, session);
        // Camera
        MRZOCR mrzOCR = remoteLogger.getLogMessage().getMRZOCR();
        if (mrzOCR == null) {
            mrzOCR = new MRZOCR();
        }
        nl.galtatia.logging.data.mrzocr.Camera camera = mrzOCR.getCamera();
        if (camera == null) {
            camera = new nl.galtatia.logging.data.mrzocr.Camera();
            mrzOCR.setCamera(camera);
        }
        camera.setPortrait(isPortrait);
        camera.setTorchUsed(isTorchOn());
        camera.setBrightness(getBrightness());
        camera.setFrameRate(frameRate);
        if (supportedPreviewSizes != null && !supportedPreviewSizes.isEmpty()) {
            final Dimension[] supportedPreviewSizesDimensions = new Dimension[supportedPreviewSizes.size()];
            for (int i = 0; i < supportedPreviewSizes.size(); i++) {
                supportedPreviewSizesDimensions[i] = Dimension.of(supportedPreviewSizes.get(i).width, supportedPreviewSizes.get(i).height);
            }
            camera.setSupportedPreviewSizes(supportedPreviewSizesDimensions);
        }
        if (supportedFocusModes != null && !supportedFocusModes.isEmpty()) {
            final String[] asArray = new String[supportedFocusModes.size()];
            for (int i = 0; i < supportedFocusModes.size(); i++) {
                asArray[i] = supportedFocusModes.get(i);
            }
            camera.setSupportedFocusModes(asArray);
        }
        // Preview size and rotation come from the last frame received and are 0 before any frame.
        camera.setPreviewSize(Dimension.of(ocrFrameWidth, ocrFrameHeight));
        camera.setPreviewRotation(ocrFrameRotation);

        remoteLogger.log(mrzOCR);
        if (session != null) {
            nl.galtatia.mrtd.model.MRZOCR model = session.getMrzOCR();
            if (model == null) {
                model = new nl.galtatia.mrtd.model.MRZOCR();
                session.setMrzOCR(model);
            }
            nl.galtatia.mrtd.model.mrzocr.Camera modelCamera = model.getCamera();
            if (modelCamera == null) {
                modelCamera = new nl.galtatia.mrtd.model.mrzocr.Camera();
                model.setCamera(modelCamera);
            }
            modelCamera.setPortrait(isPortrait);
            modelCamera.setTorchUsed(isTorchOn());
            modelCamera.setBrightness(getBrightness());
            modelCamera.setFrameRate(frameRate);
            if (supportedPreviewSizes != null && !supportedPreviewSizes.isEmpty()) {
                final Set<nl.galtatia.mrtd.model.Dimension> supportedPreviewSizesDimensions = new LinkedHashSet<>();
                for (int i = 0; i < supportedPreviewSizes.size(); i++) {
                    final nl.galtatia.mrtd.model.Dimension d = new nl.galtatia.mrtd.model.Dimension();
                    d.setWidth(supportedPreviewSizes.get(i).width);
                    d.setHeight(supportedPreviewSizes.get(i).height);
                    supportedPreviewSizesDimensions.add(d);
                }
                modelCamera.setSupportedPreviewSizes(supportedPreviewSizesDimensions);
            }
            if (supportedFocusModes != null && !supportedFocusModes.isEmpty()) {
                modelCamera.setSupportedFocusModes(new LinkedHashSet<>(supportedFocusModes));
            }
            final nl.galtatia.mrtd.model.Dimension d = new nl.galtatia.mrtd.model.Dimension();
            d.setWidth(ocrFrameWidth);
            d.setHeight(ocrFrameHeight);
            modelCamera.setPreviewSize(d);
            modelCamera.setPreviewRotation(ocrFrameRotation);
        }
    }

    void logLibVersions(@NonNull final Context context, @Nullable final ReadIDSession session) {
        final RemoteLogger remoteLogger = RemoteLogger.getInstance(context, session);
        Lib lib = remoteLogger.getLogMessage().getLib();
        if (lib == null) {
            lib = new Lib();
        }
        lib.setCoreVersion(OCREngine.getCoreVersionName());
        lib.setOCRVersion(OCREngine.getVersionName());
        remoteLogger.log(lib);

        if (session != null) {
            nl.galtatia.mrtd.model.Lib modelLib = session.getLib();
            if (modelLib == null) {
                modelLib = new nl.galtatia.mrtd.model.Lib();
                session.setLib(modelLib);
            }
            modelLib.setCoreVersion(OCREngine.getCoreVersionName());
            modelLib.setOCRVersion(OCREngine.getVersionName());
        }
    }

    void logOCRConfiguration(@NonNull final Context context, @Nullable final ReadIDSession session) {
        final RemoteLogger remoteLogger = RemoteLogger.getInstance(context, session);
        Lib lib = remoteLogger.getLogMessage().getLib();
        if (lib == null) {
            lib = new Lib();
        }
        OCRConfiguration ocrConfiguration = lib.getOCRConfiguration();
        if (ocrConfiguration == null) {
            ocrConfiguration = new OCRConfiguration();
        }
        ocrConfiguration.setDefaultCorrectnessCriterionUsed(correctnessCriterion instanceof DefaultCorrectnessCriterion);
        ocrConfiguration.setDiligence(getDiligence().getValue());
        ocrConfiguration.setFocusMode(getFocusMode());
        ocrConfiguration.setScaleMode(getScaleMode().toString());
        final List<Pair<Integer, Integer>> ocrAllowedSizes = getAllowedSizes();
        if (ocrAllowedSizes != null && !ocrAllowedSizes.isEmpty()) {
            final Dimension[] allowedSizesDimensions = new Dimension[ocrAllowedSizes.size()];
            for (int i = 0; i < ocrAllowedSizes.size(); i++) {
                allowedSizesDimensions[i] = Dimension.of(ocrAllowedSizes.get(i).first, ocrAllowedSizes.get(i).second);
            }
            ocrConfiguration.setAllowedSizes(allowedSizesDimensions);
        }
        lib.setOCRConfiguration(ocrConfiguration);
        remoteLogger.log(lib);
        if (session != null) {
            nl.galtatia.mrtd.model.Lib modelLib = session.getLib();
            if (modelLib == null) {
                modelLib = new nl.galtatia.mrtd.model.Lib();
                session.setLib(modelLib);
            }
            nl.galtatia.mrtd.model.OCRConfiguration modelOcrConfiguration = modelLib.getOCRConfiguration();
            if (modelOcrConfiguration == null) {
                modelOcrConfiguration = new nl.galtatia.mrtd.model.OCRConfiguration();
                modelLib.setOCRConfiguration(modelOcrConfiguration);
            }
            modelOcrConfiguration.setDefaultCorrectnessCriterionUsed(correctnessCriterion instanceof DefaultCorrectnessCriterion);
            modelOcrConfiguration.setDiligence(getDiligence().getValue());
            modelOcrConfiguration.setFocusMode(getFocusMode());
            modelOcrConfiguration.setScaleMode(getScaleMode().toString());
            final List<Pair<Integer, Integer>> ocrModelAllowedSizes = getAllowedSizes();
            if (ocrModelAllowedSizes != null && !ocrModelAllowedSizes.isEmpty()) {
                final Set<nl.galtatia.mrtd.model.Dimension> modelAllowedSizesDimensions = new HashSet<>();
                for (int i = 0; i < ocrModelAllowedSizes.size(); i++) {
                    final nl.galtatia.mrtd.model.Dimension d = new nl.galtatia.mrtd.model.Dimension();
                    // The model stores line width as width and line count as height.
                    d.setWidth(ocrModelAllowedSizes.get(i).second);
                    d.setHeight(ocrModelAllowedSizes.get(i).first);
                    modelAllowedSizesDimensions.add(d);
                }
                modelOcrConfiguration.setAllowedSizes(modelAllowedSizesDimensions);
            }
        }
    }

    void logOCRData(@NonNull final Context context, @Nullable final ReadIDSession session, @NonNull final OCRSession.MRZType type, @Nullable final MRZData data) {
        if (data == null) {
            return;
        }

        final long endTime = System.currentTimeMillis();
        String documentCode = null;
        String issuingCountry = null;
        String nationality = null;
        String dateOfExpiry = null;
        // -1 marks a count that this document type does not provide, and such counts are not
        // written to the log.
        int primaryIdentifierCount = -1;
        int secondaryIdentifierCount = -1;
        boolean genderPresent = false;
        boolean optionalData1Present = false;
        boolean optionalData2Present = false;
        if (data instanceof TDData) {
            final TDData tdData = (TDData) data;
            documentCode = tdData.getDocumentCode();
            issuingCountry = tdData.getIssuingCountry();
            nationality = tdData.getNationality();
            dateOfExpiry = tdData.getDateOfExpiry();
            primaryIdentifierCount = tdData.getLastName().length();
            secondaryIdentifierCount = tdData.getFirstName().length();
            // A field made only of '<' filler counts as absent.
            genderPresent = !tdData.getGender().matches("<+");
            optionalData1Present = !tdData.getOptionalData().matches("<+");
            if (data instanceof TD1Data) {
                final TD1Data td1Data = (TD1Data) data;
                optionalData2Present = !td1Data.getOptionalData2().matches("<+");
            }
        } else if (data instanceof EDLData) {
            final EDLData edlData = (EDLData) data;
            documentCode = edlData.getDocumentCode();
            if (edlData instanceof EDLFraData) {
                final EDLFraData edlFraData = (EDLFraData) edlData;
                issuingCountry = edlFraData.getIssuingCountry();
                dateOfExpiry = edlFraData.getDateOfExpiry();
                primaryIdentifierCount = edlFraData.getLastName().length();
            }
        } else if (data instanceof VehicleFraData) {
            final VehicleFraData vehicleFraData = (VehicleFraData) data;
            documentCode = vehicleFraData.getDocumentCode();
            issuingCountry = vehicleFraData.getIssuingCountry();
        } else if (data instanceof CNISData) {
            final CNISData cnisData = (CNISData) data;
            documentCode = cnisData.getDocumentCode();
            issuingCountry = cnisData.getIssuingCountry();
            primaryIdentifierCount = cnisData.getLastName().length();
            secondaryIdentifierCount = cnisData.getFirstName().length();
            genderPresent = !cnisData.getGender().matches("<+");
        }

        // MRZ
        final RemoteLogger remoteLogger = RemoteLogger.getInstance(context, session);
        MRZOCR mrzOCR = remoteLogger.getLogMessage().getMRZOCR();
        if (mrzOCR == null) {
            mrzOCR = new MRZOCR();
        }
        mrzOCR.setOcrUsed(true);
        mrzOCR.setManualkeyUsed(false);
        mrzOCR.setDocumentType(type.name());
        mrzOCR.setMrzLineCount(data.getOCRResult().getLineCount());
        mrzOCR.setMrzLineLength(data.getOCRResult().getLineWidth());
        mrzOCR.setDocumentCode(documentCode);
        mrzOCR.setIssuingStateOrOrganization(issuingCountry);
        mrzOCR.setDateOfExpiry(dateOfExpiry);
        if (primaryIdentifierCount > -1) {
            mrzOCR.setPrimaryIdentifierCount(primaryIdentifierCount);
        }
        if (secondaryIdentifierCount > -1) {
            mrzOCR.setSecondaryIdentifierCount(secondaryIdentifierCount);
        }
        mrzOCR.setGenderPresent(genderPresent);
        mrzOCR.setOptionalData1Present(optionalData1Present);
        mrzOCR.setOptionalData2Present(optionalData2Present);
        mrzOCR.setNationalityPresent(!remoteLogger.isNullOrEmpty(nationality));
        mrzOCR.setIssuingStateOrOrganizationEqualsNationality(remoteLogger.equalsUnlessNull(nationality, issuingCountry));
        mrzOCR.setTotalScanTime(endTime - totalStartTime);
        // Measured from the first frame in which the MRZ was seen.
        mrzOCR.setSeenLettersScanTime(endTime - sinceSeenLettersStartTime);
        remoteLogger.log(mrzOCR);

        if (session != null) {
            nl.galtatia.mrtd.model.MRZOCR modelMrzocr = session.getMrzOCR();
            if (modelMrzocr == null) {
                modelMrzocr = new nl.galtatia.mrtd.model.MRZOCR();
                session.setMrzOCR(modelMrzocr);
            }
            modelMrzocr.setOcrUsed(true);
            modelMrzocr.setManualkeyUsed(false);
            modelMrzocr.setDocumentType(type.name());
            modelMrzocr.setTotalScanTime(endTime - totalStartTime);
            modelMrzocr.setSeenLettersScanTime(endTime - sinceSeenLettersStartTime);
        }
    }

    void logScreenResolution(@NonNull final Context context, @Nullable final ReadIDSession session) {
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point screenResolution = new Point();
        display.getSize(screenResolution);

        final RemoteLogger remoteLogger = RemoteLogger.getInstance(context, session);
        MRZOCR mrzocr = remoteLogger.getLogMessage().getMRZOCR();
        if (mrzocr == null) {
            mrzocr = new MRZOCR();
        }
        mrzocr.setScreenResolution(Dimension.of(screenResolution.x, screenResolution.y));
        remoteLogger.log(mrzocr);
        if (session != null) {
            nl.galtatia.mrtd.model.MRZOCR modelMrzocr = session.getMrzOCR();
            if (modelMrzocr == null) {
                modelMrzocr = new nl.galtatia.mrtd.model.MRZOCR();
                session.setMrzOCR(modelMrzocr);
            }
            final nl.galtatia.mrtd.model.Dimension d = new nl.galtatia.mrtd.model.Dimension();
            d.setWidth(screenResolution.x);
            d.setHeight(screenResolution.y);
            modelMrzocr.setScreenResolution(d);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // destroying tells the OCR thread's cleanUp to call destroy() once its loop ends.
        destroying = true;
        stop();
    }

    @Override
    public void onError(@NonNull final CameraManager.Error error) {
        Log.d(TAG, String.format("Got error: %s", error.toString()));
        if (listener != null) {
            listener.onCameraError(error);
        }
    }

    @Override
    public void onPreviewFrame(@NonNull final byte[] data, @IntRange(from = 0) final int width,
                               @IntRange(from = 0) final int height, @IntRange(from = 0) final int rotation) {
        // Both frame buffers are reallocated together whenever the preview frame length changes,
        // so the copies between them always have matching lengths.
        // The copy and the frame's width, height and rotation are published together under
        // ocrLock, so the OCR thread never pairs one frame's bytes with another frame's geometry.
        // notifyAll wakes it if it is waiting for a frame.
        synchronized (ocrLock) {
            if (lastCameraFrame == null || lastCameraFrame.length != data.length) {
                lastCameraFrame = new byte[data.length];
                ocrFrame = new byte[data.length];
            }
            System.arraycopy(data, 0, lastCameraFrame, 0, data.length);
            ocrFrameWidth = width;
            ocrFrameHeight = height;
            ocrFrameRotation = rotation;
            isNewFrameAvailable = true;
            ocrLock.notifyAll();
        }
        // The camera's buffer can be handed back at once because its content is already in
        // lastCameraFrame.
        cameraManager.returnCallbackBuffer(data);
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            // Restores the camera choice saved by onSaveInstanceState.
            useFrontCamera(bundle.getBoolean(STATE_CAMERA));
            super.onRestoreInstanceState(bundle.getParcelable("superState"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        // The "superState" key must match the one read in onRestoreInstanceState.
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putBoolean(STATE_CAMERA, useFrontCamera);
        return bundle;
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull final SurfaceTexture surface,
                                          @IntRange(from = 0) final int width, @IntRange(from = 0) final int height) {
        // Not required
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull final SurfaceTexture surface) {
        stop();
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull final SurfaceTexture surface, @IntRange(from = 0) final int width,
                                            @IntRange(from = 0) final int height) {
        // Not required
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull final SurfaceTexture surface) {
        // Not required
    }

    /**
     * Set the allowed sizes for the OCR of this view. The default sizes can be found in
     * {@link OCREngine#getDefaultAllowedSizes()}. A running OCR engine picks up the change on its
     * next frame.
     *
     * @param allowedSizes allowed sizes as pairs of line count and line width
     */
    public void setAllowedSizes(@NonNull final List<Pair<Integer, Integer>> allowedSizes) {
        // The field is set before the flag. The OCR thread reads the flag and hands the new list
        // to its engine.
        this.allowedSizes = allowedSizes;
        synchronized (ocrLock) {
            allowedSizesChanged = true;
        }
    }

    /**
     * Sets the color used to draw the bounding box of the detected MRZ lines.
     *
     * @param color The color to use for drawing the MRZ bounding box
     */
    public void setBoxColor(@ColorInt final int color) {
        boxColor = color;
    }

    /**
     * Sets the {@link CorrectnessCriterion} to use to determine whether a {@link OCRResult}
     * is correct. This method allows setting a custom {@link CorrectnessCriterion}; passing null
     * accepts every result.
     */
    public void setCorrectnessCriterion(@Nullable final CorrectnessCriterion correctnessCriterion) {
        this.correctnessCriterion = correctnessCriterion;
    }

    /**
     * Set the diligence to be used by the OCR. A running OCR engine picks up the change on its
     * next frame.
     *
     * @param diligence the diligence to be used
     */
    public void setDiligence(@NonNull final OCREngine.Diligence diligence) {
        this.diligence = diligence;
        // The OCR thread reads this flag and passes the new diligence to its engine on the next
        // frame.
        synchronized (ocrLock) {
            diligenceChanged = true;
        }
    }

    /**
     * Set views used for focus and metering areas while no MRZ is seen.
     *
     * @param focusAndMeteringViews views used for focus and metering, may be null
     */
    public void setFocusAndMeteringViews(@Nullable final View[] focusAndMeteringViews) {
        this.focusMeteringViews = focusAndMeteringViews;
    }

    /**
     * Sets the color used to draw the bounding boxes around the detected characters.
     *
     * @param color The color to use for drawing the bounding boxes around the detected characters
     */
    public void setLetterColor(@ColorInt final int color) {
        letterColor = color;
    }

    public void setListener(@Nullable final OCRListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the color used to draw the bounding box that is placed around all bounding boxes.
     *
     * @param color The color to use for drawing the bounding box that is placed around all bounding
     *              boxes
     */
    public void setOverallBoxColor(@ColorInt final int color) {
        overallBoxColor = color;
    }

    public void setReadIDSession(final ReadIDSession readIDSession) {
        this.readIDSession = readIDSession;
    }

    /**
     * Sets the rotation of the MRZ capture area used by the OCR.
     *
     * @param rotation the number of degrees to rotate the MRZ capture area.
     */
    public void setRotation(final int rotation) {
        // This int overload does not change the view's own rotation, since a float argument
        // selects View.setRotation(float). A changed value makes the OCR thread rebuild its engine
        // on the next frame.
        this.rotation = rotation;
        if (cameraManager != null) {
            cameraManager.setOCRRotation(rotation);
        }
    }

    /**
     * Sets the scale mode for this view.
     *
     * @param scaleMode the scale mode for this view
     */
    public void setScaleMode(@NonNull final CameraManager.ScaleMode scaleMode) {
        this.scaleMode = scaleMode;
        if (cameraManager != null) {
            cameraManager.setScaleMode(scaleMode);
        }
    }

    /**
     * Sets the torch on or off.
     *
     * @param enable true: enable torch, false: turn torch off.
     */
    public void setTorchOn(final boolean enable) {
        if (cameraManager != null) {
            cameraManager.setTorchOn(enable);
        }
    }

    /**
     * Enable or disable touch-to-focus. Disabled by default.
     *
     * @param isEnabled true to enable touch-to-focus, false to disable.
     */
    public void setTouchToFocusEnabled(final boolean isEnabled) {
        touchToFocusEnabled = isEnabled;
        if (cameraManager != null) {
            cameraManager.setTouchToFocusEnabled(isEnabled);
        }
    }

    /**
     * Set whether the bounding boxes of the detected MRZ lines are drawn on the overlay.
     * The color of the box can be changed using {@link #setBoxColor(int)}.
     *
     * @param visible true to show the boxes, false to hide them
     */
    public void showBoxes(final boolean visible) {
        this.showBoxes = visible;
    }

    /**
     * Sets whether the characters in the recognised lines are drawn on the overlay.
     * The color can be changed using {@link #setLetterColor(int)}.
     *
     * @param visible true to show the characters, false to hide them
     */
    public void showLetters(final boolean visible) {
        this.showLetters = visible;
    }

    /**
     * Set whether a bounding box around all bounding boxes is drawn on the overlay. Default color
     * of the box is blue, this can be changed using {@link #setOverallBoxColor(int)}.
     *
     * @param visible true to show the box, false to hide it
     */
    public void showOverallBox(final boolean visible) {
        this.showOverallBox = visible;
    }

    public boolean start() {
        // A non-null ocrThread means a thread is still running or has not reached cleanUp, so a
        // start() right after stop() can return false.
        if (ocrThread != null) {
            return false;
        }
        destroying = false;

        if (cameraManager != null) {
            // The camera starts before the OCR thread so frames can arrive while the thread waits.
            cameraManager.start();
        }

        if (!active) {
            active = true;
            ocrThread = new Thread(new OcrThread());
            ocrThread.start();
        }

        // Log the initial configuration
        final Context context = getContext();
        // This logs on every successful start, before this run processes a frame, so the preview
        // size is that of an earlier frame or 0x0.
        if (context != null) {
            logLibVersions(context, readIDSession);
            logOCRConfiguration(context, readIDSession);
            logCameraConfiguration(context, readIDSession);
            logScreenResolution(context, readIDSession);
        }

        return true;
    }

    public void stop() {
        // stop() does not join the OCR thread. The thread finishes its current frame, sees active
        // false and cleans up by itself.
        active = false;

        if (cameraManager != null) {
            cameraManager.stop();
        }

        synchronized (ocrLock) {
            // Wakes the OCR thread if it is waiting for a frame.
            ocrLock.notifyAll();
        }
    }

    /**
     * Prefer front camera over rear camera.
     *
     * @param useFrontCamera true to use a front-facing camera, false to prefer rear camera.
     */
    public void useFrontCamera(final boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
        if (cameraManager != null) {
            cameraManager.useFrontCamera(useFrontCamera);
        }
    }

    /**
     * Listen to these events if you want to be notified when an OCR result is available.
     */
    @Keep
    public interface OCRListener {
        /**
         * Called whenever the MRZ becomes visible or stops being visible.
         */
        void mrzVisible(final boolean visible);

        /**
         * Called whenever a camera error occurs. Tells the type of error that occurred.
         */
        void onCameraError(@NonNull final CameraManager.Error error);

        /**
         * Called whenever an OCR result has been found that matches our correctnessCriterion.
         */
        void onOCRResult(@NonNull final OCRResult result);
    }

    /**
     * Run on its own thread by start(). The engine is only created, used and released from this
     * runnable's methods, all called from run().
     */
    private final class OcrThread implements Runnable, OCREngine.RSErrorHandler {
        private OCREngine engine;
        private int frameCount;
        private long frameRateStartTime;


        private void cleanUp() {
            if (engine != null) {
                // The overlay is cleared before release so the last drawn boxes do not stay on
                // screen.
                engine.clearOverlay();
                engine.release();
                engine = null;
            }
            ocrThread = null;

            // Only a stop caused by detaching from the window tears the view down. A plain stop()
            // keeps the listener and surfaces for a later start().
            if (destroying) {
                destroy();
            }
        }

        private void createEngine(@IntRange(from = 0) final int width, @IntRange(from = 0) final int height,
                                  @IntRange(from = 0) final int rotation, final int preferredMRZBoxRotation) {
            // The previous engine is released before a new one is created, so two engines never
            // exist at once.
            if (engine != null) {
                engine.release();
                engine = null;
            }
            engine = new OCREngine(getContext(), width, height, rotation, preferredMRZBoxRotation, allowedSizes, diligence);
            engine.setRSErrorHandler(this);
        }

        private void postToHandler(@NonNull final Runnable runnable) {
            // getHandler() is null while the view is not attached. The runnable is then dropped,
            // and the listener call and session update for that frame are lost.
            final Handler handler = getHandler();
            if (handler == null) {
                Log.d(TAG, "No handler for " + runnable.getClass().getCanonicalName());
            } else {
                handler.post(runnable);
            }
        }

        /**
         * Handles an {@link OCRResult}. Updates the focus and metering areas and checks if the given
         * result is correct using the {@link CorrectnessCriterion}. If it is correct, a runnable is
         * posted to the view's {@link Handler} which stores the result in the session and notifies
         * the listener.
         */
        private void handleResult(@Nullable final OCRResult result, final boolean hasSeenMRZ) {
            // Record that the MRZ has become visible for the first time
            if (hasSeenMRZ && (sinceSeenLettersStartTime == 0)) {
                sinceSeenLettersStartTime = System.currentTimeMillis();
            }

            // We only tell the OCRListener when the state transitions
            if (hasSeenMRZ != mrzVisible) {
                mrzVisible = hasSeenMRZ;
                if (listener != null) {
                    postToHandler(new Runnable() {
                        @Override
                        public void run() {
                            // The listener is checked again on the main thread because setListener
                            // or destroy can clear it between posting and running.
                            if (listener != null) {
                                listener.mrzVisible(hasSeenMRZ);
                            }
                        }
                    });
                }
            }

            // While the MRZ is visible, focus and metering follow its box. Otherwise they use the
            // caller's views, and with no views the camera's areas stay as they were.
            if (hasSeenMRZ) {
                engine.getMRZBox(focusMeteringAreaRect);
                cameraManager.setupFocusAndMeteringArea(focusMeteringAreaRect);
            } else {
                if (focusMeteringViews != null) {
                    cameraManager.setupFocusAndMeteringAreas(focusMeteringViews);
                }
            }

            // A null criterion accepts every non-null result.
            if (result != null && (correctnessCriterion == null || correctnessCriterion.isCorrect(result))) {
                // It's correct!
                OCRSession.MRZType mrzType = OCRSession.MRZType.CUSTOM;
                String mrzOCRResult = result.toString();
                MRZData data = null;
                if (allDataFactory.canCreate(result)) {
                    data = allDataFactory.create(result);
                    if (data instanceof TD1Data) {
                        mrzType = OCRSession.MRZType.TD1;
                    } else if (data instanceof TD2Data) {
                        mrzType = OCRSession.MRZType.TD2;
                    } else if (data instanceof TD3Data) {
                        mrzType = OCRSession.MRZType.TD3;
                    } else if (data instanceof EDLData) {
                        mrzType = OCRSession.MRZType.EDL;
                    }
                    mrzOCRResult = data.toString();
                }
                // The bitmap is read on the OCR thread while the engine still holds this frame's
                // state. The posted runnable uses the local copy, so a later result cannot swap
                // it.
                mrzBitmap = engine.getMRZBitmap();
                final Bitmap mrzImage = mrzBitmap;
                final OCRSession.MRZType mrzTypeFinal = mrzType;
                final String mrzOCRResultFinal = mrzOCRResult;
                final MRZData mrzDataFinal = data;
                postToHandler(new Runnable() {
                    @Override
                    public void run() {
                        if (readIDSession != null) {
                            // Inject the results in this read ID session.
                            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // PNG is lossless, so Bitmap.compress ignores the quality argument 0.
                            mrzImage.compress(Bitmap.CompressFormat.PNG, 0, baos);
                            final Image capturedImage = new Image(mrzImage.getWidth(), mrzImage.getHeight(), Image.ImageDataType.TYPE_PNG, baos.toByteArray());
                            final OCRSession ocrSession = OCRSession.withMRZ(mrzTypeFinal, mrzOCRResultFinal, capturedImage);

                            readIDSession.setOCRSession(ocrSession);

                            final Bitmap vizBitmap = result.getVIZImage();
                            if (vizBitmap != null) {
                                final ByteArrayOutputStream baosViz = new ByteArrayOutputStream();
                                vizBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baosViz);
                                final Image vizImage = new Image(vizBitmap.getWidth(), vizBitmap.getHeight(), Image.ImageDataType.TYPE_JPEG, baosViz.toByteArray());
                                final VIZSession vizSession = new VIZSession();
                                // A TD1 card carries its MRZ on the back, so its VIZ image is
                                // stored as the back image. All other types store it as the front
                                // image.
                                if (mrzTypeFinal == OCRSession.MRZType.TD1) {
                                    vizSession.setBackImage(vizImage);
                                } else {
                                    vizSession.setFrontImage(vizImage);
                                }

                                readIDSession.setVIZSession(vizSession);
                            }

                            ConsolidatedIdentityData consolidatedIdentityData = readIDSession.getConsolidatedIdentityData();
                            if (consolidatedIdentityData == null) {
                                consolidatedIdentityData = new ConsolidatedIdentityData();
                                readIDSession.setConsolidatedIdentityData(consolidatedIdentityData);
                            }
                            ConsolidatedMRZContributor.contributeTo(consolidatedIdentityData, ocrSession);
                        }

                        // Notify the UI of the result
                        if (listener != null) {
                            listener.onOCRResult(result);
                        }

                        // Logging runs on the main thread after the listener has been called.
                        final Context context = getContext();
                        if (context != null) {
                            logOCRData(context, readIDSession, mrzTypeFinal, mrzDataFinal);
                            logOCRConfiguration(context, readIDSession);
                            logCameraConfiguration(context, readIDSession);
                        }
                    }
                });
            }
        }

        @Override
        public void onError(final RSRuntimeException exception) {
            // RenderScript errors are only logged as warnings, and the OCR loop keeps running.
            final Context context = getContext();
            if (context != null) {
                RemoteLogger.getInstance(context, readIDSession).log(Level.WARNING, RENDERSCRIPT, exception);
            }
        }

        @Override
        public void run() {
            Log.d(TAG, "OCR Thread started");
            while (active) {
                final byte[] frame;
                final int frameWidth;
                final int frameHeight;
                final int frameRotation;
                synchronized (ocrLock) {
                    // Waits until the camera delivers a frame or stop() clears active and
                    // notifies. The loop condition covers spurious wakeups and ignored interrupts.
                    while (active && !isNewFrameAvailable) {
                        try {
                            ocrLock.wait();
                        } catch (final InterruptedException ignore) {
                            // Allowed
                        }
                    }

                    // The newest frame is copied into ocrFrame while holding the lock, so the
                    // camera thread can keep overwriting lastCameraFrame during the slow
                    // processFrame call. Frames that arrive while one is being processed replace
                    // each other, and only the newest is processed next.
                    if (lastCameraFrame != null && ocrFrame != null) {
                        System.arraycopy(lastCameraFrame, 0, ocrFrame, 0, lastCameraFrame.length);
                        isNewFrameAvailable = false;
                    }
                    frame = ocrFrame;
                    frameWidth = ocrFrameWidth;
                    frameHeight = ocrFrameHeight;
                    frameRotation = ocrFrameRotation;
                }

                // stop() may arrive during the wait. Leaving here skips processing a stale frame
                // and goes straight to cleanUp.
                if (!active) {
                    break;
                }

                // The engine is built for one frame size, frame rotation and MRZ box rotation, and
                // any change to these rebuilds it, including setRotation. The last* fields record
                // what the current engine was built with.
                if (engine == null || lastOCRFrameWidth != frameWidth || lastOCRFrameHeight != frameHeight
                        || lastOCRFrameRotation != frameRotation || lastRotation != rotation) {
                    createEngine(frameWidth, frameHeight, frameRotation, rotation);
                    lastOCRFrameWidth = frameWidth;
                    lastOCRFrameHeight = frameHeight;
                    lastOCRFrameRotation = frameRotation;
                    lastRotation = rotation;
                }

                // A freshly created engine already got the current sizes and diligence in its
                // constructor. These flags push later changes into an existing engine.
                if (allowedSizesChanged) {
                    allowedSizesChanged = false;
                    engine.setAllowedSizes(allowedSizes);
                }

                if (diligenceChanged) {
                    diligenceChanged = false;
                    engine.setDiligence(diligence);
                }

                if (frame != null) {
                    OCRResult ocrResult = engine.processFrame(frame);
                    engine.drawOverlayOn(overlayView, showBoxes, boxColor, showOverallBox, overallBoxColor,
                            showLetters, letterColor);

                    handleResult(ocrResult, engine.hasSeenMRZ());
                    // Frame rate is measured over windows of just over two seconds, and a window
                    // opens on the first frame after a reset. For example, 50 frames in 2500 ms
                    // give 50 / 2.5 = 20 fps, which is kept in frameRate for the logs.
                    if (frameCount == 0) {
                        frameRateStartTime = System.currentTimeMillis();
                    }
                    frameCount++;
                    long elapsedTime = System.currentTimeMillis() - frameRateStartTime;
                    if (elapsedTime > 2000) {
                        frameRate = frameCount / (elapsedTime / 1000.f);
                        // Resetting the count makes the next frame open a new window.
                        frameCount = 0;
                        Log.d(TAG, "Frame rate: " + frameRate + " fps");
                    }
                }
            }

            // This runs on the OCR thread after the loop and clears ocrThread, so a new start()
            // can only launch a thread once it has run.
            cleanUp();
            Log.d(TAG, "OCR Thread shutdown");
        }
    }
}
