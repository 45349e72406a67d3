/*
 * Drives a second RenderScript kernel that turns raw frames into processed output, using eleven
 * coefficient tables, a temperature buffer and a raw frame buffer bound as global pointers, plus
 * float, short and int scalars written with setVar. All of these share one export-variable index
 * space: 0 to 12 for the pointers and 13 to 26 for the scalars, matching the kernel's declaration
 * order. Callers set up the bindings and scalars, then call processImage with an I32 index
 * allocation to launch the kernel. Setters are synchronized and push the value to the script
 * before caching it, so getters report the last value that was accepted.
 */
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

    /**
     * These four slots continue the numbering after RADIUS_VAR (22), giving 23 to 26; inserting a
     * global in the kernel shifts every index after it.
     */
    private final static int STABILIZE_STATE_VAR = 23;
    private final static int CALIB_TYPE_VAR = 24;
    private final static int STEP_SIZE_VAR = 25;
    private final static int PIXEL_OFFSET_VAR = 26;

    /**
     * Only seeds the Java copy; the constructor never sends it to the script.
     */
    private final static int DEFAULT_PIXEL_OFFSET = 0;


    private final static String RESOURCE_NAME = "thermappsdk_ipn";
    /**
     * Index of the forEach kernel launched by processImage; it is numbered apart from the variable
     * slots above.
     */
    private final static int EXPORT_SLOT = 0;

    /**
     * Initialise the IpnScript
     *
     * @param renderscript
     */
    public IpnScript(RenderScript renderscript) {
        // Resolves the raw resource by name in the application package; if no such resource
        // exists, getIdentifier yields 0 and the superclass constructor cannot load the script.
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

        // Because setVar is not called here, getPixelOffset reports 0 while the script global
        // keeps its own initial value until setPixelOffset runs.
        pixelOffset = DEFAULT_PIXEL_OFFSET;

        // Cached for the element check in processImage, so each launch avoids creating an Element.
        intElement = Element.I32(renderscript);
    }

    /**
     * Tables A to K use slots 0 to 10 in order; each setter binds its allocation directly and does
     * not check its size or element type.
     */
    final private static int COEF_A_SLOT = 0;
    private Allocation coefA;

    /**
     * Set the coefficient table A of the IpnScript
     *
     * @param value the coefficient table A
     */
    public void setCoefA(Allocation value) {

        this.coefA = value;

        // Both branches pass the value on; binding null detaches the kernel global from any
        // buffer.
        if (value == null) {
            this.bindAllocation(null, COEF_A_SLOT);
        }

        else {
            this.bindAllocation(value, COEF_A_SLOT);
        }
    }

    /**
     * Get the coefficient table A of the IpnScript
     *
     * @return the coefficient table A
     */
    public Allocation getCoefA() {

        return coefA;
    }

    final private static int COEF_B_SLOT = 1;
    private Allocation coefB;

    /**
     * Set the coefficient table B of the IpnScript
     *
     * @param value the coefficient table B
     */
    public void setCoefB(Allocation value) {

        this.coefB = value;

        if (value == null) {
            this.bindAllocation(null, COEF_B_SLOT);
        }

        else {
            this.bindAllocation(value, COEF_B_SLOT);
        }
    }

    /**
     * Get the coefficient table B of the IpnScript
     *
     * @return the coefficient table B
     */
    public Allocation getCoefB() {

        return coefB;
    }

    final private static int COEF_C_SLOT = 2;
    private Allocation coefC;

    /**
     * Set the coefficient table C of the IpnScript
     *
     * @param value the coefficient table C
     */
    public void setCoefC(Allocation value) {

        this.coefC = value;

        if (value == null) {
            this.bindAllocation(null, COEF_C_SLOT);
        }

        else {
            this.bindAllocation(value, COEF_C_SLOT);
        }
    }

    /**
     * Get the coefficient table C of the IpnScript
     *
     * @return the coefficient table C
     */
    public Allocation getCoefC() {

        return coefC;
    }

    final private static int COEF_D_SLOT = 3;
    private Allocation coefD;

    /**
     * Set the coefficient table D of the IpnScript
     *
     * @param value the coefficient table D
     */
    public void setCoefD(Allocation value) {

        this.coefD = value;

        if (value == null) {
            this.bindAllocation(null, COEF_D_SLOT);
        }

        else {
            this.bindAllocation(value, COEF_D_SLOT);
        }
    }

    /**
     * Get the coefficient table D of the IpnScript
     *
     * @return the coefficient table D
     */
    public Allocation getCoefD() {

        return coefD;
    }

    final private static int COEF_E_SLOT = 4;
    private Allocation coefE;

    /**
     * Set the coefficient table E of the IpnScript
     *
     * @param value the coefficient table E
     */
    public void setCoefE(Allocation value) {

        this.coefE = value;

        if (value == null) {
            this.bindAllocation(null, COEF_E_SLOT);
        }

        else {
            this.bindAllocation(value, COEF_E_SLOT);
        }
    }

    /**
     * Get the coefficient table E of the IpnScript
     *
     * @return the coefficient table E
     */
    public Allocation getCoefE() {

        return coefE;
    }

    final private static int COEF_F_SLOT = 5;
    private Allocation coefF;

    /**
     * Set the coefficient table F of the IpnScript
     *
     * @param value the coefficient table F
     */
    public void setCoefF(Allocation value) {

        this.coefF = value;

        if (value == null) {
            this.bindAllocation(null, COEF_F_SLOT);
        }

        else {
            this.bindAllocation(value, COEF_F_SLOT);
        }
    }

    /**
     * Get the coefficient table F of the IpnScript
     *
     * @return the coefficient table F
     */
    public Allocation getCoefF() {

        return coefF;
    }

    final private static int COEF_G_SLOT = 6;
    private Allocation coefG;

    /**
     * Set the coefficient table G of the IpnScript
     *
     * @param value the coefficient table G
     */
    public void setCoefG(Allocation value) {

        this.coefG = value;

        if (value == null) {
            this.bindAllocation(null, COEF_G_SLOT);
        }

        else {
            this.bindAllocation(value, COEF_G_SLOT);
        }
    }

    /**
     * Get the coefficient table G of the IpnScript
     *
     * @return the coefficient table G
     */
    public Allocation getCoefG() {

        return coefG;
    }

    final private static int COEF_H_SLOT = 7;
    private Allocation coefH;

    /**
     * Set the coefficient table H of the IpnScript
     *
     * @param value the coefficient table H
     */
    public void setCoefH(Allocation value) {

        this.coefH = value;

        if (value == null) {
            this.bindAllocation(null, COEF_H_SLOT);
        }

        else {
            this.bindAllocation(value, COEF_H_SLOT);
        }
    }

    /**
     * Get the coefficient table H of the IpnScript
     *
     * @return the coefficient table H
     */
    public Allocation getCoefH() {

        return coefH;
    }

    final private static int COEF_I_SLOT = 8;
    private Allocation coefI;

    /**
     * Set the coefficient table I of the IpnScript
     *
     * @param value the coefficient table I
     */
    public void setCoefI(Allocation value) {

        this.coefI = value;

        if (value == null) {
            this.bindAllocation(null, COEF_I_SLOT);
        }

        else {
            this.bindAllocation(value, COEF_I_SLOT);
        }
    }

    /**
     * Get the coefficient table I of the IpnScript
     *
     * @return the coefficient table I
     */
    public Allocation getCoefI() {

        return coefI;
    }

    final private static int COEF_J_SLOT = 9;
    private Allocation coefJ;

    /**
     * Set the coefficient table J of the IpnScript
     *
     * @param value the coefficient table J
     */
    public void setCoefJ(Allocation value) {

        this.coefJ = value;

        if (value == null) {
            this.bindAllocation(null, COEF_J_SLOT);
        }

        else {
            this.bindAllocation(value, COEF_J_SLOT);
        }
    }

    /**
     * Get the coefficient table J of the IpnScript
     *
     * @return the coefficient table J
     */
    public Allocation getCoefJ() {

        return coefJ;
    }

    final private static int COEF_K_SLOT = 10;
    private Allocation coefK;

    /**
     * Set the coefficient table K of the IpnScript
     *
     * @param value the coefficient table K
     */
    public void setCoefK(Allocation value) {

        this.coefK = value;

        if (value == null) {
            this.bindAllocation(null, COEF_K_SLOT);
        }

        else {
            this.bindAllocation(value, COEF_K_SLOT);
        }
    }

    /**
     * Get the coefficient table K of the IpnScript
     *
     * @return the coefficient table K
     */
    public Allocation getCoefK() {

        return coefK;
    }

    /**
     * Slot 11 follows the last coefficient table; temperatures and the raw frame (12) are bound
     * like the tables and stay bound across launches.
     */
    final private static int TEMPERATURES_SLOT = 11;
    private Allocation temperatures;

    /**
     * Set the temperature buffer of the IpnScript
     *
     * @param value the temperature buffer
     */
    public void setTemperatures(Allocation value) {

        this.temperatures = value;

        if (value == null) {
            this.bindAllocation(null, TEMPERATURES_SLOT);
        }

        else {
            this.bindAllocation(value, TEMPERATURES_SLOT);
        }
    }

    /**
     * Get the temperature buffer of the IpnScript
     *
     * @return the temperature buffer
     */
    public Allocation getTemperatures() {

        return temperatures;
    }

    final private static int RAW_FRAME_SLOT = 12;
    private Allocation rawFrame;

    /**
     * Set the raw frame buffer of the IpnScript
     *
     * @param value the raw frame buffer
     */
    public void setRawFrame(Allocation value) {

        this.rawFrame = value;

        if (value == null) {
            this.bindAllocation(null, RAW_FRAME_SLOT);
        }

        else {
            this.bindAllocation(value, RAW_FRAME_SLOT);
        }
    }

    /**
     * Get the raw frame buffer of the IpnScript
     *
     * @return the raw frame buffer
     */
    public Allocation getRawFrame() {

        return rawFrame;
    }

    /**
     * First scalar slot, directly after the thirteen pointer slots 0 to 12.
     */
    final private static int TECON_VAR = 13;
    private float tecon;
    /**
     * Held as a Java copy only; see the constructor for how it starts out of step with the script.
     */
    private int pixelOffset;

    /**
     * Set the TECon
     *
     * @param value the new TECon value
     */
    synchronized public void setTecon(float value) {

        // setVar runs first, so if the script rejects the write, the cached field keeps its
        // previous value and the getter does not report a value the kernel never received.
        this.setVar(TECON_VAR, value);
        this.tecon = value;
    }

    /**
     * Get the TECon value
     *
     * @return the TECon value
     */
    public float getTecon() {

        // Not synchronized, so a reader on another thread may see a stale value while a setter is
        // running.
        return tecon;
    }

    private final static int LEVEL_VAR = 14;
    private float level;

    /**
     * Set the level
     *
     * @param value the new level value
     */
    synchronized public void setLevel(float value) {

        this.setVar(LEVEL_VAR, value);
        this.level = value;
    }

    /**
     * Get the level value
     *
     * @return the level value
     */
    public float getLevel() {

        return level;
    }

    /**
     * Nothing here derives this from setTecon; a caller setting tecon 2.5 must also pass 6.25
     * here, or the kernel sees two values that do not match.
     */
    private final static int TECON_SQUARED_VAR = 15;
    private float teconSquared;

    /**
     * Set the squared TECon
     *
     * @param value the new squared TECon value
     */
    synchronized public void setTeconSquared(float value) {

        this.setVar(TECON_SQUARED_VAR, value);
        this.teconSquared = value;
    }

    /**
     * Get the squared TECon value
     *
     * @return the squared TECon value
     */
    public float getTeconSquared() {

        return teconSquared;
    }

    /**
     * Like teconSquared, it is set independently of setLevel, so both must be updated together by
     * the caller.
     */
    private final static int LEVEL_SQUARED_VAR = 16;
    private float levelSquared;

    /**
     * Set the squared level
     *
     * @param value the new squared level value
     */
    synchronized public void setLevelSquared(float value) {

        this.setVar(LEVEL_SQUARED_VAR, value);
        this.levelSquared = value;
    }

    /**
     * Get the squared level value
     *
     * @return the squared level value
     */
    public float getLevelSquared() {

        return levelSquared;
    }

    /**
     * Every float setter from here to setRadius follows the same pattern: write slot N, then cache
     * the value.
     */
    private final static int TEMP_DIFF_VAR = 17;
    private float tempDiff;

    /**
     * Set the temperature difference
     *
     * @param value the new temperature difference value
     */
    synchronized public void setTempDiff(float value) {

        this.setVar(TEMP_DIFF_VAR, value);
        this.tempDiff = value;
    }

    /**
     * Get the temperature difference value
     *
     * @return the temperature difference value
     */
    public float getTempDiff() {

        return tempDiff;
    }

    /**
     * Contrast, saturation and tint use slots 18, 19 and 20 in a row; these numbers must keep
     * tracking the kernel's declaration order.
     */
    private final static int CONTRAST_VAR = 18;
    private float contrast;

    /**
     * Set the contrast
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

    /**
     * Slot 22 is the last float; the short and int globals continue at 23.
     */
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

    /**
     * A single 2-byte packer reused by the three short setters; they are all synchronized on this
     * object, so one setter cannot reset it while another is still writing it.
     */
    private FieldPacker shortPacker;
    private short stabilizeState;

    /**
     * Set the stabilisation state
     *
     * @param value the new stabilisation state
     */
    synchronized public void setStabilizeState(short value) {

        // reset rewinds the write position to 0; without it the second addI16 would run past the
        // packer's 2-byte capacity.
        if (shortPacker != null) {
            shortPacker.reset();
        }
        else {
            shortPacker = new FieldPacker(2);
        }

        // Writes the 16-bit value into the only two bytes of the buffer.
        shortPacker.addI16(value);
        // The packed form is used because setVar has no short overload; the kernel global must be
        // 16 bits wide to match the two bytes sent.
        this.setVar(STABILIZE_STATE_VAR, shortPacker);
        this.stabilizeState = value;
    }

    /**
     * Get the stabilisation state
     *
     * @return the stabilisation state
     */
    public short getStabilizeState() {

        return stabilizeState;
    }

    /**
     * Set through the shared packer at slot 24, in the same way as the stabilisation state.
     */
    private short calibType;

    /**
     * Set the calibration type
     *
     * @param value the new calibration type
     */
    synchronized public void setCalibType(short value) {

        if (shortPacker != null) {
            shortPacker.reset();
        }
        else {
            shortPacker = new FieldPacker(2);
        }

        shortPacker.addI16(value);
        this.setVar(CALIB_TYPE_VAR, shortPacker);
        this.calibType = value;
    }

    /**
     * Get the calibration type
     *
     * @return the calibration type
     */
    public short getCalibType() {

        return calibType;
    }

    /**
     * Slot 25, again packed as two bytes through the shared packer.
     */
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
     * Set the pixel offset
     *
     * @param value the new pixel offset
     */
    synchronized public void setPixelOffset(int value) {

        // The int overload of setVar writes 32 bits, so no packer is needed here, unlike the short
        // setters.
        this.setVar(PIXEL_OFFSET_VAR, value);
        this.pixelOffset = value;
    }

    /**
     * Get the pixel offset
     *
     * @return the pixel offset
     */
    public int getPixelOffset() {

        return pixelOffset;
    }

    /**
     * Declared here but assigned in the constructor; it is non-null once construction finishes.
     */
    private Element intElement;

    /**
     * Process the indices
     *
     * @param indices the pixel indices to process
     */
    public void processImage(Allocation indices) {

        // Only I32-compatible allocations get through; anything else is rejected before the native
        // launch is attempted.
        if(!indices.getType().getElement().isCompatible(intElement)) {

            throw new RSRuntimeException("Type mismatch with I32!");
        }

        // Launches kernel 0 over every cell of indices with no output allocation, so it works with
        // whatever buffers and scalars are set at that moment.
        forEach(EXPORT_SLOT, indices, null, null);
    }
}
