/*
 * Exposes one RenderScript kernel, loaded from a raw resource, as a Java object. Callers bind up
 * to five allocations (input, output, palette, LUT, table) to the kernel's global slots, can set
 * an integer offset through an invokable, and then call processInts to run the kernel over a
 * 32-bit index allocation. The bindings stay on the script between runs, so they only need to be
 * set again when a buffer changes. The Java fields only mirror the last value passed to each
 * setter.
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
 * Wrapper for the thermappsdk_ipd RenderScript kernel.
 *
 */
public class IpdScript
    extends ScriptC {

    /**
     * Looked up at runtime as a "raw" resource in the application package; if no resource has this
     * name, getIdentifier yields 0 and loading the script fails in the superclass constructor.
     */
    private final static String RESOURCE_NAME = "thermappsdk_ipd";
    private final static int EXPORT_SLOT = 0;
    /**
     * Invokable functions are numbered apart from forEach kernels, so sharing the value 0 with
     * EXPORT_SLOT does not make them collide.
     */
    private final static int SET_OFFSET_SLOT = 0;

    /**
     * Built once per RenderScript context so processInts can compare element types without
     * allocating on every call.
     */
    private Element intElement;

    /**
     * Initialise the IpdScript
     *
     * @param renderscript
     */
    public IpdScript(RenderScript renderscript) {
        // Resolves the resources and the resource id from the RenderScript context's application,
        // so callers only need the context.
        this(renderscript,
             renderscript.getApplicationContext().getResources(),
             renderscript.getApplicationContext().getResources().getIdentifier(RESOURCE_NAME,
                                                                               "raw",
                                                                               renderscript.getApplicationContext().getPackageName()));
    }

    /**
     * Initialise the IpdScript
     *
     * @param renderscript
     * @param resources
     * @param filter
     */
    public IpdScript(RenderScript renderscript,
                     Resources resources,
                     int filter) {

        super(renderscript, resources, filter);

        // Must come after super(), because it needs the RenderScript context that the superclass
        // constructor sets up.
        intElement = Element.I32(renderscript);
    }

    /**
     * Slot numbers 0 to 4 index the kernel's exported globals and must match the order in which
     * the kernel declares them.
     */
    final private static int INPUT_SLOT = 0;
    private Allocation input;

    /**
     * Set the input of the filter
     *
     * @param value the input
     */
    public void setInput(Allocation value) {

        // The field keeps only a Java reference; the getter returns it rather than reading
        // anything back from the script.
        this.input = value;

        if (value == null) {
            // Binding null detaches the slot, so the kernel then has no buffer behind that global.
            this.bindAllocation(null, INPUT_SLOT);
        }

        else {
            this.bindAllocation(value, INPUT_SLOT);
        }
    }

    /**
     * Get the input of the filter
     *
     * @return the input
     */
    public Allocation getInput() {

        return input;
    }

    final private static int OUTPUT_SLOT = 1;
    private Allocation output;

    /**
     * Set the output of the filter
     *
     * @param value the output
     */
    public void setOutput(Allocation value) {

        this.output = value;

        if (value == null) {
            this.bindAllocation(null, OUTPUT_SLOT);
        }

        else {
            this.bindAllocation(value, OUTPUT_SLOT);
        }
    }

    /**
     * Get the output of the filter
     *
     * @return the output
     */
    public Allocation getOutput() {

        return output;
    }

    final private static int PALETTE_SLOT = 2;
    private Allocation palette;

    /**
     * Set the palette of the filter
     *
     * @param value the palette
     */
    public void setPalette(Allocation value) {

        this.palette = value;

        if (value == null) {
            this.bindAllocation(null, PALETTE_SLOT);
        }

        else {
            this.bindAllocation(value, PALETTE_SLOT);
        }
    }

    /**
     * Get the palette of the filter
     *
     * @return the palette
     */
    public Allocation getPalette() {

        return palette;
    }

    final private static int LUT_SLOT = 3;
    private Allocation lut;

    /**
     * Set the render LUT of the filter
     *
     * @param value the render LUT
     */
    public void setLut(Allocation value) {

        this.lut = value;

        if (value == null) {
            this.bindAllocation(null, LUT_SLOT);
        }

        else {
            this.bindAllocation(value, LUT_SLOT);
        }
    }

    /**
     * Get the render LUT of the filter
     *
     * @return the render LUT
     */
    public Allocation getLut() {

        return lut;
    }

    final private static int TABLE_SLOT = 4;
    private Allocation table;

    /**
     * Set the table of the filter
     *
     * @param value the table
     */
    public void setTable(Allocation value) {

        this.table = value;

        if (value == null) {
            this.bindAllocation(null, TABLE_SLOT);
        }

        else {
            this.bindAllocation(value, TABLE_SLOT);
        }
    }

    /**
     * Get the table of the filter
     *
     * @return the table
     */
    public Allocation getTable() {

        return table;
    }

    /**
     * Filter the indices
     *
     * @param indices the pixel indices to filter
     */
    public void processInts(Allocation indices) {

        // Rejects any allocation whose element cannot be used as I32, for example an U8 image,
        // before the launch instead of failing inside the native code.
        if (!indices.getType().getElement().isCompatible(intElement)) {

            throw new RSRuntimeException("Type mismatch with I32!");
        }

        // Runs the kernel once per cell of indices, with a null output allocation and no launch
        // options, so every index is visited.
        forEach(EXPORT_SLOT, indices, null, null);
    }

    /**
     * Set the offset of the render LUT
     *
     * @param value the new offset
     */
    public void setOffset(int value) {

        // One 32-bit int needs exactly 4 bytes; a fresh packer is built on each call, so calls
        // never share buffer state.
        FieldPacker params = new FieldPacker(4);
        params.addI32(value);
        invoke(SET_OFFSET_SLOT, params);
    }
}
