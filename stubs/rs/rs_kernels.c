/*
 * Stand-in for the RenderScript runtime (a renderer): the project's two kernels compiled for the
 * host, their exported globals in export order, and the JNI entry points of stubs.RsKernels.
 */
#include <jni.h>
#include <string.h>
#include "rs_host.h"

#define root ipn_root
#include "../../src/main/rs/thermappsdk_ipn.rs"
#undef root
#define root ipd_root
#include "../../src/main/rs/thermappsdk_ipd.rs"
#undef root

typedef struct { void *at; size_t size; } global;
#define G(v) { &v, sizeof(v) }
static global ipn_globals[] = { G(coefA), G(coefB), G(coefC), G(coefD), G(coefE), G(coefF), G(coefG),
	G(coefH), G(coefI), G(coefJ), G(coefK), G(temperatures), G(rawFrame), G(tecon), G(level),
	G(teconSquared), G(levelSquared), G(tempDiff), G(contrast), G(saturation), G(tint), G(strength),
	G(radius), G(stabilizeState), G(calibType), G(stepSize), G(pixelOffset) };
static global ipd_globals[] = { G(input), G(output), G(palette), G(lut), G(table) };

static global *find(jint kernel, jint slot)
{
	if (kernel == 0 && slot >= 0 && slot < (int)(sizeof(ipn_globals) / sizeof(global))) return &ipn_globals[slot];
	if (kernel == 1 && slot >= 0 && slot < (int)(sizeof(ipd_globals) / sizeof(global))) return &ipd_globals[slot];
	return NULL;
}

JNIEXPORT void JNICALL Java_stubs_RsKernels_bind(JNIEnv *env, jclass cls, jint kernel, jint slot,
	jobject data, jint dimX)
{
	global *g = find(kernel, slot);
	rs_allocation a = { data ? (uchar *)(*env)->GetDirectBufferAddress(env, data) : NULL, (uint32_t)dimX };
	if (g) memcpy(g->at, &a, sizeof(a));
}

JNIEXPORT void JNICALL Java_stubs_RsKernels_setVar(JNIEnv *env, jclass cls, jint kernel, jint slot,
	jbyteArray value)
{
	global *g = find(kernel, slot);
	jsize n = (*env)->GetArrayLength(env, value);
	if (g) (*env)->GetByteArrayRegion(env, value, 0, n < (jsize)g->size ? n : (jsize)g->size, (jbyte *)g->at);
}

JNIEXPORT void JNICALL Java_stubs_RsKernels_invoke(JNIEnv *env, jclass cls, jint kernel, jint slot,
	jbyteArray args)
{
	int32_t value = 0;
	if (args) (*env)->GetByteArrayRegion(env, args, 0, sizeof(value), (jbyte *)&value);
	if (kernel == 1 && slot == 0) setOffset(value);
}

JNIEXPORT void JNICALL Java_stubs_RsKernels_forEach(JNIEnv *env, jclass cls, jint kernel, jobject in,
	jint count)
{
	const int32_t *v = (const int32_t *)(*env)->GetDirectBufferAddress(env, in);
	uint32_t x;
	for (x = 0; x < (uint32_t)count; x++) {
		if (kernel == 0) ipn_root(v + x, x);
		else ipd_root(v + x, x);
	}
}
