/*
 * Wraps the RenderScript script "ocr" for Java callers. The constructor loads it from the 32- and
 * 64-bit bitcode that OcrBitCode supplies. Setters and binders push ints and Allocation bindings
 * into the script's globals by numeric slot. The launch methods run kernels by slot number through
 * forEach, and the invoke_ methods call script functions by number. Each setter and binder writes
 * the script global and also keeps the same value in a Java field. The launch methods pass only an
 * allocation and launch options, so every other input reaches the script through globals set
 * before the launch.
 */
package nl.galtatia.ocr.engine;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

/**
 * Provides access to the "ocr" script.
 */
public class OcrScript extends ScriptC {
  // Constructor
  public OcrScript(RenderScript rs) {
    // ScriptC receives the name and both bitcode arrays and creates the script in this
    // RenderScript context; this must succeed before any setVar, forEach or invoke call on the
    // instance.
    super(rs, "ocr", OcrBitCode.getBitCode32(), OcrBitCode.getBitCode64());
    // The launch methods check allocations against the I32, U32, U8 and U8_4 elements created
    // here, once per context, before they start a kernel.
    __I32 = Element.I32(rs);
    timestamp = 0L;
    __U32 = Element.U32(rs);
    startTime = 0L;
    flags = 0;
    __ALLOCATION = Element.ALLOCATION(rs);
    endTime = 0L;
    scale = 0.0F;
    __F32 = Element.F32(rs);
    threshold = 0;
    __U8 = Element.U8(rs);
    __U8_4 = Element.U8_4(rs);
  }

  private Element __I32;
  private Element __U32;
  private Element __ALLOCATION;
  private Element __F32;
  private Element __U8;
  private Element __U8_4;

  /**
   * Launches kernel slot 1 with ain as input and no output. The element check throws
   * RSRuntimeException before the launch when ain does not hold U8 values, for example when it
   * holds U8_4 cells.
   */
  public void forEachU8(Allocation ain, Script.LaunchOptions sc) {
    if (!ain.getType().getElement().isCompatible(__U8)) {
      throw new RSRuntimeException("Type mismatch with U8!");
    }
    forEach(1, ain, null, null, sc);
  }

  /**
   * Passing null launch options runs slot 7 over the whole of ain.
   */
  public void forEachU32Default(Allocation ain) {
    forEachU32Two(ain, null);
  }

  /**
   * Input-only launch of slot 7, which needs U32 cells in ain.
   */
  public void forEachU32Two(Allocation ain, Script.LaunchOptions sc) {
    if (!ain.getType().getElement().isCompatible(__U32)) {
      throw new RSRuntimeException("Type mismatch with U32!");
    }
    forEach(7, ain, null, null, sc);
  }

  /**
   * With null options, slot 8 covers every cell of aout.
   */
  public void forEachRgbaDefault(Allocation aout) {
    forEachRgba(aout, null);
  }

  /**
   * Slot 8 takes no input allocation and writes into aout, which must hold U8_4 cells, four
   * unsigned bytes each.
   */
  public void forEachRgba(Allocation aout, Script.LaunchOptions sc) {
    if (!aout.getType().getElement().isCompatible(__U8_4)) {
      throw new RSRuntimeException("Type mismatch with U8_4!");
    }
    forEach(8, (Allocation) null, aout, null, sc);
  }

  /**
   * Both I32 launchers check the same element but run different slots, 2 here and 3 in
   * forEachI32Alt, so swapping one for the other runs a different kernel.
   */
  public void forEachI32(Allocation ain, Script.LaunchOptions sc) {
    if (!ain.getType().getElement().isCompatible(__I32)) {
      throw new RSRuntimeException("Type mismatch with I32!");
    }
    forEach(2, ain, null, null, sc);
  }

  public void forEachI32Alt(Allocation ain, Script.LaunchOptions sc) {
    if (!ain.getType().getElement().isCompatible(__I32)) {
      throw new RSRuntimeException("Type mismatch with I32!");
    }
    forEach(3, ain, null, null, sc);
  }

  /**
   * Despite the ain name, the argument becomes the output allocation of slot 5, and the null
   * options cover all of it.
   */
  public void forEachAuxDefault(Allocation ain) {
    forEachU32Aux(ain, null);
  }

