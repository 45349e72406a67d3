package syrelio.sdk;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Wrapper for the thermappsdk_ipn RenderScript kernel.
 *
 */
public class IpnScript
    extends ScriptC {

    private final static int MIN_LEVEL_VAR = 23;
    private final static int MAX_LEVEL_VAR = 24;
    private final static int STEP_SIZE_VAR = 25;
    private final static int MODE_VAR = 26;

    private final static int DEFAULT_MODE = 0;


    private final static String RESOURCE_NAME = "thermappsdk_ipn";
    private final static int EXPORT_SLOT = 0;

    /**
     * Initialise the IpnScript
     *
     * @param renderscript
     */
    public IpnScript(RenderScript renderscript) {
        this(renderscript,
             renderscript.getApplicationContext().getResources(),
             renderscript.getApplicationContext().getResources().getIdentifier(RESOURCE_NAME,
                                                                               "raw",
                                                                               renderscript.getApplicationContext().getPackageName()));
    }

    /**
     * Initialise the IpnScript
     *
     * @param renderscript
     * @param resources
     * @param filter
     */
    public IpnScript(RenderScript renderscript,
                     Resources resources,
                     int filter) {

        super(renderscript, resources, filter);

        floatElement = Element.F32(renderscript);
        shortElement = Element.I16(renderscript);

        mode = DEFAULT_MODE;

        intElement = Element.I32(renderscript);
    }

    final private static int INPUT_IMAGE_SLOT = 0;
    private Allocation inputImage;

    /**
     * Set the input image of the IpnScript
     *
     * @param value the input image
     */
    public void setInputImage(Allocation value) {

        this.inputImage = value;

        if (value == null) {
            this.bindAllocation(null, INPUT_IMAGE_SLOT);
        }

        else {
            this.bindAllocation(value, INPUT_IMAGE_SLOT);
        }
    }

    /**
     * Get the input image of the IpnScript
     *
     * @return the input image
     */
    public Allocation getInputImage() {

        return inputImage;
    }

    final private static int OUTPUT_IMAGE_SLOT = 1;
    private Allocation outputImage;

    /**
     * Set the output image of the IpnScript
     *
     * @param value the output image
     */
    public void setOutputImage(Allocation value) {

        this.outputImage = value;

        if (value == null) {
            this.bindAllocation(null, OUTPUT_IMAGE_SLOT);
        }

        else {
            this.bindAllocation(value, OUTPUT_IMAGE_SLOT);
        }
    }

    /**
     * Get the output image of the IpnScript
     *
     * @return the output image
     */
    public Allocation getOutputImage() {

        return outputImage;
    }

    final private static int WEIGHT_MAP_SLOT = 2;
    private Allocation weightMap;

    /**
     * Set the weight map of the IpnScript
     *
     * @param value the weight map
     */
    public void setWeightMap(Allocation value) {

        this.weightMap = value;

        if (value == null) {
            this.bindAllocation(null, WEIGHT_MAP_SLOT);
        }

        else {
            this.bindAllocation(value, WEIGHT_MAP_SLOT);
        }
    }

    /**
     * Get the weight map of the IpnScript
     *
     * @return the weight map
     */
    public Allocation getWeightMap() {

        return weightMap;
    }

    final private static int MASK_MAP_SLOT = 3;
    private Allocation maskMap;

    /**
     * Set the mask map of the IpnScript
     *
     * @param value the mask map
     */
    public void setMaskMap(Allocation value) {

        this.maskMap = value;

        if (value == null) {
            this.bindAllocation(null, MASK_MAP_SLOT);
        }

        else {
            this.bindAllocation(value, MASK_MAP_SLOT);
        }
    }

    /**
     * Get the mask map of the IpnScript
     *
     * @return the mask map
     */
    public Allocation getMaskMap() {

        return maskMap;
    }

    final private static int TABLE_DATA_SLOT = 4;
    private Allocation tableData;

    /**
     * Set the table data of the IpnScript
     *
     * @param value the table data
     */
    public void setTableData(Allocation value) {

        this.tableData = value;

        if (value == null) {
            this.bindAllocation(null, TABLE_DATA_SLOT);
        }

        else {
            this.bindAllocation(value, TABLE_DATA_SLOT);
        }
    }

    /**
     * Get the table data of the IpnScript
     *
     * @return the table data
     */
    public Allocation getTableData() {

        return tableData;
    }

    final private static int SCRATCH_SLOT = 5;
    private Allocation scratchBuffer;

    /**
     * Set the scratch buffer of the IpnScript
     *
     * @param value the scratch buffer
     */
    public void setScratchBuffer(Allocation value) {

        this.scratchBuffer = value;

        if (value == null) {
            this.bindAllocation(null, SCRATCH_SLOT);
        }

        else {
            this.bindAllocation(value, SCRATCH_SLOT);
        }
    }

    /**
     * Get the scratch buffer of the IpnScript
     *
     * @return the scratch buffer
     */
    public Allocation getScratchBuffer() {

        return scratchBuffer;
    }

    final private static int LUT_SLOT = 6;
    private Allocation lutBuffer;

    /**
     * Set the lut buffer of the IpnScript
     *
     * @param value the lut buffer
     */
    public void setLutBuffer(Allocation value) {

        this.lutBuffer = value;

        if (value == null) {
            this.bindAllocation(null, LUT_SLOT);
        }

        else {
            this.bindAllocation(value, LUT_SLOT);
        }
    }

    /**
     * Get the lut buffer of the IpnScript
     *
     * @return the lut buffer
     */
    public Allocation getLutBuffer() {

        return lutBuffer;
    }

    final private static int HIST_SLOT = 7;
    private Allocation histBuffer;

    /**
     * Set the histogram buffer of the IpnScript
     *
     * @param value the histogram buffer
     */
    public void setHistBuffer(Allocation value) {

        this.histBuffer = value;

        if (value == null) {
            this.bindAllocation(null, HIST_SLOT);
        }

        else {
            this.bindAllocation(value, HIST_SLOT);
        }
    }

    /**
     * Get the histogram buffer of the IpnScript
     *
     * @return the histogram buffer
     */
    public Allocation getHistBuffer() {

        return histBuffer;
    }

    final private static int TMP_SLOT = 8;
    private Allocation tmpBuffer;

    /**
     * Set the tmp buffer of the IpnScript
     *
     * @param value the tmp buffer
     */
    public void setTmpBuffer(Allocation value) {

        this.tmpBuffer = value;

        if (value == null) {
            this.bindAllocation(null, TMP_SLOT);
        }

        else {
            this.bindAllocation(value, TMP_SLOT);
        }
    }

    /**
     * Get the tmp buffer of the IpnScript
     *
     * @return the tmp buffer
     */
    public Allocation getTmpBuffer() {

        return tmpBuffer;
    }

    final private static int DST_SLOT = 9;
    private Allocation dstBuffer;

    /**
     * Set the dst buffer of the IpnScript
     *
     * @param value the dst buffer
     */
    public void setDstBuffer(Allocation value) {

        this.dstBuffer = value;

        if (value == null) {
            this.bindAllocation(null, DST_SLOT);
        }

        else {
            this.bindAllocation(value, DST_SLOT);
        }
    }

    /**
     * Get the dst buffer of the IpnScript
     *
     * @return the dst buffer
     */
    public Allocation getDstBuffer() {

        return dstBuffer;
    }

    final private static int SRC_SLOT = 10;
    private Allocation srcBuffer;

    /**
     * Set the src buffer of the IpnScript
     *
     * @param value the src buffer
     */
    public void setSrcBuffer(Allocation value) {

        this.srcBuffer = value;

        if (value == null) {
            this.bindAllocation(null, SRC_SLOT);
        }

        else {
            this.bindAllocation(value, SRC_SLOT);
        }
    }

    /**
     * Get the src buffer of the IpnScript
     *
     * @return the src buffer
     */
    public Allocation getSrcBuffer() {

        return srcBuffer;
    }

    final private static int AUX_SLOT = 11;
    private Allocation auxBuffer;

    /**
     * Set the aux buffer of the IpnScript
     *
     * @param value the aux buffer
     */
    public void setAuxBuffer(Allocation value) {

        this.auxBuffer = value;

        if (value == null) {
            this.bindAllocation(null, AUX_SLOT);
        }

        else {
            this.bindAllocation(value, AUX_SLOT);
        }
    }

    /**
     * Get the aux buffer of the IpnScript
     *
     * @return the aux buffer
     */
    public Allocation getAuxBuffer() {

        return auxBuffer;
    }

    final private static int OUT_SLOT = 12;
    private Allocation outBuffer;

    /**
     * Set the out buffer of the IpnScript
     *
     * @param value the out buffer
     */
    public void setOutBuffer(Allocation value) {

        this.outBuffer = value;

        if (value == null) {
            this.bindAllocation(null, OUT_SLOT);
        }

        else {
            this.bindAllocation(value, OUT_SLOT);
        }
    }

    /**
     * Get the out buffer of the IpnScript
     *
     * @return the out buffer
     */
    public Allocation getOutBuffer() {

        return outBuffer;
    }

    final private static int GAIN_VAR = 13;
    private float gain;
    private Element floatElement;
    private Element shortElement;
    private int mode;

    /**
     * Set the gain
     *
     * @param value the new gain value
     */
    synchronized public void setGain(float value) {

        this.setVar(GAIN_VAR, value);
        this.gain = value;
    }

    /**
     * Get the gain value
     *
     * @return the gain value
     */
    public float getGain() {

        return gain;
    }

    private final static int OFFSET_VAR = 14;
    private float offset;

    /**
     * Set the offset
     *
     * @param value the new offset value
     */
    synchronized public void setOffset(float value) {

        this.setVar(OFFSET_VAR, value);
        this.offset = value;
    }

    /**
     * Get the offset value
     *
     * @return the offset value
     */
    public float getOffset() {

        return offset;
    }

    private final static int SIGMA_VAR = 15;
    private float sigma;

    /**
     * Set the sigma
     *
     * @param value the new sigma value
     */
    synchronized public void setSigma(float value) {

        this.setVar(SIGMA_VAR, value);
        this.sigma = value;
    }

    /**
     * Get the sigma value
     *
     * @return a sigma value
     */
    public float getSigma() {

        return sigma;
    }

    private final static int BIAS_VAR = 16;
    private float bias;

    /**
     * Set the bias
     *
     * @param value the new bias value
     */
    synchronized public void setBias(float value) {

        this.setVar(BIAS_VAR, value);
        this.bias = value;
    }

    /**
     * Get the bias value
     *
     * @return the bias value
     */
    public float getBias() {

        return bias;
    }

    private final static int EXPOSURE_VAR = 17;
    private float exposure;

    /**
     * Set the exposure
     *
     * @param value the new exposure value
     */
    synchronized public void setExposure(float value) {

        this.setVar(EXPOSURE_VAR, value);
        this.exposure = value;
    }

    /**
     * Get the exposure value
     *
     * @return the exposure value
     */
    public float getExposure() {

        return exposure;
    }

    private final static int CONTRAST_VAR = 18;
    private float contrast;

    /**
     * Set the constrast
     *
     * @param value the new contrast value
     */
    synchronized public void setContrast(float value) {

        this.setVar(CONTRAST_VAR, value);
        this.contrast = value;
    }

    /**
     * Get the contrast value
     *
     * @return the contrast value
     */
    public float getContrast() {

        return contrast;
    }

    private final static int SATURATION_VAR = 19;
    private float saturation;

    /**
     * Set the saturation
     *
     * @param value the new saturation value
     */
    synchronized public void setSaturation(float value) {

        this.setVar(SATURATION_VAR, value);
        this.saturation = value;
    }

    /**
     * Get The saturation value
     *
     * @return the saturation value
     */
    public float getSaturation() {

        return saturation;
    }

    private final static int TINT_VAR = 20;
    private float tint;

    /**
     * Set the tint
     *
     * @param value the new tint value
     */
    synchronized public void setTint(float value) {

        this.setVar(TINT_VAR, value);
        this.tint = value;
    }

    /**
     * Get The tint value
     *
     * @return the tint value
     */
    public float getTint() {

        return tint;
    }

    private final static int STRENGTH_VAR = 21;
    private float strength;

    /**
     * Set the strength
     *
     * @param value the new strength value
     */
    synchronized public void setStrength(float value) {

        this.setVar(STRENGTH_VAR, value);
        this.strength = value;
    }

    /**
     * Get the strength value
     *
     * @return the strength value
     */
    public float getStrength() {

        return strength;
    }

    private final static int RADIUS_VAR = 22;
    private float radius;

    /**
     * Set the radius
     *
     * @param value the new radius value
     */
    synchronized public void setRadius(float value) {

        this.setVar(RADIUS_VAR, value);
        this.radius = value;
    }

    /**
     * Get the radius value
     *
     * @return the radius value
     */
    public float getRadius() {

        return radius;
    }

    private FieldPacker shortPacker;
    private short minLevel;

    /**
     * Set the min level
     *
     * @param value the new min level
     */
    synchronized public void setMinLevel(short value) {

        if (shortPacker != null) {
            shortPacker.reset();
        }
        else {
            shortPacker = new FieldPacker(2);
        }

        shortPacker.addI16(value);
        this.setVar(MIN_LEVEL_VAR, shortPacker);
        this.minLevel = value;
    }

    /**
     * Get the min level
     *
     * @return the min level value
     */
    public short getMinLevel() {

        return minLevel;
    }

    private FieldPacker floatPacker;
    private short maxLevel;

    /**
     * Set the max levels
     *
     * @param value the new max level
     */
    synchronized public void setMaxLevel(short value) {

        if (shortPacker != null) {
            shortPacker.reset();
        }
        else {
            shortPacker = new FieldPacker(2);
        }

        shortPacker.addI16(value);
        this.setVar(MAX_LEVEL_VAR, shortPacker);
        this.maxLevel = value;
    }

    /**
     * Get the max level value
     *
     * @return the max level value
     */
    public short getMaxLevel() {

        return maxLevel;
    }

    private FieldPacker stepPacker;
    private short stepSize;

    /**
     * Set the step size
     *
     * @param value the new step size
     */
    synchronized public void setStepSize(short value) {

        if (shortPacker != null) {
            shortPacker.reset();
        }
        else {
            shortPacker = new FieldPacker(2);
        }

        shortPacker.addI16(value);
        this.setVar(STEP_SIZE_VAR, shortPacker);
        this.stepSize = value;
    }

    /**
     * Get step size value
     *
     * @return the step size value
     */
    public short getStepSize() {

        return stepSize;
    }

    /**
     * Set the mode
     *
     * @param value the new effect mode
     */
    synchronized public void setMode(int value) {

        this.setVar(MODE_VAR, value);
        this.mode = value;
    }

    /**
     * Get the mode value
     *
     * @return the mode value
     */
    public int getMode() {

        return mode;
    }

    private Element intElement;

    /**
     * Process the image
     *
     * @param image the image to process
     */
    public void processImage(Allocation image) {

        if(!image.getType().getElement().isCompatible(intElement)) {

            throw new RSRuntimeException("Type mismatch with I32!");
        }

        forEach(EXPORT_SLOT, image, null, null);
    }
}
