/*
 * Main kernel: raw counts to temperatures in centi-degrees.
 *
 * For pixel i with raw count r (outBuffer holds the raw frame, pixels start mode shorts in):
 *   x = maskMap[i]*r + tableData[i]*gain + scratchBuffer[i]          (non-uniformity correction)
 *   T = inputImage[i] + outputImage[i]*x + weightMap[i]*x*x          (radiometric polynomial)
 *     + lutBuffer[i]*sigma + histBuffer[i]*bias + tmpBuffer[i]*offset (sensor terms)
 * gain is TECon, offset the camera's level, sigma and bias their squares. A TH device in its
 * radiometric mode (maxLevel, the calibration type, 1 and stepSize 1) adds
 *   dstBuffer[i]*exposure + srcBuffer[i]
 * with exposure the difference between the mean and current temperature while still
 * stabilising (minLevel 1), 0 afterwards. auxBuffer[i] = 100*T.
 */
#pragma version(1)
#pragma rs java_package_name(syrelio.sdk)

rs_allocation inputImage;
rs_allocation outputImage;
rs_allocation weightMap;
rs_allocation maskMap;
rs_allocation tableData;
rs_allocation scratchBuffer;
rs_allocation lutBuffer;
rs_allocation histBuffer;
rs_allocation tmpBuffer;
rs_allocation dstBuffer;
rs_allocation srcBuffer;
rs_allocation auxBuffer;
rs_allocation outBuffer;
float gain;
float offset;
float sigma;
float bias;
float exposure;
float contrast;
float saturation;
float tint;
float strength;
float radius;
short minLevel;
short maxLevel;
short stepSize;
int mode;

void root(const int32_t *v_in, uint32_t x) {
    int32_t i = *v_in;
    uint32_t at = 2 * (mode + i);
    float r = (float)(rsGetElementAt_uchar(outBuffer, at) | rsGetElementAt_uchar(outBuffer, at + 1) << 8);
    float c = rsGetElementAt_float(maskMap, i) * r + rsGetElementAt_float(tableData, i) * gain
            + rsGetElementAt_float(scratchBuffer, i);
    float t = rsGetElementAt_float(inputImage, i) + rsGetElementAt_float(outputImage, i) * c
            + rsGetElementAt_float(weightMap, i) * c * c
            + rsGetElementAt_float(lutBuffer, i) * sigma + rsGetElementAt_float(histBuffer, i) * bias
            + rsGetElementAt_float(tmpBuffer, i) * offset;
    if (maxLevel == 1 && stepSize == 1)
        t += rsGetElementAt_float(dstBuffer, i) * (minLevel ? exposure : 0.f) + rsGetElementAt_float(srcBuffer, i);
    rsSetElementAt_int(auxBuffer, (int32_t)(t * 100.f + (t < 0 ? -0.5f : 0.5f)), i);
}
