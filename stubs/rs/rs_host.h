/*
 * Stand-in for the RenderScript runtime (a renderer): the RS types and element accessors that
 * the project's kernels use, so that gcc compiles them for the host and RsKernels runs them.
 */
#include <stdint.h>

typedef uint8_t uchar;
typedef struct { uchar x, y, z, w; } uchar4;
typedef struct { uchar *ptr; uint32_t dimX; } rs_allocation;

#define RS_AT(a, x, y, ...) ((x) + (y) * (a).dimX)
#define rsAllocationGetDimX(a) ((a).dimX)
#define rsGetElementAt_uchar(a, ...) (((uchar *)(a).ptr)[RS_AT(a, __VA_ARGS__, 0)])
#define rsGetElementAt_short(a, ...) (((int16_t *)(a).ptr)[RS_AT(a, __VA_ARGS__, 0)])
#define rsGetElementAt_float(a, ...) (((float *)(a).ptr)[RS_AT(a, __VA_ARGS__, 0)])
#define rsGetElementAt_uchar4(a, ...) (((uchar4 *)(a).ptr)[RS_AT(a, __VA_ARGS__, 0)])
#define rsSetElementAt_int(a, v, ...) (((int32_t *)(a).ptr)[RS_AT(a, __VA_ARGS__, 0)] = (v))
#define rsSetElementAt_uchar4(a, v, ...) (((uchar4 *)(a).ptr)[RS_AT(a, __VA_ARGS__, 0)] = (v))
