/*
 * Drives a device camera through the legacy android.hardware.Camera API and shows its preview in a
 * TextureView. The camera opens once start() has been called and the view's surface texture
 * exists. It chooses preview and picture sizes, a focus mode and a frame rate, then passes NV21
 * preview frames to the Callback through one reusable buffer. startCamera and stopCamera, both
 * synchronized on cameraLock, open and release the camera. Display rotation changes, camera
 * errors, an OCR rotation change and a front/back switch all restart it. setupScaling builds the
 * view transform plus a reverse mapping, which turns view rectangles into the camera's -1000..1000
 * focus and metering coordinates. Touch-to-focus draws a coloured square on a second TextureView,
 * runs one auto-focus scan, and uses handler-posted runnables to restore the best focus mode and
 * erase the square.
 */
package nl.galtatia.ocr.cameramanager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * CameraManager that manages the opening and closing of the device camera.
 * Use {@link CameraManager#setScaleMode(ScaleMode)} to set the desired scale mode.
 */
@Keep
@SuppressWarnings("deprecation")
public final class CameraManager
    implements Camera.ErrorCallback,
               Camera.PictureCallback,
               Camera.PreviewCallback,
               SensorEventListener,
               DisplayManager.DisplayListener,
               TextureView.SurfaceTextureListener,
               View.OnTouchListener {

    /** Scale modes that determine the calculation of the transformation matrix. */
    @Keep
    public enum ScaleMode {
        /** The image is centered and scaled such that one dimension matches the view, the other is smaller. */
        ASPECT_FIT,
        /** The image is centered and scaled such that one dimension matches the view, the other is larger. */
        ASPECT_FILL,
        /** The image is stretched to match the view. */
        STRETCH
    }

    /** Camera errors that are reported. */
    @Keep
    public enum Error {
        /** Calling startPreview() on the camera failed. */
        CANNOT_START_PREVIEW,
        /** An exception occurred when calling onPreviewFrame(). */
        EXCEPTION_IN_ONPREVIEWFRAME,
        /** There's no permission for using the camera hardware. */
        NO_CAMERA_PERMISSION,
        /** An exception occurred when returning a buffer from onPreviewFrame(). */
        EXCEPTION_IN_RETURNBUFFER,
        /** Camera already in use */
        CAMERA_ALREADY_IN_USE
    }

    /**
     * Receives errors and preview frames. startCamera allocates a single callback buffer, so the
     * camera delivers no further frames until the data array from onPreviewFrame is handed back
     * through returnCallbackBuffer.
     */
    @Keep
    public interface Callback {

        /**
         * Callback called when an error occurred.
         * @param error The specific camera error.
         */
        void onError(@NonNull Error error);

        /**
         * Callback method for frames that have been received.
         * @param data The frame data. The buffer must be returned to the CameraManager with {@link CameraManager#returnCallbackBuffer(byte[])}.
         * @param width The width of the frame data (in pixels).
         * @param height The height of the frame data (in pixels).
         * @param rotation The rotation factor of the frame data.
         **/
        void onPreviewFrame(@NonNull byte[] data, @IntRange(from = 0) int width, @IntRange(from = 0) int height, @IntRange(from = 0) int rotation);
    }

    /**
     * Receives the JPEG produced by takePicture. onPictureTaken posts it to the handler, and the
     * callback is dropped after that one delivery whether or not it was invoked.
     */
    @Keep
    public interface PictureCallback {

        /**
         * Callback called when a picture has been taken.
         * @param data The frame data.
         * @param width The width of the frame data (in pixels).
         * @param height The height of the frame data (in pixels).
         */
        void onPictureTaken(byte[] data, int width, int height);
    }

    // Maximum resolution of the video returned to the preview callback.
    private static final int MAX_HORIZONTAL_RESOLUTION = 1280;
    /**
     * Together with the horizontal limit, this caps both dimensions of any size getBestPreviewSize
     * may choose, so preview frames never exceed 1280 by 1280.
     */
    private static final int MAX_VERTICAL_RESOLUTION = 1280;
    /**
     * Fraction of a view's measured size that setupFocusAndMeteringAreas moves inward from the
     * view's left, right and bottom edges before the view becomes a focus area.
     */
    private static final float FOCUS_METERING_AREA_PADDING = 0.075f;
    /**
     * Weight given to every Camera.Area created here. It also fixes the half-extent of the camera
     * area coordinate space, which runs from -1000 to 1000.
     */
    private static final int MAX_WEIGHT = 1000;
    /**
     * A preview coordinate x becomes x / previewWidth * 2000 - 1000. For example, x = 320 on a
     * 1280-wide preview gives 500 - 1000 = -500.
     */
    private static final int FOCUS_METERING_AREA_HALF_SIZE = MAX_WEIGHT;
    private static final int FOCUS_METERING_AREA_SIZE = 2 * MAX_WEIGHT;
    /**
     * Side of the touched focus square in dp. onTouch converts it to pixels with the display
     * density.
     */
    private static final int TOUCHED_AREA_SIZE = 25;
    /**
     * Added before an int cast so that positive values round to the nearest integer instead of
     * truncating, e.g. 7.5 + 0.5 casts to 8.
     */
    private static final float FLOAT_TO_INT_ROUNDING = 0.5f;
    /**
     * NV21 uses 12 bits per pixel, so a 1280x720 frame needs 1280 * 720 * 12 / 8 = 1,382,400
     * bytes.
     */
    private static final int BITS_PER_BYTE = 8;
    
    private static final String TAG = CameraManager.class.getCanonicalName();

    /**
     * Monitor around opening, releasing and reconfiguring the camera and around the active flag.
     * Java monitors are re-entrant, so onError can call stopCamera and startCamera while it
     * already holds the lock.
     */
    @NonNull private final Object cameraLock = new Object();
    @NonNull private final Callback callback;
    @NonNull private final TextureView textureView;
    /**
     * Receives the same matrix as the camera view up to the first front-camera mirror, so drawings
     * on it line up with the preview image.
     */
    @Nullable private final TextureView overlayView;
    /**
     * Its surface texture becomes cameraSurface for drawing the focus square. Its bounds, mapped
     * through the preview transform, define realPreviewRect.
     */
    @Nullable private final TextureView touchToFocusView;
    @NonNull private ScaleMode scaleMode;
    @NonNull private final Activity activity;
    /**
     * Clockwise degrees (0, 90, 180 or 270) computed by getRotation. It is passed to
     * setDisplayOrientation and to every frame callback, and focus areas are rotated back by it.
     */
    private int rotation;
    /**
     * When this value modulo 180 is 90, getBestPreviewSize swaps its portrait/landscape choice,
     * and setOCRRotation restarts the camera on such a change.
     */
    private int ocrRotation;
    @Nullable private Camera camera;
    /**
     * Drawing surface wrapped around touchToFocusView's texture. It is null until that texture is
     * available and again after any texture is destroyed.
     */
    @Nullable private Surface cameraSurface;
    @NonNull private final DisplayManager displayManager;
    @NonNull private final SensorManager sensorManager;
    @NonNull private final Handler handler;
    /**
     * Preview size as displayed. startCamera swaps the camera's width and height when rotation is
     * 90 or 270.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;
    /**
     * Latest value from the light sensor in lux. It stays 0 until the first sensor event, or if
     * the device has no light sensor.
     */
    private float brightness;
    private boolean usingFrontCamera;
    /**
     * Start request set by start() and cleared by stop(). Surface availability, display changes
     * and camera errors restart the camera only while it is true.
     */
    private boolean startCamera = false;
    /**
     * True from the end of a successful startCamera until stopCamera. Frame delivery, buffer
     * return, focus areas and pictures all check it.
     */
    private boolean active;
    /**
     * Last torch state requested through setTorchOn. It is reapplied at each start and reported by
     * isTorchOn while the camera is closed.
     */
    private boolean torchWasOn = false;
    private final Rect tmpRect = new Rect();
    private final RectF tmpRectFloat = new RectF();
    /**
     * Area of the parent where the camera image appears. onTouch ignores touches outside it.
     */
    private final RectF realPreviewRect = new RectF();
    /**
     * Maps view pixels to preview pixels after reverseTranslateX/Y have been added. setupScaling
     * sets it to a pure scale.
     */
    private final Matrix reverseScalingMatrix = new Matrix();
    private int reverseTranslateX;
    private int reverseTranslateY;
    @Nullable private List<Camera.Size> supportedPictureSizes;
    @Nullable private List<Camera.Size> supportedPreviewSizes;
    @Nullable private List<String> supportedFocusModes;
    @Nullable private String focusMode;
    private boolean touchToFocusEnabled;
    /**
     * True while the touch-triggered FOCUS_MODE_AUTO is in effect. Both focus-area setters return
     * early until resetFocusMode clears it.
     */
    private boolean isAutoFocusMode = false;
    /**
     * True from the touch until the auto-focus callback finishes. Meanwhile frames go straight
     * back to the camera and further touches are ignored.
     */
    private boolean isFocusing = false;
    private PictureCallback pictureCallback;

    /**
     * Stores the configuration and registers this object as texture and touch listener, but opens
     * no camera; start() does that. The Handler binds to the looper of the constructing thread,
     * and posted runnables and the display listener run there.
     */
    public CameraManager(@NonNull final Activity activity,
                         @NonNull final TextureView textureView,
                         @Nullable final TextureView overlayView,
                         @Nullable final TextureView touchToFocusView,
                         @NonNull final ScaleMode scaleMode,
                         final boolean touchToFocusEnabled,
                         @NonNull final Callback callback,
                         final boolean usingFrontCamera,
                         @IntRange(from=0, to=360) final int ocrRotation) {
        this.activity = activity;
        this.textureView = textureView;
        this.overlayView = overlayView;
        this.touchToFocusView = touchToFocusView;
        this.scaleMode = scaleMode;
        this.touchToFocusEnabled = touchToFocusEnabled;
        this.callback = callback;
        this.usingFrontCamera = usingFrontCamera;
        this.ocrRotation = ocrRotation;
        // If the texture is already available, no onSurfaceTextureAvailable call will follow,
        // which is why start() also checks textureView.isAvailable().
        textureView.setSurfaceTextureListener(this);
        textureView.setOnTouchListener(this);
        if (this.touchToFocusView != null) {
            this.touchToFocusView.setSurfaceTextureListener(this);
        }
        displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        handler = new Handler();
    }

    /**
     * Runtime permission checks exist only from API 23. On older releases install-time permissions
     * apply, so the permission counts as granted.
     */
    private int checkSelfPermission(@NonNull final String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.checkSelfPermission(permission);
        }
        return PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Erases the whole touch-to-focus surface, then strokes one rectangle 1 dp wide in the given
     * colour. It does nothing if that surface is missing or no longer valid.
     */
    private void drawTouchedFocusArea(float minimumX, float maximumX, float minimumY, float maximumY, int color) {
        if (cameraSurface != null && cameraSurface.isValid()) {
            final Canvas canvas = cameraSurface.lockCanvas(null);
            if (canvas != null) {
                Paint rectPaint = new Paint();
                rectPaint.setStyle(Paint.Style.STROKE);
                rectPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics()));
                rectPaint.setColor(color);
                // Clearing first removes the square from an earlier touch or an earlier colour
                // state, so only one square is ever visible.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                canvas.drawRect(minimumX, minimumY, maximumX, maximumY, rectPaint);
                cameraSurface.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Returns the first camera index whose facing matches usingFrontCamera. If no front camera
     * exists, usingFrontCamera is permanently switched to false and the back camera is searched.
     * If that also fails, index 0 is used.
     */
    private int findCameraId() {
        final int cameraCount = Camera.getNumberOfCameras();
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int requestedFacing = usingFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        for (int i = 0; i < cameraCount; ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == requestedFacing) return i;
        }
        System.out.println("no camera found, default to back camera");
        if (usingFrontCamera) {
            usingFrontCamera = false;
            return findCameraId();
        }
        return 0;
    }

    /**
     * Picks continuous-picture, then continuous-video, then macro, then fixed, otherwise the first
     * listed mode. It also stores the choice in focusMode, so getFocusMode reports it. An empty
     * list makes get(0) throw.
     */
    @NonNull
    private String getBestFocusMode(@NonNull final List<String> supportedModes) {
        if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        }
        else if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        }
        else if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            focusMode = Camera.Parameters.FOCUS_MODE_MACRO;
        }
        else if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            focusMode = Camera.Parameters.FOCUS_MODE_FIXED;
        }
        else {
            focusMode = supportedModes.get(0);
        }
        Log.d(TAG,"Focus mode: "+focusMode);
        return focusMode;
    }

    // Grab the highest possible frame rate.
    private int[] getBestFrameRateRange(final Camera.Parameters cameraParameters) {
        Log.d(TAG,"FPS Ranges:");
        List<int[]> ranges = cameraParameters.getSupportedPreviewFpsRange();
        int[] bestRange = ranges.get(0);
        for (int[] range : ranges) {
            Log.d(TAG,range[0]+"-"+range[1]);
            if (range[0] >= bestRange[0] && range[1] >= bestRange[1]) {
                bestRange = range;
            }
        }
        return bestRange;
    }

    @NonNull
    private Camera.Size getBestPictureSize(@NonNull final List<Camera.Size> supportedPictureSizes, @NonNull final Camera.Size bestPreviewSize) {
        Camera.Size bestPictureSize = null;
        // Starting value larger than any realistic ratio difference, so the first eligible size is
        // always taken.
        float bestRatioDifference = 100f;
        for (final Camera.Size size : supportedPictureSizes) {
            if (size.width <= 1280) {
                float diff = Math.abs((float)bestPreviewSize.width/(float)bestPreviewSize.height - (float)size.width/(float)size.height);
                if (diff < bestRatioDifference) {
                    bestRatioDifference = diff;
                    bestPictureSize = size;
                }
            }
        }
        // Every size was wider than 1280, so the first listed size is used.
        if (bestPictureSize == null) {
            bestPictureSize = supportedPictureSizes.get(0);
        }
        return bestPictureSize;
    }

    @NonNull
    private Camera.Size getBestPreviewSize(@NonNull final List<Camera.Size> supportedPreviewSizes, boolean isDisplayPortrait) {
        Camera.Size bestPreviewSize = null;
        // An OCR rotation of 90 or 270 analyses the frame turned sideways, so the opposite
        // orientation's dimension is maximised.
        if (ocrRotation % 180 == 90) {
            isDisplayPortrait = !isDisplayPortrait;
        }
        for (final Camera.Size size : supportedPreviewSizes) {
            if (!isDisplayPortrait && size.width <= MAX_HORIZONTAL_RESOLUTION && size.height <= MAX_VERTICAL_RESOLUTION && (bestPreviewSize == null || size.width > bestPreviewSize.width)) {
                bestPreviewSize = size;
            }
            if (isDisplayPortrait && size.height <= MAX_VERTICAL_RESOLUTION && size.width <= MAX_HORIZONTAL_RESOLUTION && (bestPreviewSize == null || size.height > bestPreviewSize.height)) {
                bestPreviewSize = size;
            }
        }
        // No listed size fits under both caps, so the first listed size is used.
        if (bestPreviewSize == null) {
            bestPreviewSize = supportedPreviewSizes.get(0);
        }
        return bestPreviewSize;
    }

    /**
     * Combines display rotation with the sensor mounting angle. For a back camera at 90 degrees
     * and ROTATION_0: (90 - 0 + 360) % 360 = 90. For a front camera at 270 degrees and
     * ROTATION_90: (270 + 90) % 360 = 0.
     */
    private int getRotation(@IntRange(from = 0) final int cameraId) {
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        int rotation;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (cameraInfo.orientation + degrees) % 360;
        }
        else {
            rotation = (cameraInfo.orientation - degrees + 360) % 360;
        }
        // Both branches already reduce modulo 360, so toCameraDegrees passes 90, 180 and 270
        // through and turns everything else into 0.
        return toCameraDegrees(rotation);
    }

    private void reportError(@NonNull final Error error) {
        callback.onError(error);
    }

    /**
     * Builds the TextureView matrix for the current ScaleMode. It records reverseTranslate and
     * reverseScalingMatrix so setupFocusAndMeteringAreas can map view rectangles back to preview
     * pixels. It also sets realPreviewRect for onTouch. previewWidth and previewHeight must
     * already be set.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void setupScaling(@IntRange(from = 0) final int viewWidth, @IntRange(from = 0) final int viewHeight) {
        final Matrix matrix = new Matrix();
        // Integer division happens before the float conversion, so an odd width of 1081 puts the
        // pivot at 540.
        final float px = viewWidth / 2;
        final float py = viewHeight / 2;
        final float viewRatio = (float) viewWidth / (float) viewHeight;
        final float previewRatio = (float) previewWidth / (float) previewHeight;
        float xRatio;
        float yRatio;
        reverseTranslateX = 0;
        reverseTranslateY = 0;
        if (scaleMode == ScaleMode.ASPECT_FILL) {
            // ASPECT_FILL with a relatively wider view stretches the height beyond the view and
            // shifts it up by half the excess. For a 1000x1000 view and a 720x1280 preview: yRatio
            // = 1 / 0.5625 = 1.778, translate = (int)((1000 - 1777.8) / 2) = -388,
            // reverseTranslateY = 388.
            if (viewRatio > previewRatio) {
                yRatio = viewRatio / previewRatio;
                matrix.setScale(1, yRatio);
                float translate = (int) ((viewHeight - viewHeight * yRatio) / 2);
                matrix.postTranslate(0, translate);
                reverseTranslateY = (int) -translate;
                // The ratio variables are reused. Once the matrix is built they hold preview
                // pixels per displayed pixel for reverseScalingMatrix: 720 / 1000 = 0.72 in the
                // example above.
                xRatio = (float) previewWidth / (float) viewWidth;
                yRatio = (float) previewWidth / (float) viewWidth;
            }
            else {
                // Mirror case: the preview is relatively wider, so its width overflows the view
                // and is centred with a negative horizontal shift.
                xRatio = previewRatio / viewRatio;
                matrix.setScale(xRatio, 1);
                float translate = (int) ((viewWidth - viewWidth * xRatio) / 2);
                matrix.postTranslate(translate, 0);
                reverseTranslateX = (int) -translate;
                xRatio = (float) previewHeight / (float) viewHeight;
                yRatio = (float) previewHeight / (float) viewHeight;
            }
        }
        else if (scaleMode == ScaleMode.ASPECT_FIT) {
            // Aspect fit leaves empty bars beside the image, so the view is made non-opaque and
            // what lies behind it shows through.
            textureView.setOpaque(false);
            // ASPECT_FIT with a relatively narrower view shrinks the height. For a 1000x1000 view
            // and a 1280x720 preview: yRatio = 1 / 1.778 = 0.5625, translate = (int)(500 - 281.25)
            // = 218, reverseTranslateY = -218, reverse scale 1280 / 1000 = 1.28.
            if (!(viewRatio > previewRatio)) {
                yRatio = previewRatio / viewRatio;
                yRatio = 1 / yRatio;
                matrix.setScale(1, yRatio);
                float translate = (int) (viewHeight / 2f - viewHeight * yRatio / 2);
                matrix.postTranslate(0, translate);
                reverseTranslateY = (int) -translate;
                xRatio = (float) previewWidth / (float) viewWidth;
                yRatio = (float) previewWidth / (float) viewWidth;
            }
            else {
                xRatio = viewRatio / previewRatio;
                xRatio = 1 / xRatio;
                matrix.setScale(xRatio, 1);
                float translate = (int) (viewWidth / 2f - viewWidth * xRatio / 2);
                matrix.postTranslate(translate, 0);
                reverseTranslateX = (int) -translate;
                xRatio = (float) previewHeight / (float) viewHeight;
                yRatio = (float) previewHeight / (float) viewHeight;
            }
        }
        else {
            // STRETCH keeps the identity matrix, so reverse mapping treats view pixels as preview
            // pixels.
            xRatio = 1;
            yRatio = 1;
        }
        // Mirrors the front camera around the horizontal centre. The overlay and realPreviewRect
        // receive the matrix with only this mirror applied.
        if (usingFrontCamera) {
            matrix.postScale(-1, 1, px, 0);
        }
        // Overlay should be the same transformation as the TextureView
        if (overlayView != null) {
            overlayView.setTransform(matrix);
        }
        if (touchToFocusView != null) {
            // Uses the view's bounds in its parent's coordinates, and the mapped result is
            // compared with touch positions in onTouch.
            realPreviewRect.set(touchToFocusView.getX(), touchToFocusView.getY(), touchToFocusView.getX() + touchToFocusView.getWidth(), touchToFocusView.getY() + touchToFocusView.getHeight());
            matrix.mapRect(realPreviewRect);
        }
        // The camera view alone gets a second flip: vertical in portrait, and horizontal in
        // landscape, which undoes the earlier mirror.
        if (usingFrontCamera) {
            boolean isDisplayPortrait = isDisplayPortrait();
            if (isDisplayPortrait) {
                // Flip vertically
                matrix.postScale(1, -1, 0, py);
            }
            else {
                // Flip horizontally
                matrix.postScale(-1, 1, px, 0);
            }
        }
        textureView.setTransform(matrix);
        // Holds only the scale. The translation is kept in reverseTranslateX/Y and has to be added
        // before this matrix is applied.
        reverseScalingMatrix.setScale(xRatio, yRatio);
    }

    /**
     * Opens and configures the camera under cameraLock and returns at once if it is already
     * active. The order is: permission check, open, parameters, rotation and preview size, one
     * callback buffer, listeners, preview start, transform, torch, then active. Parameter failures
     * release the camera. A failed preview start is reported, yet the camera is still marked
     * active.
     */
    private void startCamera(@NonNull final SurfaceTexture surfaceTexture) {
        synchronized (cameraLock) {
            if (active) return;
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // Clears focus flags a previous session may have left set, for example if the
                // camera stopped before its auto-focus callback ran.
                isFocusing = false;
                isAutoFocusMode = false;
                final int cameraId;
                try {
                    cameraId = findCameraId();
                    // Camera.open throws a RuntimeException when the camera is busy or cannot be
                    // connected, and every such failure here is reported as CAMERA_ALREADY_IN_USE.
                    camera = Camera.open(cameraId);
                    camera.setErrorCallback(this);
                }
                catch (final RuntimeException e) {
                    reportError(Error.CAMERA_ALREADY_IN_USE);
                    return;
                }
                Camera.Parameters params = null;
                try {
                    params = camera.getParameters();
                    boolean isDisplayPortrait = isDisplayPortrait();
                    supportedPreviewSizes = params.getSupportedPreviewSizes();
                    // The preview size is chosen first because getBestPictureSize matches the
                    // picture's aspect ratio to it.
                    final Camera.Size bestPreviewSize = getBestPreviewSize(supportedPreviewSizes, isDisplayPortrait);
                    params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
                    supportedPictureSizes = params.getSupportedPictureSizes();
                    final Camera.Size bestPictureSize = getBestPictureSize(supportedPictureSizes, bestPreviewSize);
                    params.setPictureSize(bestPictureSize.width, bestPictureSize.height);
                    supportedFocusModes = params.getSupportedFocusModes();
                    params.setFocusMode(getBestFocusMode(supportedFocusModes));
                    // NV21 is requested explicitly, and the callback buffer below is sized for
                    // that format.
                    params.setPreviewFormat(ImageFormat.NV21);
                    final int[] fpsRangeBest = getBestFrameRateRange(params);
                    params.setPreviewFpsRange(fpsRangeBest[0], fpsRangeBest[1]);
                    params.setPictureFormat(ImageFormat.JPEG);
                    camera.setParameters(params);
                    // The rotation is needed before the preview dimensions. A 1280x720 camera size
                    // with rotation 90 becomes previewWidth 720 and previewHeight 1280.
                    rotation = getRotation(cameraId);
                    if (rotation == 90 || rotation == 270) {
                        previewWidth = bestPreviewSize.height;
                        previewHeight = bestPreviewSize.width;
                    }
                    else {
                        previewWidth = bestPreviewSize.width;
                        previewHeight = bestPreviewSize.height;
                    }
                    Log.d(TAG, String.format("Preview size: %sx%s", previewWidth, previewHeight));
                    Log.d(TAG, String.format("Picture size: %sx%s", bestPictureSize.width, bestPictureSize.height));
                    // Only one buffer is queued, so each frame must come back through
                    // returnCallbackBuffer before the next is delivered. Swapping width and height
                    // does not change the product, so the size matches the camera's.
                    byte[] callbackBuffer = new byte[previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / BITS_PER_BYTE];
                    camera.addCallbackBuffer(callbackBuffer);
                }
                catch (RuntimeException e) {
                    e.printStackTrace();
                    reportError(Error.CANNOT_START_PREVIEW);
                    camera.release();
                    camera = null;
                    return;
                }
                camera.enableShutterSound(false);
                // This rotates only what is drawn into the texture. Frame bytes stay in sensor
                // orientation, which is why rotation accompanies every onPreviewFrame call.
                camera.setDisplayOrientation(rotation);
                if (displayManager != null) {
                    // Display events arrive on the handler's thread and drive onDisplayChanged,
                    // which restarts the camera after a rotation.
                    displayManager.registerDisplayListener(this, handler);
                }
                if (sensorManager != null) {
                    // Registration is skipped on devices without a light sensor, and brightness
                    // then keeps its previous value.
                    final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
                    if (sensor != null) {
                        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                    }
                }
                // The buffered callback is installed before the preview starts, so the first
                // frames already land in the queued buffer.
                camera.setPreviewCallbackWithBuffer(this);
                try {
                    camera.setPreviewTexture(surfaceTexture);
                    camera.startPreview();
                }
                catch (final IOException | RuntimeException e) {
                    reportError(Error.CANNOT_START_PREVIEW);
                    e.printStackTrace();
                }
                // Uses the view's current size. Later size changes arrive through
                // onSurfaceTextureSizeChanged.
                setupScaling(textureView.getWidth(), textureView.getHeight());
                // A newly opened camera has its own flash state, so the last requested torch state
                // is applied again.
                setTorchOn(torchWasOn);
                isAutoFocusMode = false;
                active = true;
            }
            else {
                reportError(Error.NO_CAMERA_PERMISSION);
            }
        }
    }

    /**
     * Releases the camera under cameraLock and returns if it is not active. active is cleared
     * first so onPreviewFrame and returnCallbackBuffer stop touching the camera. The display and
     * sensor listeners are removed, while the start request is kept so restart paths still work.
     */
    private void stopCamera() {
        synchronized (cameraLock) {
            if (!active) return;
            active = false;
            if (displayManager != null) {
                displayManager.unregisterDisplayListener(this);
            }
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
            Log.d(TAG,"Stopping camera");
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }

    private static int toCameraDegrees(int rotation) {
        int degrees = 0;
        switch (rotation) {
            case 90:
                degrees = 90;
                break;
            case 180:
                degrees = 180;
                break;
            case 270:
                degrees = 270;
                break;
            case 360:
                degrees = 360;
                break;
        }
        return degrees;
    }

    public float getBrightness() {
        return brightness;
    }

    @Nullable
    public String getFocusMode() {
        return focusMode;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    @NonNull
    public ScaleMode getScaleMode() {
        return scaleMode;
    }

    @Nullable
    public List<String> getSupportedFocusModes() {
        return supportedFocusModes;
    }

    @Nullable
    public List<Camera.Size> getSupportedPictureSizes() {
        return supportedPictureSizes;
    }

    @Nullable
    public List<Camera.Size> getSupportedPreviewSizes() {
        return supportedPreviewSizes;
    }

    /**
     * cameraDirection is a Camera.CameraInfo facing constant, and the method returns true as soon
     * as any camera has that facing.
     */
    public boolean isCameraPresent(final int cameraDirection) {
        final int numberOfCameras = Camera.getNumberOfCameras();
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == cameraDirection) return true;
        }
        return false;
    }

    /**
     * Uses the current screen width and height to determine if we're in portrait or
     * landscape orientation.
     *
     * @return true if we are in portrait orientation
     */

    public boolean isDisplayPortrait(){
        // A square display counts as landscape because only a strictly greater height is portrait.
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.y > size.x;
    }

    public boolean isRunning() {
        synchronized (cameraLock) {
            return active;
        }
    }

    /**
     * While running, it reports whether the open camera has any flash mode, which is null when
     * there is no flash. Otherwise a front camera reports false and a back camera falls back to
     * the system's flash feature flag. Any runtime failure gives false.
     */
    public boolean isTorchAvailable() {
        synchronized (cameraLock) {
            try {
                if (active && camera != null && camera.getParameters() != null) {
                    String flashMode = camera.getParameters().getFlashMode();
                    return flashMode != null;
                }
                if (usingFrontCamera || activity == null) {
                    return false;
                }
                return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            }
            catch (RuntimeException e) {
                return false;
            }
        }
    }

    /**
     * While running, it reads the real flash mode. Otherwise, or when reading fails, it reports
     * the last value passed to setTorchOn.
     */
    public boolean isTorchOn() {
        synchronized (cameraLock) {
            try {
                if (active && camera != null && camera.getParameters() != null) {
                    return Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
                }
            }
            catch (RuntimeException e) {
                return torchWasOn;
            }
            return torchWasOn;
        }
    }

    // When true, touching the camera view will trigger the focus & metering areas.
    public boolean isTouchToFocusEnabled() { return touchToFocusEnabled; }

    public boolean isUsingFrontCamera() {
        return usingFrontCamera;
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    @Override
    public void onDisplayAdded(@IntRange(from = 0) final int displayId) {
    }

    /**
     * Fires for any display change but restarts only when the computed rotation differs from the
     * one in use, and then only if a start is requested and the texture is available. A runtime
     * failure while querying the camera is reported as CAMERA_ALREADY_IN_USE.
     */
    @Override
    public void onDisplayChanged(@IntRange(from = 0) final int displayId) {
        try {
            final int newRotation = getRotation(findCameraId());

            if (newRotation != rotation) {
                stopCamera();
                if (startCamera && textureView != null && textureView.isAvailable()) {
                    startCamera(textureView.getSurfaceTexture());
                }
            }
        }
        catch (final RuntimeException r) {
            reportError(Error.CAMERA_ALREADY_IN_USE);
        }
    }

    @Override
    public void onDisplayRemoved(@IntRange(from = 0) final int displayId) {
    }

    /**
     * Every camera error stops the camera. The two listed codes are also logged, and the camera is
     * reopened at once if a start is still requested and the texture is available.
     */
    @Override
    public void onError(final int error, final Camera camera) {
        synchronized (cameraLock) {
            if (error == Camera.CAMERA_ERROR_SERVER_DIED || error == Camera.CAMERA_ERROR_UNKNOWN) {
                Log.d(TAG, "Camera error with code " + error);
            }
            stopCamera();
            if (startCamera && textureView != null && textureView.isAvailable()) {
                startCamera(textureView.getSurfaceTexture());
            }
        }
    }

    /**
     * Reads the picture size from the parameters and delivers the JPEG on the handler. -1 marks
     * that no size is known, because the camera is not running, the callback came from a camera
     * instance since replaced, or the parameters could not be read.
     */
    @Override
    public void onPictureTaken(final byte[] data, final Camera camera) {
        final int pictureWidth;
        final int pictureHeight;
        synchronized (cameraLock) {
            if (!isRunning() || !this.camera.equals(camera)) {
                pictureWidth = -1;
                pictureHeight = -1;
            }
            else {
                // Taking a picture stops the preview, so it is restarted here before the data is
                // handed on.
                camera.startPreview();
                Camera.Size pictureSize = null;
                try {
                    pictureSize = camera.getParameters().getPictureSize();
                }
                catch (final RuntimeException e) {
                    e.printStackTrace();
                }
                if (pictureSize != null) {
                    pictureWidth = pictureSize.width;
                    pictureHeight = pictureSize.height;
                }
                else {
                    pictureWidth = -1;
                    pictureHeight = -1;
                }
            }
        }
        // The user callback runs on the handler's thread, after cameraLock has been released.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (handler != null && -1 != pictureWidth && -1 != pictureHeight && pictureCallback != null) {
                    pictureCallback.onPictureTaken(data, pictureWidth, pictureHeight);
                }
                // Cleared after every picture, so each takePicture call is answered at most once.
                pictureCallback = null;
            }
        });
    }

    /**
     * Delivers each frame with the displayed preview size and rotation, and the buffer then
     * belongs to the callback. During a touch auto-focus the buffer goes straight back to the
     * camera. Exceptions thrown from the callback are logged and reported instead of reaching the
     * camera thread.
     */
    @Override
    public void onPreviewFrame(@NonNull final byte[] data, @NonNull final Camera camera) {
        try {
            if (active && callback != null) {
                if (!isFocusing) {
                    callback.onPreviewFrame(data, previewWidth, previewHeight, rotation);
                }
                else {
                    returnCallbackBuffer(data);
                }
            }
        } catch (Exception e){
            Log.wtf(CameraManager.class.getCanonicalName(), e);
            reportError(Error.EXCEPTION_IN_ONPREVIEWFRAME);
        }
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        // The only registered sensor is the light sensor, whose first value is the illuminance in
        // lux.
        brightness = event.values[0];
    }

    /**
     * One listener serves both views, so the texture is compared to tell them apart. The camera
     * texture starts the camera if requested. The touch-to-focus texture gets a drawing Surface
     * and is cleared at once.
     */
    @Override
    public void onSurfaceTextureAvailable(@NonNull final SurfaceTexture surfaceTexture, @IntRange(from = 0) final int width, @IntRange(from = 0) final int height) {
        if (startCamera && surfaceTexture == textureView.getSurfaceTexture()) start();
        if (touchToFocusView != null && surfaceTexture == touchToFocusView.getSurfaceTexture()) {
            cameraSurface = new Surface(surfaceTexture);
            clearCameraOverlay.run();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull final SurfaceTexture surfaceTexture) {
        // stop() also clears the start request, so a later new texture opens the camera only after
        // another start() call.
        if (surfaceTexture == textureView.getSurfaceTexture()) stop();
        // cameraSurface is released whichever of the two textures is destroyed.
        if (cameraSurface != null) {
            cameraSurface.release();
            cameraSurface = null;
        }
        // The texture is released here. Returning false means the TextureView itself will not
        // release it.
        surfaceTexture.release();
        return false;
    }

    /**
     * Rebuilds the transform for the new size, but only for the camera view and only while
     * running, because setupScaling needs valid preview dimensions.
     */
    @Override
    public void onSurfaceTextureSizeChanged(@NonNull final SurfaceTexture surfaceTexture, @IntRange(from = 0) final int width, @IntRange(from = 0) final int height) {
        if (active && surfaceTexture == textureView.getSurfaceTexture()) {
            setupScaling(width, height);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull final SurfaceTexture surfaceTexture) {
    }

    @SuppressWarnings({"AccessStaticViaInstance", "MissingPermission"})
    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        if (realPreviewRect == null) {
            return false;
        }
        synchronized (cameraLock) {
            try {
                if (!touchToFocusEnabled || !active || activity == null || camera == null || touchToFocusView == null || isFocusing) {
                    return false;
                }
                if (!camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    // We cannot re-focus
                    return false;
                }
            }
            catch (RuntimeException e) {
                return false;
            }
        }
        // Cancels the reset and clear scheduled by an earlier touch so they cannot fire in the
        // middle of this scan.
        handler.removeCallbacks(resetFocusMode);
        handler.removeCallbacks(clearCameraOverlay);
        if (event.getX() < realPreviewRect.left || event.getX() > realPreviewRect.right ||
            event.getY() < realPreviewRect.top  || event.getY() > realPreviewRect.bottom) {
            // We're out of bounds and not touching the camera feed
            return false;
        }
        // Half of each margin is subtracted to centre the preview inside the view. For a 1080-wide
        // view and a 720-wide preview, a touch at x = 540 gives 540 - 180 = 360, and with a 50 px
        // square left = 335 and right = 385.
        final int xMargin = view.getWidth()-getPreviewWidth();
        final int yMargin = view.getHeight()-getPreviewHeight();
        final float areaSize = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, TOUCHED_AREA_SIZE, activity.getResources().getDisplayMetrics());
        int left = (int) (event.getX()-xMargin/2f - areaSize/2 +FLOAT_TO_INT_ROUNDING);
        int right = (int) (event.getX()-xMargin/2f +areaSize/2 +FLOAT_TO_INT_ROUNDING);
        int top = (int) (event.getY()-yMargin/2f - areaSize/2 +FLOAT_TO_INT_ROUNDING);
        int bottom = (int) (event.getY()-yMargin/2f +areaSize/2 +FLOAT_TO_INT_ROUNDING);
        // Pushes the square back inside the preview. For left = -10 and right = 40, right becomes
        // 40 + 11 = 51 and left becomes 1, so the width of 50 is kept.
        if (left <= 0) {
            right -= left-1;
            left = 1;
        }
        else if (right >= getPreviewWidth()) {
            left -= right-getPreviewWidth()-1;
            right = getPreviewWidth()-1;
        }
        if (top <= 0) {
            bottom -= top-1;
            top = 1;
        }
        else if (bottom >= getPreviewHeight()) {
            top -= bottom-getPreviewHeight()-1;
            bottom = getPreviewHeight()-1;
        }
        final Rect rect = new Rect(left, top, right, bottom);
        // Clear the flag so setupFocusAndMeteringArea() applies the touched area,
        // then keep other area updates out while auto focus runs
        isAutoFocusMode = false;
        setupFocusAndMeteringArea(rect);
        isAutoFocusMode = true;
        // Set before the mode switch, so frames are returned unused and new touches are refused
        // until the focus callback runs.
        isFocusing = true;
        synchronized (cameraLock) {
            try {
                // autoFocus performs its single scan in FOCUS_MODE_AUTO. If the switch fails, both
                // flags are cleared so frames and touches resume.
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(parameters);
            }
            catch (final RuntimeException e) {
                isAutoFocusMode = false;
                isFocusing = false;
                return false;
            }
        }
        // The drawn square is centred on the raw touch point in view coordinates, is not clamped,
        // and is twice areaSize on each side.
        final float minimumX = event.getX() - areaSize;
        final float maximumX = event.getX() + areaSize;
        final float minimumY = event.getY() - areaSize;
        final float maximumY = event.getY() + areaSize;
        drawTouchedFocusArea(minimumX, maximumX, minimumY, maximumY, Color.YELLOW);
        try {
            // On success the square turns green and auto mode stays for 5000 ms before
            // resetFocusMode runs. On failure it turns red and the mode resets at once. In both
            // cases the square is erased after 700 ms. Inside the callback, camera is the
            // callback's own parameter.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(final boolean success, final Camera camera) {
                    if (success) {
                        drawTouchedFocusArea(minimumX, maximumX, minimumY, maximumY, Color.GREEN);
                        handler.postDelayed(resetFocusMode, 5000);
                    }
                    else {
                        drawTouchedFocusArea(minimumX, maximumX, minimumY, maximumY, Color.RED);
                        resetFocusMode.run();
                    }
                    handler.postDelayed(clearCameraOverlay, 700);
                    if (camera != null) {
                        camera.cancelAutoFocus();
                    }
                    isFocusing = false;
                }
            });
        }
        catch (final RuntimeException e) {
            // A throwing autoFocus call is handled like a failed scan: red square, immediate
            // reset, delayed clear, flag cleared.
            drawTouchedFocusArea(minimumX, maximumX, minimumY, maximumY, Color.RED);
            resetFocusMode.run();
            handler.postDelayed(clearCameraOverlay, 700);
            camera.cancelAutoFocus();
            isFocusing = false;
        }
        return false;
    }

    /**
     * When using a buffer with {@link android.hardware.Camera#setPreviewCallbackWithBuffer(Camera.PreviewCallback)}
     * the buffer should be returned to the camera when the callback has been handled.
     * <p>
     * This prevents creating a new buffer for each preview frame.
     * @param data buffer to return
     */
    public void returnCallbackBuffer(@NonNull byte[] data){
        try {
            synchronized (cameraLock) {
                if (active && camera != null) {
                    camera.addCallbackBuffer(data);
                }
            }
        } catch (Exception e){
            Log.wtf(CameraManager.class.getCanonicalName(), e);
            reportError(Error.EXCEPTION_IN_RETURNBUFFER);
        }
    }

    /**
     * Set the (image analysis) rotation factor of the camera.
     * If the orientation changes by 90 degrees, a running camera is restarted.
     * @param rotation The new rotation factor of the camera.
     */
    public void setOCRRotation(@IntRange(from=0, to=360) final int rotation){
        // A restart is needed only when the rotation changes between the portrait and landscape
        // families. 0 to 90 gives 90 % 180 = 90, so it restarts; 90 to 270 gives 180 % 180 = 0, so
        // it does not. Preview size selection depends on this family.
        boolean requiresRestart = Math.abs(ocrRotation - rotation) % 180 == 90;
        ocrRotation = rotation;
        if (requiresRestart && isRunning()) {
            stopCamera();
            startCamera(textureView.getSurfaceTexture());
        }
    }

    /**
     * Stored at once, but applied only while running. Otherwise the next startCamera applies it.
     */
    public void setScaleMode(@NonNull final ScaleMode scaleMode) {
        this.scaleMode = scaleMode;
        if (active) {
            setupScaling(textureView.getWidth(), textureView.getHeight());
        }
    }

    /**
     * The request is recorded even without a camera, so the next start applies it. Only modes the
     * camera lists are set. A null list of modes, which means no flash, changes nothing, and
     * failures are printed and ignored.
     */
    public void setTorchOn(final boolean torchOn) {
        torchWasOn = torchOn;
        synchronized (cameraLock) {
            if (camera != null) {
                try {
                    final Camera.Parameters params = camera.getParameters();
                    final List<String> modes = params.getSupportedFlashModes();

                    if (modes != null) {
                        if (torchOn && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            camera.setParameters(params);
                        }
                        if (!torchOn && modes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            camera.setParameters(params);
                        }
                    }
                }
                catch (final RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // You can enable or disable touchToFocus on the fly
    public void setTouchToFocusEnabled(boolean enabled) {
        touchToFocusEnabled = enabled;
    }

    // Rect is expressed in preview pixel coordinates
    public void setupFocusAndMeteringArea(@NonNull final Rect rect) {
        synchronized (cameraLock) {
            if (!active || camera == null || textureView == null || isAutoFocusMode) {
                // Not running, or busy setting the focus mode
                return;
            }
            final Camera.Parameters params;
            try {
                params = camera.getParameters();
            }
            catch (RuntimeException e) {
                return;
            }
            int maxFocusAreas = params.getMaxNumFocusAreas();
            int maxMeteringAreas = params.getMaxNumMeteringAreas();
            String focusMode = params.getFocusMode();
            if (maxFocusAreas <= 0 && maxMeteringAreas <= 0){
                return;
            }
            if ("auto".equals(focusMode)
                    || "macro".equals(focusMode)
                    || "continuous-video".equals(focusMode)
                    || "continuous-picture".equals(focusMode)) {
                tmpRectFloat.set(rect);
                // For a 720x1280 preview and rect (335,615,385,665): left = (int)(930.6 + 0.5) -
                // 1000 = -69 and right = (int)(1069.4 + 0.5) - 1000 = 69. top = -39 and bottom =
                // 39.
                int left = (int) (tmpRectFloat.left/previewWidth*FOCUS_METERING_AREA_SIZE +FLOAT_TO_INT_ROUNDING) - FOCUS_METERING_AREA_HALF_SIZE;
                int right = (int) (tmpRectFloat.right/previewWidth*FOCUS_METERING_AREA_SIZE +FLOAT_TO_INT_ROUNDING) - FOCUS_METERING_AREA_HALF_SIZE;
                int top = (int) (tmpRectFloat.top/previewHeight*FOCUS_METERING_AREA_SIZE +FLOAT_TO_INT_ROUNDING) - FOCUS_METERING_AREA_HALF_SIZE;
                int bottom = (int) (tmpRectFloat.bottom/previewHeight*FOCUS_METERING_AREA_SIZE +FLOAT_TO_INT_ROUNDING) - FOCUS_METERING_AREA_HALF_SIZE;
                final RectF rawRectFloat = new RectF(left, top, right, bottom);
                final Matrix matrix = new Matrix();
                // Rotating by -rotation about the origin, which is the centre of the -1000..1000
                // space, returns the area to sensor orientation. With rotation 90, (x, y) becomes
                // (y, -x), so (-69,-39,69,39) becomes (-39,-69,39,69).
                matrix.postRotate(-rotation);
                matrix.mapRect(rawRectFloat);
                final Rect rawRect = new Rect((int) rawRectFloat.left, (int) rawRectFloat.top, (int) rawRectFloat.right, (int) rawRectFloat.bottom);
                tmpRect.set(rawRect);
                // Ensure rect is within bounds [-1000, 1000]
                if (tmpRect.left < -FOCUS_METERING_AREA_HALF_SIZE
                        || tmpRect.left > FOCUS_METERING_AREA_HALF_SIZE
                        || tmpRect.right < -FOCUS_METERING_AREA_HALF_SIZE
                        || tmpRect.right > FOCUS_METERING_AREA_HALF_SIZE
                        || tmpRect.top < -FOCUS_METERING_AREA_HALF_SIZE
                        || tmpRect.top > FOCUS_METERING_AREA_HALF_SIZE
                        || tmpRect.bottom < -FOCUS_METERING_AREA_HALF_SIZE
                        || tmpRect.bottom > FOCUS_METERING_AREA_HALF_SIZE) {
                    Log.e(TAG, "Invalid focus/metering area from rect: " + tmpRect.toShortString());
                    return;
                }
                // Ensure rect is at least 10 units wide and high
                if (Math.abs(tmpRect.right - tmpRect.left) < 10 || Math.abs(tmpRect.bottom - tmpRect.top) < 10) {
                    return;
                }
                Log.d(TAG, "Focus/metering area: " + tmpRect.toShortString());
                // A single area at full weight replaces any earlier areas. It goes to focus and
                // metering separately, depending on what the camera supports.
                final List<Camera.Area> areas = Collections.singletonList(new Camera.Area(tmpRect, MAX_WEIGHT));
                if (maxFocusAreas > 0) {
                    params.setFocusAreas(areas);
                }
                if (maxMeteringAreas > 0) {
                    params.setMeteringAreas(areas);
                }
                if (active && camera != null) {
                    camera.setParameters(params);
                }
            }
        }
    }

    // Each view's area inside the camera preview is used as a focus/metering area
    public void setupFocusAndMeteringAreas(@NonNull final View[] views) {
        synchronized (cameraLock) {
            if (!active || camera == null || textureView == null || views.length == 0 || isAutoFocusMode) {
                // Not running, or busy setting the focus mode
                return;
            }
            final Camera.Parameters params;
            try {
                params = camera.getParameters();
            }
            catch (RuntimeException e) {
                return;
            }
            int maxFocusAreas = params.getMaxNumFocusAreas();
            int maxMeteringAreas = params.getMaxNumMeteringAreas();
            String focusMode = params.getFocusMode();
            if (maxFocusAreas <= 0 && maxMeteringAreas <= 0) {
                return;
            }
            if ("auto".equals(focusMode)
                    || "macro".equals(focusMode)
                    || "continuous-video".equals(focusMode)
                    || "continuous-picture".equals(focusMode)) {
                final ArrayList<Camera.Area> areas = new ArrayList<>(views.length);
                for (final View view : views) {
                    if (view == null || view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0) continue;
                    // Find the rect of this view within the camera preview
                    final int[] rawCoordinates = {tmpRect.left, tmpRect.top};
                    view.getLocationInWindow(rawCoordinates);
                    final int[] previewCoordinates = {tmpRect.left, tmpRect.top};
                    textureView.getLocationInWindow(previewCoordinates);
                    if (rawCoordinates[0] - previewCoordinates[0] < 0
                            || rawCoordinates[1] - previewCoordinates[1] < 0
                            || rawCoordinates[0] - previewCoordinates[0] + view.getMeasuredWidth() > textureView.getMeasuredWidth()
                            || rawCoordinates[1] - previewCoordinates[1] + view.getMeasuredHeight() > textureView.getMeasuredHeight()) {
                        Log.e(TAG, "View for focus/metering area must be inside the camera preview!");
                        continue;
                    }
                    // For a 400x100 view: paddingX = (int)(30 + 0.5) = 30 and paddingY = (int)(7.5
                    // + 0.5) = 8.
                    final int paddingX = (int) (view.getMeasuredWidth() * FOCUS_METERING_AREA_PADDING + FLOAT_TO_INT_ROUNDING);
                    final int paddingY = (int) (view.getMeasuredHeight() * FOCUS_METERING_AREA_PADDING + FLOAT_TO_INT_ROUNDING);
                    // Now find the area inside the view that should be used for focus and metering
                    tmpRect.left = rawCoordinates[0] - previewCoordinates[0] + paddingX;
                    tmpRect.right = rawCoordinates[0] - previewCoordinates[0] + view.getMeasuredWidth()-paddingX;
                    tmpRect.top = rawCoordinates[1] - previewCoordinates[1];
                    tmpRect.bottom = rawCoordinates[1] - previewCoordinates[1] + view.getMeasuredHeight()-paddingY;
                    // Undo the centring shift first, then the scale. In the aspect-fill example
                    // from setupScaling, a view top at y = 500 becomes (500 + 388) * 0.72 = 639.4
                    // preview pixels.
                    tmpRect.offset(reverseTranslateX, reverseTranslateY);
                    tmpRectFloat.set(tmpRect);
                    reverseScalingMatrix.mapRect(tmpRectFloat);
                    int left = (int) (tmpRectFloat.left / previewWidth * FOCUS_METERING_AREA_SIZE + FLOAT_TO_INT_ROUNDING) - FOCUS_METERING_AREA_HALF_SIZE;
                    int right = (int) (tmpRectFloat.right / previewWidth * FOCUS_METERING_AREA_SIZE + FLOAT_TO_INT_ROUNDING) - FOCUS_METERING_AREA_HALF_SIZE;
                    int top = (int) (tmpRectFloat.top / previewHeight * FOCUS_METERING_AREA_SIZE + FLOAT_TO_INT_ROUNDING) - FOCUS_METERING_AREA_HALF_SIZE;
                    int bottom = (int) (tmpRectFloat.bottom / previewHeight * FOCUS_METERING_AREA_SIZE + FLOAT_TO_INT_ROUNDING) - FOCUS_METERING_AREA_HALF_SIZE;
                    final RectF rawRectFloat = new RectF(left, top, right, bottom);
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-rotation);
                    matrix.mapRect(rawRectFloat);
                    final Rect rawRect = new Rect((int) rawRectFloat.left, (int) rawRectFloat.top, (int) rawRectFloat.right, (int) rawRectFloat.bottom);
                    tmpRect.set(rawRect);
                    // Ensure rect is within bounds [-1000, 1000]
                    if (tmpRect.left < -FOCUS_METERING_AREA_HALF_SIZE
                            || tmpRect.left > FOCUS_METERING_AREA_HALF_SIZE
                            || tmpRect.right < -FOCUS_METERING_AREA_HALF_SIZE
                            || tmpRect.right > FOCUS_METERING_AREA_HALF_SIZE
                            || tmpRect.top < -FOCUS_METERING_AREA_HALF_SIZE
                            || tmpRect.top > FOCUS_METERING_AREA_HALF_SIZE
                            || tmpRect.bottom < -FOCUS_METERING_AREA_HALF_SIZE
                            || tmpRect.bottom > FOCUS_METERING_AREA_HALF_SIZE) {
                        Log.e(TAG, "Invalid focus/metering area from view: " + tmpRect.toShortString());
                        continue;
                    }
                    // Ensure rect is at least 10 units wide and high
                    if (Math.abs(tmpRect.right - tmpRect.left) < 10 || Math.abs(tmpRect.bottom - tmpRect.top) < 10) {
                        continue;
                    }
                    areas.add(new Camera.Area(tmpRect, MAX_WEIGHT));
                }
                // If no view produced a valid area, the parameters stay untouched and earlier
                // areas remain in effect.
                if (!areas.isEmpty()) {
                    if (maxFocusAreas >= areas.size()) {
                        params.setFocusAreas(areas);
                    }
                    if (maxMeteringAreas >= areas.size()) {
                        params.setMeteringAreas(areas);
                    }
                    // Parameters are written only if at least one of the two area lists was
                    // actually set.
                    if (active && camera != null && (maxFocusAreas >= areas.size() || maxMeteringAreas >= areas.size())) {
                        camera.setParameters(params);
                    }
                }
            }
        }
    }

    /**
     * Records the start request and opens the camera now if the texture exists. Otherwise
     * onSurfaceTextureAvailable opens it later.
     */
    public void start() {
        startCamera = true;
        if (textureView.isAvailable() && !isRunning()) {
            startCamera(textureView.getSurfaceTexture());
        }
    }

    public void stop() {
        // Clearing the request first stops display changes and camera errors from reopening the
        // camera.
        startCamera = false;
        if (isRunning()) {
            stopCamera();
        }
    }

    /**
     * The callback is stored even when the camera is not running, and it is then kept until a
     * later picture. Only the JPEG stage reports back, through onPictureTaken, which also restarts
     * the preview.
     */
    public void takePicture(final PictureCallback pictureCallback) {
        this.pictureCallback = pictureCallback;
        if (active && camera != null) {
            camera.takePicture(null, null, null, this);
        }
    }

    /**
     * Nothing changes if the device has no front camera. While stopped the choice is just stored
     * for the next start. While running, the camera is restarted only if the texture is available
     * and the choice differs.
     */
    public void useFrontCamera(final boolean usingFrontCamera) {
        if (!isCameraPresent(Camera.CameraInfo.CAMERA_FACING_FRONT)) return;
        if (!active) this.usingFrontCamera = usingFrontCamera;
        if (active && textureView.isAvailable() && this.usingFrontCamera != usingFrontCamera) {
            this.usingFrontCamera = usingFrontCamera;
            stopCamera();
            startCamera(textureView.getSurfaceTexture());
        }
    }

    // After a while (5000 ms), the focus will reset to the general focus mode
    private final Runnable resetFocusMode = new Runnable() {
        @Override
        public void run() {
            if (active == false) {
                return;
            }
            synchronized (cameraLock) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    final List<String> modes = parameters.getSupportedFocusModes();
                    parameters.setFocusMode(getBestFocusMode(modes));
                    camera.setParameters(parameters);
                }
                catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            isAutoFocusMode = false;
        }
    };

    // After a while (700 ms) after the focus change, the overlay is cleared.
    private final Runnable clearCameraOverlay = new Runnable() {
        @Override
        public void run() {
            if (cameraSurface != null && cameraSurface.isValid()) {
                final Canvas canvas = cameraSurface.lockCanvas(null);
                if (canvas != null) {
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    cameraSurface.unlockCanvasAndPost(canvas);
                }
            }
        }
    };
}