  /**
   * Output-only launch of slot 4, with aout holding U32 cells.
   */
  public void forEachU32Out(Allocation aout, Script.LaunchOptions sc) {
    if (!aout.getType().getElement().isCompatible(__U32)) {
      throw new RSRuntimeException("Type mismatch with U32!");
    }
    forEach(4, (Allocation) null, aout, null, sc);
  }

  /**
   * Output-only launch of slot 5; forEachAuxDefault reaches it with null options.
   */
  public void forEachU32Aux(Allocation aout, Script.LaunchOptions sc) {
    if (!aout.getType().getElement().isCompatible(__U32)) {
      throw new RSRuntimeException("Type mismatch with U32!");
    }
    forEach(5, (Allocation) null, aout, null, sc);
  }

  /**
   * Output-only launch of slot 9, with aout holding U8_4 cells.
   */
  public void forEachRgbaAux(Allocation aout, Script.LaunchOptions sc) {
    if (!aout.getType().getElement().isCompatible(__U8_4)) {
      throw new RSRuntimeException("Type mismatch with U8_4!");
    }
    forEach(9, (Allocation) null, aout, null, sc);
  }

  /**
   * These fields keep the Java-side copy of the value last written to each script global. Nothing
   * in this class copies values back from the script into them.
   */
  private int mode;

  private long timestamp;

  private float scale;

  private int threshold;

  private int width;

  private int height;

  private int minSize;

  private int maxSize;

  private int lineCount;

  private int gap;

  private int window;

  private int slack;

  private int passes;

  private int rows;

  private int cols;

  private Allocation inputBuffer;

  private Allocation outputBuffer;

  private Allocation scratchBuffer;

  private Allocation countsBuffer;

  private Allocation maskBuffer;

  private Allocation edgeBuffer;

  private Allocation labelBuffer;

  private Allocation rowBuffer;

  private Allocation colBuffer;

  private int limit;

  private int offset;

  private int lineSlack;

  private Allocation boxBuffer;

  private Allocation lineBuffer;

  private Allocation charBuffer;

  private Allocation scoreBuffer;

  private int count;

  private Allocation sortBuffer;

  private Allocation indexBuffer;

  private Allocation sourceImage;

  private Allocation binaryImage;

  private Allocation vizImage;

  private int flags;

  private int kernelA;

  private int kernelB;

  private int kernelC;

  private long startTime;

  private long endTime;

  /**
   * Each mExportVarIdx constant is the script's slot number for one global. setVar and
   * bindAllocation address globals only by this number, so it must match the script's own
   * numbering or the value lands in a different global.
   */
  private static final int mExportVarIdx_mode = 0;

  /**
   * Synchronized, so setVar and the field update run as one step for concurrent callers. The
   * script global is written before the field changes.
   */
  public synchronized void setMode(int v) {
    setVar(mExportVarIdx_mode, v);
    mode = v;
  }

  private static final int mExportVarIdx_width = 2;

  public synchronized void setWidth(int v) {
    setVar(mExportVarIdx_width, v);
    width = v;
  }

  private static final int mExportVarIdx_height = 4;

  public synchronized void setHeight(int v) {
    setVar(mExportVarIdx_height, v);
    height = v;
  }

  private static final int mExportVarIdx_minSize = 5;

  public synchronized void setMinSize(int v) {
    setVar(mExportVarIdx_minSize, v);
    minSize = v;
  }

  private static final int mExportVarIdx_maxSize = 6;

  public synchronized void setMaxSize(int v) {
    setVar(mExportVarIdx_maxSize, v);
    maxSize = v;
  }

  private static final int mExportVarIdx_lineCount = 7;

  public synchronized void setLineCount(int v) {
    setVar(mExportVarIdx_lineCount, v);
    lineCount = v;
  }

  private static final int mExportVarIdx_gap = 8;

  public synchronized void setGap(int v) {
    setVar(mExportVarIdx_gap, v);
    gap = v;
  }

  private static final int mExportVarIdx_window = 9;

  public synchronized void setWindow(int v) {
    setVar(mExportVarIdx_window, v);
    window = v;
  }

  private static final int mExportVarIdx_slack = 10;

  public synchronized void setSlack(int v) {
    setVar(mExportVarIdx_slack, v);
    slack = v;
  }

  private static final int mExportVarIdx_passes = 11;

  public synchronized void setPasses(int v) {
    setVar(mExportVarIdx_passes, v);
    passes = v;
  }

  private static final int mExportVarIdx_rows = 12;

