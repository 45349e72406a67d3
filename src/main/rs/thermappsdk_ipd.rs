/*
 * Display kernel: each pixel's level (input) goes through the render LUT (offset by half its
 * range) to a palette index, and the palette gives its colour in the bitmap.
 */
#pragma version(1)
#pragma rs java_package_name(syrelio.sdk)

rs_allocation input;
rs_allocation output;
rs_allocation palette;
rs_allocation lut;
rs_allocation table;

static int32_t offset;

void setOffset(int32_t value) {
    offset = value;
}

void root(const int32_t *v_in, uint32_t x) {
    int32_t i = *v_in;
    uint32_t w = rsAllocationGetDimX(output);
    uchar index = rsGetElementAt_uchar(lut, rsGetElementAt_short(input, i) + offset);
    rsSetElementAt_uchar4(output, rsGetElementAt_uchar4(palette, index, 0), i % w, i / w);
}
