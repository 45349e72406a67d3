/*
 * Main kernel: raw counts to temperatures in centi-degrees.
 *
 * For pixel i with raw count r (rawFrame holds the raw frame, pixels start pixelOffset shorts in):
 *   x = coefD[i]*r + coefE[i]*tecon + coefF[i]                 (non-uniformity correction)
 *   T = coefA[i] + coefB[i]*x + coefC[i]*x*x                    (radiometric polynomial)
 *     + coefG[i]*teconSquared + coefH[i]*levelSquared + coefI[i]*level (sensor terms)
 * tecon is TECon, level the camera's level, teconSquared and levelSquared their squares. A TH
 * device in its radiometric mode (calibType 1 and stepSize 1) adds
 *   coefJ[i]*tempDiff + coefK[i]
 * with tempDiff the difference between the mean and current temperature while still
 * stabilising (stabilizeState 1), 0 afterwards. temperatures[i] = 100*T.
 */
#pragma version(1)
#pragma rs java_package_name(syrelio.sdk)

rs_allocation coefA;
rs_allocation coefB;
rs_allocation coefC;
rs_allocation coefD;
rs_allocation coefE;
rs_allocation coefF;
rs_allocation coefG;
rs_allocation coefH;
rs_allocation coefI;
rs_allocation coefJ;
rs_allocation coefK;
rs_allocation temperatures;
rs_allocation rawFrame;
float tecon;
float level;
float teconSquared;
float levelSquared;
float tempDiff;
float contrast;
float saturation;
float tint;
float strength;
float radius;
short stabilizeState;
short calibType;
short stepSize;
int pixelOffset;

void root(const int32_t *v_in, uint32_t x) {
    int32_t i = *v_in;
    uint32_t at = 2 * (pixelOffset + i);
    float r = (float)(rsGetElementAt_uchar(rawFrame, at) | rsGetElementAt_uchar(rawFrame, at + 1) << 8);
    float c = rsGetElementAt_float(coefD, i) * r + rsGetElementAt_float(coefE, i) * tecon
            + rsGetElementAt_float(coefF, i);
    float t = rsGetElementAt_float(coefA, i) + rsGetElementAt_float(coefB, i) * c
            + rsGetElementAt_float(coefC, i) * c * c
            + rsGetElementAt_float(coefG, i) * teconSquared + rsGetElementAt_float(coefH, i) * levelSquared
            + rsGetElementAt_float(coefI, i) * level;
    if (calibType == 1 && stepSize == 1)
        t += rsGetElementAt_float(coefJ, i) * (stabilizeState ? tempDiff : 0.f) + rsGetElementAt_float(coefK, i);
    rsSetElementAt_int(temperatures, (int32_t)(t * 100.f + (t < 0 ? -0.5f : 0.5f)), i);
}