  public synchronized void setRows(int v) {
    setVar(mExportVarIdx_rows, v);
    rows = v;
  }

  private static final int mExportVarIdx_cols = 13;

  public synchronized void setCols(int v) {
    setVar(mExportVarIdx_cols, v);
    cols = v;
  }

  /**
   * setVar with an Allocation stores that allocation reference in the script global. The
   * Allocation must come from the same RenderScript context as the script.
   */
  private static final int mExportVarIdx_inputBuffer = 24;

  public synchronized void bindInputBuffer(Allocation v) {
    setVar(mExportVarIdx_inputBuffer, v);
    inputBuffer = v;
  }

  private static final int mExportVarIdx_outputBuffer = 25;

  /**
   * This binder uses bindAllocation instead of setVar, is not synchronized, and assigns the field
   * before binding. If bindAllocation throws, the field already holds v.
   */
  public void bindOutputBuffer(Allocation v) {
    outputBuffer = v;
    // Both branches pass v itself, so a null v binds null to slot 25.
    if (v == null) bindAllocation(null, mExportVarIdx_outputBuffer);
    else bindAllocation(v, mExportVarIdx_outputBuffer);
  }

  private static final int mExportVarIdx_scratchBuffer = 26;

  /**
   * Same pattern as bindOutputBuffer, for slot 26.
   */
  public void bindScratchBuffer(Allocation v) {
    scratchBuffer = v;
    if (v == null) bindAllocation(null, mExportVarIdx_scratchBuffer);
    else bindAllocation(v, mExportVarIdx_scratchBuffer);
  }

  private static final int mExportVarIdx_countsBuffer = 27;

  public synchronized void bindCountsBuffer(Allocation v) {
    setVar(mExportVarIdx_countsBuffer, v);
    countsBuffer = v;
  }

  private static final int mExportVarIdx_maskBuffer = 28;

  public synchronized void bindMaskBuffer(Allocation v) {
    setVar(mExportVarIdx_maskBuffer, v);
    maskBuffer = v;
  }

  private static final int mExportVarIdx_edgeBuffer = 29;

  public synchronized void bindEdgeBuffer(Allocation v) {
    setVar(mExportVarIdx_edgeBuffer, v);
    edgeBuffer = v;
  }

  private static final int mExportVarIdx_labelBuffer = 30;

  public synchronized void bindLabelBuffer(Allocation v) {
    setVar(mExportVarIdx_labelBuffer, v);
    labelBuffer = v;
  }

  private static final int mExportVarIdx_rowBuffer = 31;

  public synchronized void bindRowBuffer(Allocation v) {
    setVar(mExportVarIdx_rowBuffer, v);
    rowBuffer = v;
  }

  private static final int mExportVarIdx_colBuffer = 32;

  public synchronized void bindColBuffer(Allocation v) {
    setVar(mExportVarIdx_colBuffer, v);
    colBuffer = v;
  }

  /**
   * Slot numbers do not follow field order: limit and offset use 16 and 17, while the buffers
   * bound around them use 24 to 48.
   */
  private static final int mExportVarIdx_limit = 16;

  public synchronized void setLimit(int v) {
    setVar(mExportVarIdx_limit, v);
    limit = v;
  }

  private static final int mExportVarIdx_offset = 17;

  public synchronized void setOffset(int v) {
    setVar(mExportVarIdx_offset, v);
    offset = v;
  }

  private static final int mExportVarIdx_lineSlack = 41;

  public synchronized void setLineSlack(int v) {
    setVar(mExportVarIdx_lineSlack, v);
    lineSlack = v;
  }

  private static final int mExportVarIdx_boxBuffer = 42;

  public synchronized void bindBoxBuffer(Allocation v) {
    setVar(mExportVarIdx_boxBuffer, v);
    boxBuffer = v;
  }

  private static final int mExportVarIdx_lineBuffer = 43;

  public synchronized void bindLineBuffer(Allocation v) {
    setVar(mExportVarIdx_lineBuffer, v);
    lineBuffer = v;
  }

  private static final int mExportVarIdx_charBuffer = 44;

  public synchronized void bindCharBuffer(Allocation v) {
    setVar(mExportVarIdx_charBuffer, v);
    charBuffer = v;
  }

  private static final int mExportVarIdx_scoreBuffer = 45;

  public synchronized void bindScoreBuffer(Allocation v) {
    setVar(mExportVarIdx_scoreBuffer, v);
    scoreBuffer = v;
  }

