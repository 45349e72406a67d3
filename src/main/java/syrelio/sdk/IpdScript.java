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

    private final static String RESOURCE_NAME = "thermappsdk_ipd";
    private final static int EXPORT_SLOT = 0;
    private final static int ROOT_SLOT = 0;

    private Element intElement;

    /**
     * Initialise the IpdScript
     *
     * @param renderscript
     */
    public IpdScript(RenderScript renderscript) {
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

        intElement = Element.I32(renderscript);
    }

    final private static int INPUT_SLOT = 0;
    private Allocation input;

    /**
     * Set the input of the filter
     *
     * @param value the input
     */
    public void setInput(Allocation value) {

        this.input = value;

        if (value == null) {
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

    final private static int WEIGHTS_SLOT = 2;
    private Allocation weights;

    /**
     * Set the weights of the filter
     *
     * @param value the weights
     */
    public void setWeights(Allocation value) {

        this.weights = value;

        if (value == null) {
            this.bindAllocation(null, WEIGHTS_SLOT);
        }

        else {
            this.bindAllocation(value, WEIGHTS_SLOT);
        }
    }

    /**
     * Get the weights of the filter
     *
     * @return the weights
     */
    public Allocation getWeights() {

        return weights;
    }

    final private static int MASK_SLOT = 3;
    private Allocation mask;

    /**
     * Set the mask of the filter
     *
     * @param value the mask
     */
    public void setMask(Allocation value) {

        this.mask = value;

        if (value == null) {
            this.bindAllocation(null, MASK_SLOT);
        }

        else {
            this.bindAllocation(value, MASK_SLOT);
        }
    }

    /**
     * Get the mask of the filter
     *
     * @return the mask
     */
    public Allocation getMask() {

        return mask;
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
     * Filter the image
     *
     * @param filter the image to filter
     */
    public void processInts(Allocation filter) {

        if (!filter.getType().getElement().isCompatible(intElement)) {

            throw new RSRuntimeException("Type mismatch with I32!");
        }

        forEach(EXPORT_SLOT, filter, null, null);
    }

    /**
     * Set the window size
     *
     * @param value the new window value
     */
    public void setRadius(int value) {

        FieldPacker params = new FieldPacker(4);
        params.addI32(value);
        invoke(ROOT_SLOT, params);
    }
}
