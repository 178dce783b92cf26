package nl.galtatia.ocr.engine;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.Type;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.TextureView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmelin.mrz.core.MrzConstants;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This is the main class to interact with for automated MRZ recognition. Create an OCR engine with the correct
 * dimensions using {@link OCREngine#OCREngine(Context, int, int, int)}, optionally set the surface for feedback during
 * processing (see {@link #drawOverlayOn}), then call {@link #processFrame} for each frame of the camera until it
 * returns a result. When you are done processing, use {@link #release()} to free the native resources.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
@Keep
public final class OCREngine extends RenderScript.RSErrorHandler {

    /**
     * The maximum number of character boxes
     */
    private final static int MAX_BOXES = 7000;

    /**
     * The number of neighbours a character must have to be considered part of a MRZ.
     *
     * The characters will be clustered using DBScan, for the purpose of MRZ detection, a MRZ is defined as a
     * collection of characters where each character has at least {@code MIN_NEIGHBOURS} characters within a radius
     * determined by {@link #CLUSTER_DISTANCE_SCALE}.
     */
    private final static int MIN_NEIGHBOURS = 2;

    /**
     * The distance scaling used in DBScan
     */
    private final static float CLUSTER_DISTANCE_SCALE = 1.6f;

    // The line tolerance is the frame width divided by this factor.
    private final static float LINE_SLACK_FACTOR = 45f;

    /**
     * The size of the angle buffers
     */
    private static final int SWEEP = 90;
    /**
     * The radius of the average filter when binarizing the image
     */
    private final static int BINARIZE_BLOCK_RADIUS = 24;

    private static final int JPEG_COMPRESSION_QUALITY = 80;

    private static final int MIN_AVG_BOX_SIZE = 0;

    /**
     * The margin around the previous MRZ bounds used for the next OCR area
     */
    private static final int OCR_AREA_MARGIN = 100;

    private static final String TAG = OCREngine.class.getCanonicalName();


    // This converts NV21 bits per pixel into a byte count.
    private static final int BITS_PER_BYTE = 8;

    /**
     * TD1 lines
     */
    private static final int TD1_LINES = 3;
    /**
     * TD1 characters
     */
    private static final int TD1_CHARACTERS = 30;
    /**
     * TD2 lines
     */
    private static final int TD2_LINES = 2;
    /**
     * TD2 characters
     */
    private static final int TD2_CHARACTERS = 36;
    /**
     * TD3 lines
     */
    private static final int TD3_LINES = 2;
    /**
     * TD3 characters
     */
    private static final int TD3_CHARACTERS = 44;
    /**
     * ISO18013 lines
     */
    private static final int ISO_18013_LINES = 1;
    /**
     * ISO18013 characters
     */
    private static final int ISO_18013_CHARACTERS = 30;

    private RenderScript renderScript;
    private RSErrorHandler rsErrorHandler;
    private Allocation input;
    private Allocation overlay;
    private Allocation outBuffer;
    private Allocation cclEA;
    private Allocation boxes;
    private int[] boxesArr;
    private Allocation cclERA;
    private Allocation cclEQ;

    private Allocation oddWidthFix;

    private Allocation recognizedChars;
    private byte[] recognizedCharsArr;
    private Allocation recognizedCharsConf;
    private float[] recognizedCharsConfArr;

    private Allocation pAngles;
    private Allocation markedBoxes;
    private byte[] markedBoxesArr;

    private Allocation cclER;
    private Allocation pSpace;
    private Allocation cclRLC;
    private Allocation cclNER;
    private Allocation canRenderOverlay;
    private Script.LaunchOptions hasOverlaySize;

    private OcrScript ocr;
    private Allocation sat;
    private Allocation sqrsat;

    private Allocation rows;
    private Allocation columns;
    private Script.LaunchOptions inputSizeLimitOptions;
    private Script.LaunchOptions sizeLimitOptions;
    private Script.LaunchOptions inputWidthLimit;
    private Script.LaunchOptions inputHeightLimit;

    private int inW;
    private int inH;
    private int rotation;

    private int cameraRotation;

    private int ocrRotation;

    private boolean hasSeenMRZ;

    private float lineSlack;

    /**
     * The number of MRZ lines the voting grid is set up for.
     */
    private int expectedRows;
    /**
     * The number of MRZ characters per line the voting grid is set up for.
     */
    private int expectedColumns;
    /**
     * The board used for voting on the MRZ characters
     */
    private CharacterVotingGrid accumulator;
    /**
     * The MRZ line count and length we accept as viable results, see {@link #getDefaultAllowedSizes()} for details.
     */
    private List<Pair<Integer, Integer>> allowedSizes;

    /**
     * {@see Diligence}.
     */
    private Diligence diligence;

    /**
     * The average width of the character boxes of the MRZ found in the last frame
     */
    private int avgBoxSize;

    /**
     * The bounds of the MRZ found in the last frame
     */
    private int mrzBoxX0;
    // These are inclusive pixel bounds; all zero means no MRZ was accepted.
    private int mrzBoxX1;
    private int mrzBoxY0;
    private int mrzBoxY1;

    private RectF translatedMRZBox = new RectF();
    private Matrix matrix = new Matrix();

    private Surface surface;
    private boolean overlaySurfaceSet;

    private int width, height;


    /**
     * Create a OCREngine with the default sizes (TD1/TD2/TD3/ISO 18013, see {@link #getDefaultAllowedSizes()}) and
     * {@link Diligence#MEDIUM} diligence.
     *
     * @param context the application context, used to get access to the render script
     * @param width the width of the camera used
     * @param height the height of the camera used
     * @param cameraRotation the rotation of the camera used
     */
    public OCREngine(@NonNull Context context, @IntRange(from = 0) int width, @IntRange(from = 0) int height, int cameraRotation) {
        init(context, width, height, cameraRotation, 0, getDefaultAllowedSizes(), Diligence.MEDIUM);
    }

    /**
     * @param context the application context, used to get access to the render script
     * @param width the width of the camera used
     * @param height the height of the camera used
     * @param cameraRotation the rotation of the camera used
     * @param ocrRotation the rotation of the OCR input, expected to be 0, 90, 180 or 270
     * @param allowedSizes the MRZ line count and length, see {@link #getDefaultAllowedSizes()}
     * @param diligence {@see Diligence}
     */
    public OCREngine(@NonNull Context context, @IntRange(from = 0) int width, @IntRange(from = 0) int height, int cameraRotation, int ocrRotation, @NonNull List<Pair<Integer,Integer>> allowedSizes, @NonNull Diligence diligence) {
        init(context, width, height, cameraRotation, ocrRotation, allowedSizes, diligence);
    }

    /**
     * @param context the application context, used to get access to the render script
     * @param width the width of the camera used
     * @param height the height of the camera used
     * @param cameraRotation the rotation of the camera used
     * @param allowedSizes the MRZ line count and length, see {@link #getDefaultAllowedSizes()}
     */
    public OCREngine(@NonNull Context context, @IntRange(from = 0) int width, @IntRange(from = 0) int height, int cameraRotation, @NonNull List<Pair<Integer,Integer>> allowedSizes) {
        init(context, width, height, cameraRotation, 0, allowedSizes, Diligence.MEDIUM);
    }

    /**
     * @param context the application context, used to get access to the render script
     * @param width the width of the camera used
     * @param height the height of the camera used
     * @param cameraRotation the rotation of the camera used
     * @param allowedSizes the MRZ line count and length, see {@link #getDefaultAllowedSizes()}
     * @param diligence {@see Diligence}
     */
    public OCREngine(@NonNull Context context, @IntRange(from = 0) int width, @IntRange(from = 0) int height, int cameraRotation, @NonNull List<Pair<Integer,Integer>> allowedSizes, @NonNull Diligence diligence) {
        init(context, width, height, cameraRotation, 0, allowedSizes, diligence);
    }

    /**
     * @param context the application context, used to get access to the render script
     * @param width the width of the camera used
     * @param height the height of the camera used
     * @param cameraRotation the rotation of the camera used
     * @param diligence {@see Diligence}
     */
    public OCREngine(@NonNull Context context, @IntRange(from = 0) int width, @IntRange(from = 0) int height, int cameraRotation, @NonNull Diligence diligence) {
        init(context, width, height, cameraRotation, 0, getDefaultAllowedSizes(), diligence);
    }

    private void buildClusters(@NonNull Set<PositionedCharacter> characters,
                               @FloatRange(from = 0) float distance,
                               List<PositionedCharacter> neighbours,
                               SortedSet<PositionedCharacter> cluster) {
        // A zero or negative radius would leave every character unconnected, so it is rejected
        // outright.
        if(distance <= 0)
            throw new IllegalArgumentException("distance cannot be zero or less");
        // An index loop is needed because the list grows while it is walked; a for-each iterator
        // would throw ConcurrentModificationException. Entries can repeat, but visited stops any
        // character from being queried twice.
        for (int i = 0; i < neighbours.size(); i++) {
            PositionedCharacter neighbour = neighbours.get(i);
            if(!neighbour.visited) {
                neighbour.visited = true;
                List<PositionedCharacter> newNeighbours = regionQuery(neighbour, characters, distance);
                // Only characters with enough neighbours extend the cluster further. Others join
                // the cluster but do not expand it.
                if(newNeighbours.size() >= MIN_NEIGHBOURS) {
                    neighbours.addAll(newNeighbours);
                }
            }
            // The member flag keeps every character in at most one cluster, even when it is
            // reachable from several.
            if(!neighbour.member) {
                neighbour.member = true;
                cluster.add(neighbour);
            }
        }
    }

    private boolean canDrawOverlayFix() {
        // The one-cell kernel writes a flag into canRenderOverlay, which is read back to decide
        // whether drawing may proceed.
        ocr.forEachRgbaAux(overlay, hasOverlaySize);
        final int[] hasOverlay = new int[]{0};
        canRenderOverlay.copyTo(hasOverlay);
        return hasOverlay[0] == 1;
    }

    private void configureScript(int cameraRotation, int ocrRotation, @IntRange(from = 0) int width, @IntRange(from = 0) int height, @IntRange(from = 0) int inW, @IntRange(from = 0) int inH) {
        this.inW = inW;
        this.inH = inH;

        this.cameraRotation = cameraRotation;
        // This uses the ocrRotation already exchanged in init. For example, camera 90 with a
        // requested 90 gives 90 + 270, so rotation 0.
        rotation = (cameraRotation + ocrRotation) % 360;
        this.ocrRotation = ocrRotation;

        {
            // These are identity index tables, 0..inH-1 for rows and 0..inW-1 for columns,
            // uploaded once.
            final int[] rowIndices = new int[inH];
            for (int i = 0; i < rowIndices.length; i++) {
                rowIndices[i] = i;
            }
            final int[] columnIndices = new int[inW];
            for (int i = 0; i < columnIndices.length; i++) {
                columnIndices[i] = i;
            }
            // These zero-filled arrays clear the allocations below. The doubled one is at least as
            // long as each of them.
            final int[] chars_int_zero = new int[width * height];
            final int[] chars_int_zero_x2 = new int[2 * width * height];
            Type.Builder inputType = new Type.Builder(renderScript, Element.U8(renderScript)).setX(inW).setY(inH);
            input = Allocation.createTyped(renderScript, inputType.create(), Allocation.USAGE_SCRIPT);
            Type.Builder columnsType = new Type.Builder(renderScript, Element.I32(renderScript)).setX(inW);
            columns = Allocation.createTyped(renderScript, columnsType.create());
            Type.Builder rowsType = new Type.Builder(renderScript, Element.I32(renderScript)).setX(inH);
            rows = Allocation.createTyped(renderScript, rowsType.create());
            rows.copyFrom(rowIndices);
            columns.copyFrom(columnIndices);

            Type.Builder satType = new Type.Builder(renderScript, Element.U32(renderScript)).setX(inW).setY(inH);
            sat = Allocation.createTyped(renderScript, satType.create(), Allocation.USAGE_SCRIPT);
            Type.Builder sqrsatType = new Type.Builder(renderScript, Element.F32(renderScript)).setX(inW).setY(inH);
            sqrsat = Allocation.createTyped(renderScript, sqrsatType.create(), Allocation.USAGE_SCRIPT);

            Type.Builder outBufferType = new Type.Builder(renderScript, Element.U8(renderScript)).setX(width).setY(height);
            outBuffer = Allocation.createTyped(renderScript, outBufferType.create());

            Type.Builder cclERAType = new Type.Builder(renderScript, Element.U32(renderScript)).setX(width * 2 * height);
            cclERA = Allocation.createTyped(renderScript, cclERAType.create());
            cclERA.copyFrom(chars_int_zero_x2);

            Type.Builder cclEQType = new Type.Builder(renderScript, Element.U32(renderScript)).setX(width * height);
            cclEQ = Allocation.createTyped(renderScript, cclEQType.create());
            cclEQ.copyFrom(chars_int_zero);

            Type.Builder cclERType = new Type.Builder(renderScript, Element.U32(renderScript)).setX(width).setY(height);
            cclER = Allocation.createTyped(renderScript, cclERType.create());
            cclER.copyFrom(chars_int_zero_x2);

            Type.Builder cclRLCType = new Type.Builder(renderScript, Element.U32(renderScript)).setX(width).setY(height);
            cclRLC = Allocation.createTyped(renderScript, cclRLCType.create());
            cclRLC.copyFrom(chars_int_zero_x2);

            Type.Builder cclNERType = new Type.Builder(renderScript, Element.U32(renderScript)).setX(height);
            cclNER = Allocation.createTyped(renderScript, cclNERType.create());
            cclNER.copyFrom(chars_int_zero_x2);

            Type.Builder cclEAType = new Type.Builder(renderScript, Element.U32(renderScript)).setX(width).setY(height);
            cclEA = Allocation.createTyped(renderScript, cclEAType.create());
            cclEA.copyFrom(chars_int_zero_x2);

            Type.Builder pAnglesType = new Type.Builder(renderScript, Element.U32(renderScript)).setX(SWEEP);
            pAngles = Allocation.createTyped(renderScript, pAnglesType.create());
            pAngles.copyFrom(chars_int_zero_x2);

            Type.Builder boxesType = new Type.Builder(renderScript, Element.I32_4(renderScript)).setX(MAX_BOXES);
            boxes = Allocation.createTyped(renderScript, boxesType.create());
            boxesArr = new int[MAX_BOXES * 4];

            Type.Builder markedBoxesType = new Type.Builder(renderScript, Element.U8(renderScript)).setX(MAX_BOXES);
            markedBoxes = Allocation.createTyped(renderScript, markedBoxesType.create());
            markedBoxesArr = new byte[MAX_BOXES];

            Type.Builder recognizedCharsType = new Type.Builder(renderScript, Element.U8(renderScript)).setX(MAX_BOXES);
            recognizedChars = Allocation.createTyped(renderScript, recognizedCharsType.create());
            recognizedCharsArr = new byte[MAX_BOXES];

            Type.Builder recognizedCharsConfType = new Type.Builder(renderScript, Element.F32(renderScript)).setX(MAX_BOXES);
            recognizedCharsConf = Allocation.createTyped(renderScript, recognizedCharsConfType.create());
            recognizedCharsConfArr = new float[MAX_BOXES];

            // One row per 16 image rows; a height of 720 gives 45.
            Type.Builder pSpaceType = new Type.Builder(renderScript, Element.U32_2(renderScript)).setX(SWEEP).setY(height >> 4);
            pSpace = Allocation.createTyped(renderScript, pSpaceType.create());
            // width and height are already swapped for 90 and 270, so swapping back gives the
            // overlay the frame size before the OCR rotation.
            Type.Builder overlayType = ocrRotation % 180 != 90 ? new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(width).setY(height) : new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(height).setY(width);
            overlay = Allocation.createTyped(renderScript, overlayType.create(), Allocation.USAGE_SCRIPT | Allocation.USAGE_IO_OUTPUT);
            Type.Builder canRenderOverlayType = new Type.Builder(renderScript, Element.U32(renderScript)).setX(1);
            canRenderOverlay = Allocation.createTyped(renderScript, canRenderOverlayType.create());
            canRenderOverlay.copyFrom(new int[]{0});
            // This is a single-cell launch, so the kernel using it runs exactly once.
            hasOverlaySize = new Script.LaunchOptions();
            hasOverlaySize.setX(0, 1);
            hasOverlaySize.setY(0, 1);

            ocr = new OcrScript(renderScript);

            ocr.setWidth(height);
            ocr.bindCharBuffer(sat);
            ocr.bindScoreBuffer(sqrsat);
            ocr.bindBoxBuffer(input);
            ocr.bindSourceImage(outBuffer);

            ocr.setLimit(BINARIZE_BLOCK_RADIUS);

            ocr.setOffset(BINARIZE_BLOCK_RADIUS);
            ocr.bindInputBuffer(cclER);
            ocr.bindCountsBuffer(cclRLC);
            ocr.bindVizImage(cclNER);
            ocr.bindOutputBuffer(cclERA);
            ocr.bindScratchBuffer(cclEQ);
            ocr.bindBinaryImage(cclEA);


            ocr.bindMaskBuffer(boxes);

            ocr.bindEdgeBuffer(markedBoxes);

            ocr.bindLabelBuffer(recognizedChars);
            ocr.bindRowBuffer(recognizedCharsConf);

            ocr.bindColBuffer(pSpace);

            ocr.setHeight(inW);
            ocr.setMinSize(inH);

            {
                ocr.setLineSlack(rotation);
                ocr.setKernelC(ocrRotation);
            }
            ocr.bindLineBuffer(overlay);
            ocr.bindIndexBuffer(canRenderOverlay);

            ocr.setKernelB(MAX_BOXES);
            // This must follow script creation; the earlier call from setAllowedSizes had no
            // script to configure.
            setMinBoxesPerLine();

            inputSizeLimitOptions = new Script.LaunchOptions();
            sizeLimitOptions = new Script.LaunchOptions();
            inputWidthLimit = new Script.LaunchOptions();
            inputHeightLimit = new Script.LaunchOptions();

            // This must come after the launch options above are created, because limitOCRArea
            // writes into them.
            limitOCRArea(1, 1, this.width - 1, this.height - 1);
        }
    }

    private void drawWithOverlayOnSurfaceSet(boolean drawCorners, final @ColorInt int cornerColor, boolean drawAllBoxes, final @ColorInt int boxColor, boolean text, @ColorInt final int textColor) {
        if(overlaySurfaceSet && canDrawOverlayFix()) {
            // The overlay is cleared first so nothing from the previous frame remains.
            ocr.forEachRgbaDefault(overlay);
            if(drawCorners) {
                // The colour is passed through setCount before each drawing stage.
                ocr.setCount(cornerColor);
                ocr.invoke_dilateEdges7();
            }
            if(drawAllBoxes) {
                ocr.setCount(boxColor);
                ocr.invoke_dilateEdges8();
            }
            if(text) {
                ocr.setCount(textColor);
                ocr.invoke_labelEdgesC();
            }
            // This pushes the finished overlay to the attached surface. Nothing is sent when no
            // surface is attached.
            overlay.ioSend();
        }
    }

    // This is one DBSCAN pass over the characters. It mutates their visited and member flags, so
    // it must get freshly built characters; processFrame creates new ones each frame.
    @Nullable
    private List<PositionedCharacter> findBestCluster(@NonNull Set<PositionedCharacter> characters, @FloatRange(from = 0) float distance) {
        Set<SortedSet<PositionedCharacter>> clusters = new HashSet<>();
        for (PositionedCharacter character : characters) {
            if(character.visited)
                continue;
            character.visited = true;
            List<PositionedCharacter> neighbours = regionQuery(character, characters, distance);
            if(neighbours.size() >= MIN_NEIGHBOURS) {
                SortedSet<PositionedCharacter> cluster = new TreeSet<>();
                clusters.add(cluster);
                cluster.add(character);
                character.member = true;
                buildClusters(characters, distance, neighbours, cluster);
            }
        }
        return retrieveBestCluster(clusters);
    }

    private Bitmap frameToBitmap(byte[] data, int cameraRotation) {
        YuvImage yuv = new YuvImage(data, ImageFormat.NV21, inW, inH, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A JPEG round trip at quality 80 turns the NV21 frame into a decodable Bitmap.
        yuv.compressToJpeg(new Rect(0, 0, inW, inH), JPEG_COMPRESSION_QUALITY, out);
        byte[] bytes = out.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        // Only the camera rotation is applied; the OCR rotation is not.
        if (cameraRotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(cameraRotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }

        return bitmap;
    }

    @NonNull
    private Bitmap getBinaryBitmap(@IntRange(from = 0) int x0, @IntRange(from = 0) int y0, @IntRange(from = 0) int x1, @IntRange(from = 0) int y1) {
        // Ends are exclusive. The allocation is created per call and destroyed once copied into
        // the bitmap.
        x0 = Math.max(x0, 0);
        x1 = Math.min(x1, width - 1);
        y0 = Math.max(y0, 0);
        y1 = Math.min(y1, height - 1);
        Type.Builder elementBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
        elementBuilder.setX(x1 - x0).setY(y1 - y0);
        Allocation alloc = Allocation.createTyped(renderScript, elementBuilder.create(), Allocation.USAGE_SCRIPT);
        ocr.bindSortBuffer(alloc);
        ocr.invoke_setBounds(x0, y0, x1, y1);
        Bitmap bitmap = Bitmap.createBitmap(x1 - x0, y1 - y0, Bitmap.Config.ARGB_8888);
        alloc.copyTo(bitmap);
        alloc.destroy();
        return bitmap;
    }

    /**
     * @return the OCR core library version, of the form "major.minor.patchlevel"
     */
    public static String getCoreVersionName() {
        return "1.44.0";
    }

    /**
     * Default sizes used when not explicitly set:
     * ISO 18013 format, 1 line of 30 characters.
     * TD1 format, 3 lines of 30 characters.
     * TD2 format, 2 lines of 36 characters.
     * TD3 format, 2 lines of 44 characters.
     *
     * @return a list containing pairs of &lt;lineCount, lineLength&gt;
     */
    @NonNull
    public static List<Pair<Integer, Integer>> getDefaultAllowedSizes() {
        List<Pair<Integer, Integer>> list = new LinkedList<>();
        list.add(Pair.create(ISO_18013_LINES, ISO_18013_CHARACTERS));
        list.add(Pair.create(TD1_LINES, TD1_CHARACTERS));
        list.add(Pair.create(TD2_LINES, TD2_CHARACTERS));
        list.add(Pair.create(TD3_LINES, TD3_CHARACTERS));
        return list;
    }

    /**
     * @return the version name of this library
     */
    public static String getVersionName() {
        return "3.39.1";
    }

    /**
     * Warms up the RenderScript by creating and destroying a context and the OCR script.
     *
     * @param context the application context, used to get access to the render script
     */
    public static void init(Context context) {
        // This creates and destroys a context and script; nothing is kept.
        RenderScript renderScript = RenderScript.create(context, RenderScript.ContextType.NORMAL);
        OcrScript ocrScript = renderScript != null ? new OcrScript(renderScript) : null;
        if(ocrScript != null) {
            ocrScript.destroy();
        }
        if(renderScript != null) {
            renderScript.destroy();
        }
    }

    private void init(@NonNull Context context, @IntRange(from = 0) int width, @IntRange(from = 0) int height, int cameraRotation, int ocrRotation, @NonNull List<Pair<Integer,Integer>> allowedSizes, @NonNull Diligence diligence) {
        // An expired engine is still fully built; processFrame then returns null for every frame.
        if(isExpired()) {
            showExpiredDialog(context);
        } else if(MrzConstants.EXPIRATION_DATE != null) {
            Log.w(TAG, "This version of PassScan-MRZ will expire on " + MrzConstants.EXPIRATION_DATE);
        }

        // This runs before RenderScript exists, so setMinBoxesPerLine does nothing here.
        // configureScript calls it again once the script exists.
        setAllowedSizes(allowedSizes);
        setDiligence(diligence);

        renderScript = RenderScript.create(context, RenderScript.ContextType.NORMAL);
        renderScript.setErrorHandler(this);
        // RenderScript gets an even width. The frame keeps its odd width in oddWidthFix, and width
        // grows by one for all further buffers.
        if((width & 1) == 1) {
            Type.Builder oddWidthFixType = new Type.Builder(renderScript, Element.U8(renderScript)).setX(width).setY(height);
            oddWidthFix = Allocation.createTyped(renderScript, oddWidthFixType.create(), Allocation.USAGE_SCRIPT);
            width++;
        }
        this.width = width;
        this.height = height;
        // For example, a 1280 px wide frame gives about 28.4 px of vertical tolerance for
        // characters on one line.
        this.lineSlack = (float) this.width / LINE_SLACK_FACTOR;
        int inW, inH;
        // inW and inH describe the input buffer, with width and height swapped for cameras rotated
        // by 90 or 270.
        if(cameraRotation % 180 == 90) {
            inW = height;
            inH = width;
        } else {
            inW = width;
            inH = height;
        }
        // The script uses the opposite rotation direction, so 90 and 270 are exchanged.
        if(ocrRotation == 90) {
            ocrRotation = 270;
        } else if(ocrRotation == 270) {
            ocrRotation = 90;
        }
        // From here on, width and height describe the image after the OCR rotation.
        if(ocrRotation % 180 == 90) {
            int t = this.width;
            this.width = this.height;
            this.height = t;
        }
        configureScript(cameraRotation, ocrRotation, this.width, this.height, inW, inH);
    }

    private static boolean isExpired() {
        if(MrzConstants.EXPIRATION_DATE != null) {
            try {
                // The parsed date is midnight at the start of that day in the default time zone,
                // so expiry starts on that day. A parse failure is logged and treated as not
                // expired.
                Date expirationDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(MrzConstants.EXPIRATION_DATE);
                return System.currentTimeMillis() > expirationDate.getTime();
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        // no (parsable) expiration date, valid forever!
        return false;
    }

    private void limitOCRArea(int minX, int minY, int maxX, int maxY) {
        // Bounds are clamped to [1, size - 1], so a one-pixel border is always excluded.
        minX = Math.min(width - 1, Math.max(1, minX));
        maxX = Math.max(1, Math.min(width - 1, maxX));
        minY = Math.min(height - 1, Math.max(1, minY));
        maxY = Math.max(1, Math.min(height - 1, maxY));
        // An empty or inverted area falls back to the full frame instead of failing.
        if(minX > maxX || minY > maxY) {
            minX = 1;
            minY = 1;
            maxX = width - 1;
            maxY = height - 1;
            Log.e(TAG, "Invalid ocr area, the minX or minY is bigger than the maxX or maxY. The area is set to full screen.");
        }

        int inputMinX;
        int inputMaxX;
        int inputMinY;
        int inputMaxY;

        // This maps output coordinates to input coordinates for the combined rotation. For
        // rotation 90 with inH 1280, x 100..500 becomes input y 780..1180.
        switch(rotation) {
            case 90: {
                inputMinX = minY;
                inputMaxX = maxY;
                inputMinY = inH - maxX;
                inputMaxY = inH - minX;
                break;
            }
            case 180: {
                inputMinX = inW - maxX;
                inputMaxX = inW - minX;
                inputMinY = inH - maxY;
                inputMaxY = inH - minY;
                break;
            }
            case 270: {
                inputMinX = inW - maxY;
                inputMaxX = inW - minY;
                inputMinY = minX;
                inputMaxY = maxX;
                break;
            }
            default: {
                inputMinX = minX;
                inputMaxX = maxX;
                inputMinY = minY;
                inputMaxY = maxY;
                break;
            }
        }

        // The bounds are clamped again because inW and inH can differ from width and height.
        inputMinX = Math.min(inW - 1, Math.max(1, inputMinX));
        inputMaxX = Math.max(1, Math.min(inW - 1, inputMaxX));
        inputMinY = Math.min(inH - 1, Math.max(1, inputMinY));
        inputMaxY = Math.max(1, Math.min(inH - 1, inputMaxY));
        if(inputMinX > inputMaxX || inputMinY > inputMaxY) {
            inputMinX = 1;
            inputMinY = 1;
            inputMaxX = inW - 1;
            inputMaxY = inH - 1;
            Log.e(TAG, "Invalid ocr area, the inputMinX or inputMinY is bigger than the inputMaxX or inputMaxY. The area is set to full screen.");
        }

        inputSizeLimitOptions.setX(inputMinX, inputMaxX);
        inputSizeLimitOptions.setY(inputMinY, inputMaxY);

        sizeLimitOptions.setX(minX, maxX);
        sizeLimitOptions.setY(minY, maxY);

        inputWidthLimit.setX(inputMinX, inputMaxX);
        inputHeightLimit.setX(inputMinY, inputMaxY);

        ocr.setSlack(inputMinX);
        ocr.setPasses(inputMaxX);
        ocr.setRows(inputMinY);
        ocr.setCols(inputMaxY);

        ocr.setMaxSize(minX);
        ocr.setLineCount(maxX);
        ocr.setGap(minY);
        ocr.setWindow(maxY);
    }

    @NonNull
    private List<PositionedCharacter> regionQuery(@NonNull PositionedCharacter point, @NonNull Set<PositionedCharacter> neighbours, @FloatRange(from = 0) float distance) {
        double acx = point.x;
        double acy = point.y;
        List<PositionedCharacter> result = new ArrayList<>();
        for (PositionedCharacter neighbour : neighbours) {
            double bcx = neighbour.x;
            double bcy = neighbour.y;
            double dx = (float)bcx - acx;
            // vertical distances are weighted less than horizontal ones
            double dy = ((float)bcy - acy) / 2.4f;
            // The comparison is strict: a neighbour exactly at the radius is excluded. The queried
            // point itself is skipped here and added once after the loop.
            if (neighbour != point && Math.hypot(dx, dy) < distance) {
                result.add(neighbour);
            }
        }
        result.add(point);
        return result;
    }

    /**
     * Retrieves the first cluster from the provided set of clusters that has an allowed size.
     * @return a list in which the characters are sorted top-to-bottom, left-to-right, or null if none fits
     */
    @Nullable
    private List<PositionedCharacter> retrieveBestCluster(Set<SortedSet<PositionedCharacter>> clusters) {
        List<PositionedCharacter> bestCluster = null;

        // With the default sizes the products are 30, 90, 72 and 88. Clusters of 30 to 90
        // characters are therefore considered.
        int minSize = Integer.MAX_VALUE, maxSize = 0;
        for (Pair<Integer, Integer> pair : allowedSizes) {
            int size = pair.first * pair.second;
            minSize = Math.min(minSize, size);
            maxSize = Math.max(maxSize, size);
        }

        // Which qualifying cluster counts as "first" follows HashSet iteration order. A cluster
        // whose sortCharacters result is null leaves bestCluster null, so later clusters are still
        // tried.
        for (SortedSet<PositionedCharacter> cluster : clusters) {
            int size = cluster.size();
            if (size < minSize || size > maxSize) {
                continue;
            }
            if (bestCluster == null) {
                bestCluster = sortCharacters(cluster);
            }
        }
        return bestCluster;
    }

    /**
     * Set expected size(rows and columns) for grid voting
     *
     * @param expectedRows    expected number of rows to be detected
     * @param expectedColumns expected number of columns to be detected
     */
    private void setExpectedSize(@IntRange(from = 0) int expectedRows, @IntRange(from = 0) int expectedColumns) {
        // Zero or negative sizes would give an empty voting grid.
        if (expectedRows <= 0 || expectedColumns <= 0) {
            throw new IllegalArgumentException("Cannot use negative numbers or zero for expected MRZ size");
        }
        this.expectedRows = expectedRows;
        this.expectedColumns = expectedColumns;
        this.accumulator = new CharacterVotingGrid(expectedRows, expectedColumns);
    }

    private void setMinBoxesPerLine() {
        if(ocr != null) {
            int minLineLength = Integer.MAX_VALUE;
            for (Pair<Integer, Integer> pair : allowedSizes) {
                minLineLength = Math.min(minLineLength, pair.second);
            }
            // A line must hold about 90% of the shortest allowed length; with the defaults, 30
            // gives 27.
            ocr.setKernelA(Math.round(minLineLength * 0.9f));
        }
    }

    /**
     * Set the next scan area for OCR
     * @param minX from left
     * @param minY from top
     * @param maxX from left
     * @param maxY from top
     */
    private void setNextOCRArea(int minX, int minY, int maxX, int maxY) {
        if(minX == 0 && minY == 0 && maxX == 0 && maxY == 0) {
            limitOCRArea(1, 1, width - 1, height - 1);
        } else {
            final int margin = OCR_AREA_MARGIN;

            // The area can go negative or past the frame here; limitOCRArea clamps it.
            minX -= margin;
            minY -= margin;
            maxX += margin;
            maxY += margin;

            limitOCRArea(minX, minY, maxX, maxY);
        }
    }

    private static void showExpiredDialog(@NonNull final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SpannableString s = new SpannableString("Your PassScan license has expired. Please contact support@passscan.example to extend your license.");
                Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("PassScan");
                builder.setMessage(s);
                builder.setPositiveButton("OK", null);

                AlertDialog d = builder.show();
                TextView tv = d.findViewById(android.R.id.message);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
    }

    @Nullable
    private List<PositionedCharacter> sortCharacters(final Set<PositionedCharacter> cluster) {
        if (cluster == null || cluster.isEmpty()) {
            return null;
        }
        List<PositionedCharacter> sortedCharacters = new ArrayList<>();

        int maxLinesSoFar = 0;
        for (Pair<Integer, Integer> pair : allowedSizes) {
            maxLinesSoFar = Math.max(maxLinesSoFar, pair.first);
        }

        List<PositionedCharacter> sortedCluster = new ArrayList<>(cluster);
        // Characters are ordered by x ascending, so each line below is built left to right.
        Collections.sort(sortedCluster, new Comparator<PositionedCharacter>() {
            public int compareByX(PositionedCharacter a, PositionedCharacter b) {
                return a.x - b.x;
            }

            @Override
            public int compare(PositionedCharacter a, PositionedCharacter b) {
                return compareByX(a, b);
            }
        });
        List<List<PositionedCharacter>> stageLines = new ArrayList<>();
        next_character:
        for (PositionedCharacter character : sortedCluster) {
            for (List<PositionedCharacter> stageLine : stageLines) {
                PositionedCharacter lastOnLine = stageLine.get(stageLine.size() - 1);
                // Comparing against the last character on a line, rather than the first, lets a
                // line follow a slanted document.
                if (Math.abs(character.y - lastOnLine.y) < lineSlack) {
                    stageLine.add(character);
                    continue next_character;
                }
            }
            // A new line beyond the largest allowed line count (3 with the defaults) makes the
            // whole cluster unusable.
            if (stageLines.size() >= maxLinesSoFar) {
                return null;
            }
            List<PositionedCharacter> line = new ArrayList<>();
            line.add(character);

            //insert lines ordered from top to bottom
            for (int i = 0; i < stageLines.size(); i++) {
                List<PositionedCharacter> existingLine = stageLines.get(i);
                PositionedCharacter firstOnLine = existingLine.get(0);

                // Lines are kept in top-to-bottom order by the y of their first character.
                if (character.y <= firstOnLine.y) {
                    stageLines.add(i, line);
                    continue next_character;
                }
            }
            stageLines.add(line);
        }

        int minLineLength = Integer.MAX_VALUE;

        for (Pair<Integer, Integer> pair : allowedSizes) {
            // This is the shortest allowed line length for the detected line count. If no allowed
            // size has that count, it stays Integer.MAX_VALUE and every line fails the check
            // below.
            if (pair.first == stageLines.size()) {
                minLineLength = Math.min(minLineLength, pair.second);
            }
        }

        // each line may be up to four characters shorter than the shortest allowed line length
        minLineLength = minLineLength - 4;

        // For two lines with the defaults the minimum is min(36, 44) - 4 = 32 characters per line.
        for (List<PositionedCharacter> line : stageLines) {
            if (line.size() < minLineLength) {
                return null;
            }
            sortedCharacters.addAll(line);
        }

        return sortedCharacters;
    }

    /**
     * Clears the overlay.
     */
    public void clearOverlay() {
        if(overlaySurfaceSet && canDrawOverlayFix()) {
            ocr.forEachRgbaDefault(overlay);
            overlay.ioSend();
        }
    }

    /**
     * Draws the OCR feedback of the last processed frame onto the given texture view. The surface of the view is
     * attached to the overlay on the first call in which the view is available.
     *
     * @param textureView  the target for the overlay
     * @param drawCorners  whether to draw the corners
     * @param cornerColor  the color used for the corners
     * @param drawAllBoxes whether to draw the boxes
     * @param boxColor     the color used for the boxes
     * @param text         whether to draw the text
     * @param textColor    the color used for the text
     * @throws IllegalStateException if there is no overlay buffer
     */
    public void drawOverlayOn(@NonNull TextureView textureView, boolean drawCorners, @ColorInt final int cornerColor, boolean drawAllBoxes, @ColorInt final int boxColor, boolean text, @ColorInt final int textColor) {
        // configureScript always creates the overlay, so it is only null after release().
        if(overlay == null) {
            throw new IllegalStateException("No overlay buffer, please enable overlay when calling the OCREngine constructor");
        }
        // The surface is attached only once; later calls with another view keep drawing into the
        // first surface.
        if(!overlaySurfaceSet && textureView.isAvailable()) {
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            if(surfaceTexture != null) {
                surface = new Surface(surfaceTexture);
                overlay.setSurface(surface);
                overlaySurfaceSet = true;
            }
        }
        if(textureView.isAvailable()) {
            drawWithOverlayOnSurfaceSet(drawCorners, cornerColor, drawAllBoxes, boxColor, text, textColor);
        }
    }

    /**
     * Gets the allowed mrz sizes
     * @return the mrz sizes
     */
    @NonNull
    public List<Pair<Integer, Integer>> getAllowedSizes() {
        return allowedSizes;
    }

    /**
     * Average width of the character boxes of the MRZ found in the previous frame (unit: pixels)
     *
     * @return the average box-size, or 0 if no MRZ cluster was found
     */
    @IntRange(from = 0)
    public int getAvgBoxSize() {
        return avgBoxSize;
    }

    /**
     * Gets the current diligence level
     * @return the level
     */
    @NonNull
    public Diligence getDiligence() {
        return diligence;
    }

    /**
     * Get the bitmap that was used in the OCR for the last frame that was processed
     *
     * @return the bitmap
     */
    @NonNull
    public Bitmap getMRZBitmap() {
        // The MRZ bounds are inclusive, so +1 turns them into the exclusive ends getBinaryBitmap
        // expects.
        return getBinaryBitmap(mrzBoxX0, mrzBoxY0, mrzBoxX1 + 1, mrzBoxY1 + 1);
    }

    /**
     * Get the bounds of the MRZ in the original image. The bounds are set during the last frame that was processed.
     *
     * @param mrzBox the destination for the MRZ bounds
     */
    public void getMRZBox(@NonNull Rect mrzBox) {
        translatedMRZBox.set(mrzBoxX0, mrzBoxY0, mrzBoxX1 + 1, mrzBoxY1 + 1);
        int sw, sh;
        if((ocrRotation % 180) == 90) {
            sw = width;
            sh = height;
        } else {
            sh = width;
            sw = height;
        }
        final int hw = width / 2;
        final int hh = height / 2;
        final int hsh = sh / 2;
        final int hsw = sw / 2;
        // This rotates back around the centre of the rotated image, then shifts that centre onto
        // the centre of the unrotated one. For 720x1280 at 90, the shift is (640 - 360, 360 - 640)
        // = (280, -280).
        matrix.setRotate(-ocrRotation, hw, hh);
        matrix.postTranslate(hsh - hw, hsw - hh);
        matrix.mapRect(translatedMRZBox);
        mrzBox.set(
                (int) translatedMRZBox.left,
                (int) translatedMRZBox.top,
                (int) translatedMRZBox.right,
                (int) translatedMRZBox.bottom);
    }

    /**
     * Has the OCREngine seen an MRZ during the last frame.
     *
     * @return if the OCREngine has seen an MRZ
     */
    public boolean hasSeenMRZ() {
        return hasSeenMRZ;
    }

    /**
     * Process a single NV21 frame from an android camera.
     *
     * Returns an {@link OCRResult} once enough frames have been accumulated for the MRZ (see {@link Diligence}); high
     * diligence levels may require more frames to complete.
     *
     * @param data an android camera frame
     * @return the result found, or null if there is no result yet
     */
    @Nullable
    public OCRResult processFrame(@NonNull byte[] data) {
        if(isExpired()) {
            return null;
        }
        if(oddWidthFix == null) {
            // NV21 uses 12 bits per pixel, so a 1280x720 frame must be exactly 1,382,400 bytes.
            // Frames of any other length are skipped without error. The check is only made when
            // the width is even.
            if (data.length != (width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21)) / BITS_PER_BYTE) {
                return null;
            }
            input.copyFrom(data);
        } else {
            // For an odd camera width the frame lands in an allocation of the original width
            // first. Only those width - 1 columns are then copied into input, which uses the
            // padded even width.
            oddWidthFix.copyFrom(data);
            input.copy2DRangeFrom(0, 0, width - 1, height, oddWidthFix, 0, 0);
        }
        // The next search area is the previous frame's MRZ bounds grown by OCR_AREA_MARGIN.
        // All-zero bounds mean no MRZ, and the whole frame is searched.
        setNextOCRArea(mrzBoxX0, mrzBoxY0, mrzBoxX1, mrzBoxY1);
        // Clearing the bounds means a frame without an accepted cluster makes the next frame
        // search the whole image. It also means getMRZBox and getMRZBitmap then report zero
        // bounds.
        mrzBoxX0 = mrzBoxX1 = mrzBoxY0 = mrzBoxY1 = 0;
        ocr.forEachI32(rows, inputHeightLimit);
        ocr.forEachI32Alt(columns, inputWidthLimit);
        ocr.invoke_prepare();
        ocr.forEachU8(input, inputSizeLimitOptions);
        ocr.invoke_computeBounds();
        ocr.forEachAuxDefault(cclNER);
        ocr.invoke_createRotatedBoxes();
        ocr.forEachU32Out(cclEA, sizeLimitOptions);
        ocr.invoke_cleanBounds();
        ocr.invoke_modifyIntensity();
        ocr.forEachU32Default(pAngles);
        ocr.invoke_dilateEdges4();
        ocr.invoke_dilateEdges1();
        ocr.invoke_dilateEdges5();
        // These copies must follow the last kernel launch so the Java arrays hold this frame's
        // boxes, marks, characters and confidences.
        boxes.copyTo(boxesArr);
        markedBoxes.copyTo(markedBoxesArr);
        recognizedChars.copyTo(recognizedCharsArr);

        recognizedCharsConf.copyTo(recognizedCharsConfArr);

        int charactersFound = 0;
        SortedSet<PositionedCharacter> pCharactersFound = new TreeSet<>();
        // The second value of box slot 0 is passed unchanged to every character built below as its
        // angle.
        int angle = boxesArr[1];
        // Mark i belongs to box slot i+1, so slot 0 never becomes a character. The bound keeps the
        // last read, (i+1)*4+3, inside the MAX_BOXES*4 array: at i = 6997 it reads index 27995 of
        // 28000.
        for (int i = 0; i < markedBoxesArr.length - 2; i++) {
            if (markedBoxesArr[i] >= 1) {
                int j = (i + 1) * 4;

                int x0 = boxesArr[j];
                int y0 = boxesArr[j + 1];
                int x1 = boxesArr[j + 2];
                int y1 = boxesArr[j + 3];

                final PositionedCharacter positionedCharacter = new PositionedCharacter(recognizedCharsArr[i], x0, y0, x1, y1, angle, recognizedCharsConfArr[i], i, lineSlack);
                pCharactersFound.add(positionedCharacter);
                charactersFound++;
            }
        }
        // This is true as soon as any box is marked, even when no cluster is accepted as an MRZ.
        hasSeenMRZ = !pCharactersFound.isEmpty();
        if (charactersFound != 0) {
            List<Integer> sameLineGaps = new ArrayList<>(pCharactersFound.size());
            PositionedCharacter last = null;
            for (PositionedCharacter character : pCharactersFound) {
                if(last != null && character.sameLineAs(last)) {
                    sameLineGaps.add(character.x - last.x);
                }
                last = character;
            }
            Collections.sort(sameLineGaps);

            // The gaps are x distances between consecutive same-line characters, sorted ascending.
            // medianIndex is half their number rounded half up, so 7 gaps give 4 and 6 gaps give 3.
            int medianIndex = (int)(sameLineGaps.size() / 2f + 0.5f);

            // At least 7 same-line gaps are needed before any clustering is tried. With fewer, the
            // frame yields no result and avgBoxSize keeps its old value.
            if (medianIndex > 3) {
                float mergeGapBetweenChars = sameLineGaps.get(medianIndex);
                // For an even medianIndex the value is averaged with the next gap. For example, gaps
                // 10,11,12,12,13,14,30 give medianIndex = 4 and (13 + 14) / 2 = 13.5.
                if(medianIndex % 2 == 0) {
                    mergeGapBetweenChars = (mergeGapBetweenChars + sameLineGaps.get(medianIndex + 1)) / 2f;
                }

                // The cluster radius scales with the typical character pitch. A gap of 13.5 gives
                // 21.6 px horizontally, and because regionQuery divides dy by 2.4, a character
                // directly below still counts as a neighbour up to 51.84 px away.
                List<PositionedCharacter> pCharacters = findBestCluster(pCharactersFound, mergeGapBetweenChars * CLUSTER_DISTANCE_SCALE);
                if (pCharacters != null) {
                    int clusterMinX = width;
                    for (PositionedCharacter character : pCharacters) {
                        clusterMinX = Math.min(clusterMinX, character.x);
                    }

                    StringBuilder result = new StringBuilder();
                    // previousX starts one gap left of the leftmost character, so that character gets
                    // delta 1 and no filler. It is reset for each new line, so an indented line
                    // gets leading fillers: with gap 20 and clusterMinX 100, a line starting at 160
                    // gets round(80 / 20) - 1 = 3 '_'.
                    int previousX = (int) (clusterMinX - mergeGapBetweenChars);
                    mrzBoxX0 = width; mrzBoxX1 = 0; mrzBoxY0 = height; mrzBoxY1 = 0;
                    int averageBoxWidth = 0;
                    PositionedCharacter previous = null;
                    for (int j=0;j<pCharacters.size();j++) {
                        PositionedCharacter character = pCharacters.get(j);
                        mrzBoxX0 = Math.min(mrzBoxX0, character.getX0());
                        mrzBoxX1 = Math.max(mrzBoxX1, character.getX1());
                        mrzBoxY0 = Math.min(mrzBoxY0, character.getY0());
                        mrzBoxY1 = Math.max(mrzBoxY1, character.getY1());
                        // Value 2 marks boxes that belong to the accepted cluster. The array is
                        // written back below so script stages launched later read these marks.
                        markedBoxesArr[character.boxId] = 2;
                        averageBoxWidth += character.w;
                        if(previous != null && !character.sameLineAs(previous)) {
                            result.append(System.lineSeparator());
                            previousX = (int) (clusterMinX - mergeGapBetweenChars);
                        }

                        // insert fillers (none for characters directly following each other)
                        if(previousX != 0) {
                            // delta is the number of character pitches since the last position,
                            // rounded; delta - 1 fillers go in between. For example, previousX = 100, x =
                            // 162 and gap 20 give round(3.1) = 3, so two '_'.
                            int delta = (int) ((character.x - previousX) / mergeGapBetweenChars + 0.5f);
                            if (delta > 0) {
                                for (int k = 0; k < delta - 1; k++) {
                                    result.append('_');
                                    // add virtual character to pCharacters
                                    PositionedCharacter virtualCharacter = null;
                                    // A positioned filler is only built when the previous
                                    // character is on the same line. Otherwise null is inserted,
                                    // so pCharacters, and the list passed into OCRResult, can hold
                                    // null entries.
                                    if(previous != null && character.sameLineAs(previous)) {
                                        final int fillerGaps = delta - 1 - k;
                                        final int fillerX0 = previous.getX1();
                                        // Each filler takes 1/fillerGaps of the remaining span
                                        // from the previous right edge. With X1 110, X0 170 and
                                        // two fillers, the first spans 110 to 140 and the next,
                                        // with fillerGaps 1, spans 140 to 170. The y bounds only
                                        // widen toward the character's.
                                        final int fillerX1 = previous.getX1() + ((character.getX0() - previous.getX1()) / fillerGaps);
                                        final int fillerY0 = Math.min(previous.getY0(), previous.getY0() + ((character.getY0() - previous.getY0()) / fillerGaps));
                                        final int fillerY1 = Math.max(previous.getY1(), previous.getY1() + ((character.getY1() - previous.getY1()) / fillerGaps));
                                        virtualCharacter = new PositionedCharacter(previous.x, previous.y, fillerX0, fillerY0, fillerX1, fillerY1, lineSlack);
                                        previous = virtualCharacter;
                                    }
                                    // The filler is inserted before the current character and j is
                                    // advanced, so j still points at the current character and the
                                    // outer loop never visits fillers.
                                    pCharacters.add(j++, virtualCharacter);
                                }
                            }
                        }
                        previousX = character.x;
                        result.append(character.character);
                        previous = character;
                    }
                    // This must run after the loop so the allocation holds this frame's cluster
                    // marks.
                    markedBoxes.copyFrom(markedBoxesArr);

                    // The sum covers only detected characters, while pCharacters.size() also
                    // counts inserted fillers. The result is rounded half up.
                    averageBoxWidth = (int)((float)averageBoxWidth / pCharacters.size() + 0.5f);
                    avgBoxSize = averageBoxWidth;
                    if (averageBoxWidth < MIN_AVG_BOX_SIZE || result.length() <= 0) {
                        // Nothing usable is found here...
                        return null;
                    }
                    // Lines were joined with System.lineSeparator(), which is "\n" on Android, so
                    // this split yields one entry per MRZ line.
                    String[] lines = result.toString().split("\n");
                    int lineCount = lines.length;
                    int maxLineLength = 0;
                    for (String line : lines) {
                        maxLineLength = Math.max(line.length(), maxLineLength);
                    }

                    Pair<Integer, Integer> size = Pair.create(lineCount, maxLineLength);
                    // Pair equality requires an exact match on (line count, longest line). For
                    // example, 2 lines with the longest at 44 matches the default TD3 entry.
                    // Inserted '_' fillers count toward the length.
                    if(allowedSizes == null || !allowedSizes.contains(size)) {
                        return null;
                    }

                    // A change of detected size replaces the voting grid, dropping all votes
                    // gathered for the previous size.
                    if(expectedRows != size.first || expectedColumns != size.second) {
                        setExpectedSize(size.first, size.second);
                    }

                    accumulator.accumulate(result.toString());

                    // A result needs at least diligence.getValue() accumulated frames (3, 5 or 7)
                    // and no uncertain characters. Until then every frame only adds votes.
                    if(diligence == null || accumulator.frameCount < diligence.getValue() || accumulator.hasUncertainChars()) {
                        return null;
                    }
                    final String[] bestGuess = accumulator.toString().split(System.lineSeparator());
                    Bitmap frameBitmap = frameToBitmap(data, cameraRotation);
                    final float[][] certainties = accumulator.getConfidences();
                    final Bitmap ocrBitmap = getMRZBitmap();

                    OCRResult ocrResult = new OCRResult(bestGuess, certainties, pCharacters, ocrBitmap, frameBitmap);
                    // The grid is reset after a result, so the next result needs a fresh run of
                    // frames.
                    accumulator.reset();

                    return ocrResult;
                } else {
                    // avgBoxSize is only zeroed when clustering runs and finds nothing. Frames
                    // with no characters or too few gaps leave the previous value.
                    avgBoxSize = 0;
                }
            }
        }
        return null;
    }

    /**
     * Destroys the RenderScript context associated with this OCREngine. Failing to call this method may interfere with
     * garbage collection.
     */
    public void release() {
        // finish() waits for queued kernels before their allocations are destroyed.
        renderScript.finish();
        // The listener is cleared first so run() forwards nothing during or after teardown.
        rsErrorHandler = null;
        if(sat != null) {
            sat.destroy();
            sat = null;
        }
        if(sqrsat != null) {
            sqrsat.destroy();
            sqrsat = null;
        }
        if(outBuffer != null) {
            outBuffer.destroy();
            outBuffer = null;
        }
        if(cclERA != null) {
            cclERA.destroy();
            cclERA = null;
        }
        if(cclEQ != null) {
            cclEQ.destroy();
            cclEQ = null;
        }
        if(cclER != null) {
            cclER.destroy();
            cclER = null;
        }
        if(pSpace != null) {
            pSpace.destroy();
            pSpace = null;
        }
        if(cclRLC != null) {
            cclRLC.destroy();
            cclRLC = null;
        }
        if(input != null) {
            input.destroy();
            input = null;
        }
        if(oddWidthFix != null) {
            oddWidthFix.destroy();
            oddWidthFix = null;
        }
        if(rows != null) {
            rows.destroy();
            rows = null;
        }
        if(columns != null) {
            columns.destroy();
            columns = null;
        }
        if(cclER != null) {
            cclER.destroy();
            cclER = null;
        }
        if(cclEA != null) {
            cclEA.destroy();
            cclEA = null;
        }
        if(cclNER != null) {
            cclNER.destroy();
            cclNER = null;
        }
        if(boxes != null) {
            boxes.destroy();
            boxes = null;
        }
        if(markedBoxes != null) {
            markedBoxes.destroy();
            markedBoxes = null;
        }
        if(recognizedChars != null) {
            recognizedChars.destroy();
            recognizedChars = null;
        }
        if(recognizedCharsConf != null) {
            recognizedCharsConf.destroy();
            recognizedCharsConf = null;
        }
        if(pAngles != null) {
            pAngles.destroy();
            pAngles = null;
        }
        // The surface is released before the overlay allocation that outputs to it is destroyed.
        if(surface != null) {
            surface.release();
            surface = null;
        }
        if(overlay != null) {
            overlay.destroy();
            overlay = null;
        }
        if(canRenderOverlay != null) {
            canRenderOverlay.destroy();
            canRenderOverlay = null;
        }
        // The script is destroyed before its context; the context goes last.
        if(ocr != null) {
            ocr.destroy();
            ocr = null;
        }
        if(renderScript != null) {
            renderScript.destroy();
            renderScript = null;
        }
    }

    @Override
    public void run() {
        // This forwards the stored error number and message to the listener from
        // setRSErrorHandler. It does nothing when no listener is set.
        if(rsErrorHandler != null) {
            rsErrorHandler.onError(new RSRuntimeException("Non fatal error: " + mErrorNum + ", details: " + mErrorMessage));
        }
    }


    /**
     * This list contains the number of lines and the number of characters per line that we accept as valid results.
     *
     * @param sizes {@link List} of {{@link Integer}, {@link Integer}} pairs which contain the number of lines and
     *              characters of each line which the OCR can recognize, see {@link #getDefaultAllowedSizes()} for the
     *              default sizes.
     */
    public void setAllowedSizes(@NonNull List<Pair<Integer, Integer>> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            throw new IllegalArgumentException("Allowed sizes may not be null or empty!");
        }
        for (Pair<Integer, Integer> size : sizes) {
            // Only zero counts are rejected here.
            if (size.first == 0 || size.second == 0) {
                throw new IllegalArgumentException("An allowed MRZ size must have at least 1 line and a length of at least 1 character!");
            }
        }
        // The list is stored as given. The minimum line length is computed now, so later edits to
        // the list do not update it.
        this.allowedSizes = sizes;
        setMinBoxesPerLine();
    }

    /**
     * Sets the level of diligence.
     *
     * @param diligence the level of diligence
     */
    public void setDiligence(@NonNull Diligence diligence) {
        this.diligence = diligence;
    }
    /**
     * Set RSErrorHandler
     *
     * @param rsErrorHandler {@link OCREngine.RSErrorHandler}
     */
    public void setRSErrorHandler(RSErrorHandler rsErrorHandler) {
        this.rsErrorHandler = rsErrorHandler;
    }

    /**
     * Diligence levels
     */
    @Keep
    public enum Diligence {
        /**
         * Low amount for diligence, the engine will be satisfied quickly with the result.
         */
        LOW(3),

        /**
         * Medium amount for diligence.
         */
        MEDIUM(5),

        /**
         * High level of diligence, the engine will be satisfied only after more frames.
         */
        HIGH(7);
        /**
         * This is the minimum number of accumulated frames before processFrame returns a result.
         */
        private final int value;

        Diligence(int value) {
            this.value = value;
        }

        /**
         * Gets the frame-level of diligence itself
         *
         * @return the number of frames
         */
        public int getValue() {
            return value;
        }
    }

    @Keep
    public interface RSErrorHandler {
        void onError(RSRuntimeException exception);
    }
}