  private static final int mExportVarIdx_count = 46;

  public synchronized void setCount(int v) {
    setVar(mExportVarIdx_count, v);
    count = v;
  }

  private static final int mExportVarIdx_sortBuffer = 47;

  public synchronized void bindSortBuffer(Allocation v) {
    setVar(mExportVarIdx_sortBuffer, v);
    sortBuffer = v;
  }

  private static final int mExportVarIdx_indexBuffer = 48;

  public synchronized void bindIndexBuffer(Allocation v) {
    setVar(mExportVarIdx_indexBuffer, v);
    indexBuffer = v;
  }

  private static final int mExportVarIdx_sourceImage = 21;

  public synchronized void bindSourceImage(Allocation v) {
    setVar(mExportVarIdx_sourceImage, v);
    sourceImage = v;
  }

  private static final int mExportVarIdx_binaryImage = 22;

  public synchronized void bindBinaryImage(Allocation v) {
    setVar(mExportVarIdx_binaryImage, v);
    binaryImage = v;
  }

  private static final int mExportVarIdx_vizImage = 23;

  public synchronized void bindVizImage(Allocation v) {
    setVar(mExportVarIdx_vizImage, v);
    vizImage = v;
  }

  private static final int mExportVarIdx_kernelA = 53;

  public synchronized void setKernelA(int v) {
    setVar(mExportVarIdx_kernelA, v);
    kernelA = v;
  }

  private static final int mExportVarIdx_kernelB = 54;

  public synchronized void setKernelB(int v) {
    setVar(mExportVarIdx_kernelB, v);
    kernelB = v;
  }

  private static final int mExportVarIdx_kernelC = 55;

  public synchronized void setKernelC(int v) {
    setVar(mExportVarIdx_kernelC, v);
    kernelC = v;
  }

  /**
   * Each no-argument invoke_ method calls the script function with the matching number from the
   * constants below.
   */
  public void invoke_prepare() {
    invoke(_prepare);
  }

  public void invoke_createRotatedBoxes() {
    invoke(_createRotatedBoxes);
  }

  public void invoke_computeBounds() {
    invoke(_computeBounds);
  }

  public void invoke_cleanBounds() {
    invoke(_cleanBounds);
  }

  public void invoke_modifyIntensity() {
    invoke(_modifyIntensity);
  }

  public void invoke_dilateEdges1() {
    invoke(_dilateEdges1);
  }

  public void invoke_dilateEdges4() {
    invoke(_dilateEdges4);
  }

  public void invoke_dilateEdges5() {
    invoke(_dilateEdges5);
  }

  public void invoke_dilateEdges7() {
    invoke(_dilateEdges7);
  }

  public void invoke_dilateEdges8() {
    invoke(_dilateEdges8);
  }

  public void invoke_labelEdgesC() {
    invoke(_labelEdgesC);
  }

  /**
   * Packs x, y, z and w as four 32-bit ints of 4 bytes each, which fills the 16-byte packer
   * exactly. This argument order must match the parameter order of script function 15.
   */
  public void invoke_setBounds(int x, int y, int z, int w) {
    FieldPacker __rs_fp_I32 = new FieldPacker(16);
    __rs_fp_I32.addI32(x);
    __rs_fp_I32.addI32(y);
    __rs_fp_I32.addI32(z);
    __rs_fp_I32.addI32(w);
    invoke(_setBounds, __rs_fp_I32);
  }

  /**
   * Function numbers for invoke. Like the globals they are addressed only by number, and
   * ScriptC.invoke is protected, so numbers not listed here cannot be called through this class.
   */
  private static final int _prepare = 0;

  private static final int _createRotatedBoxes = 1;

  private static final int _computeBounds = 2;

  private static final int _cleanBounds = 3;

  private static final int _modifyIntensity = 4;

  /**
   * The dilateEdges entries are separate functions, and the digit in a method name is not its
   * function number: invoke_dilateEdges1 runs function 6 and invoke_dilateEdges8 runs 13.
   */
  private static final int _dilateEdges1 = 6;

  private static final int _dilateEdges4 = 9;

  private static final int _dilateEdges5 = 10;

  private static final int _dilateEdges7 = 12;

  private static final int _dilateEdges8 = 13;

  private static final int _setBounds = 15;

  private static final int _labelEdgesC = 16;

}
