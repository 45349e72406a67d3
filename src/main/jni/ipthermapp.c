/*
 * ipthermapp: frame processing for syrelio.sdk.SyreLioAPI.
 *
 * Func1 frame level, Func2 bad-pixel replacement, Func3 render LUT and range,
 * Func6 the temperature model of a TH device's calibration block.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define LEVELS 256
#define MAX_RING 8

/* model of a TH calibration block: level bounds j..k, level smoothing i */
static double model_j = 0, model_k = 0, model_i = 0;

/* mean pixel count of a frame whose pixels follow a header of count shorts */
static long frame_mean(const unsigned char *src, jsize len, int count, int npix)
{
	long long sum = 0;
	int n = 0, p;
	for (p = 0; p < npix && 2 * (count + p) + 1 < len; p++, n++)
		sum += src[2 * (count + p)] | src[2 * (count + p) + 1] << 8;
	return n ? (long)(sum / n) : 0;
}

/* the level sent to the camera: the frame's mean count, kept within the model's bounds and
 * smoothed against the previous level (max) by the model's weight */
JNIEXPORT jshort JNICALL Java_syrelio_sdk_SyreLioAPI_Func1(JNIEnv *env, jobject self,
	jbyteArray src, jint count, jint width, jint height, jshort max)
{
	jsize len = (*env)->GetArrayLength(env, src);
	jbyte *bytes = (*env)->GetByteArrayElements(env, src, NULL);
	double level = frame_mean((const unsigned char *)bytes, len, count, width * height);
	(*env)->ReleaseByteArrayElements(env, src, bytes, JNI_ABORT);
	if (model_k > model_j) {
		if (level < model_j) level = model_j;
		if (level > model_k) level = model_k;
	}
	if (max > 0 && model_i > 0 && model_i < 1)
		level = model_i * max + (1.0 - model_i) * level;
	if (level > 32767) level = 32767;
	return (jshort)level;
}

/* Replaces each selected (removed) pixel by the mean of the good pixels on the nearest ring
 * around it that has any; peak stands in where none is found. At most maxEntries pixels are
 * replaced. Returns the number replaced. */
JNIEXPORT jint JNICALL Java_syrelio_sdk_SyreLioAPI_Func2(JNIEnv *env, jobject self,
	jintArray values, jintArray selected, jint selectedCount, jint width, jint height,
	jint maxEntries, jint peak)
{
	jint *v = (*env)->GetIntArrayElements(env, values, NULL);
	jint *sel = (*env)->GetIntArrayElements(env, selected, NULL);
	int npix = width * height, i, r, x, y, replaced = 0;
	unsigned char *bad = (unsigned char *)calloc(npix, 1);
	for (i = 0; i < selectedCount; i++)
		if (sel[i] >= 0 && sel[i] < npix) bad[sel[i]] = 1;
	for (i = 0; i < selectedCount && replaced < maxEntries; i++) {
		int p = sel[i], px, py, value = peak;
		if (p < 0 || p >= npix) continue;
		px = p % width; py = p / width;
		for (r = 1; r <= MAX_RING; r++) {
			long long sum = 0;
			int n = 0;
			for (y = py - r; y <= py + r; y++)
				for (x = px - r; x <= px + r; x++) {
					if (x < 0 || y < 0 || x >= width || y >= height) continue;
					if (x != px - r && x != px + r && y != py - r && y != py + r) continue;
					if (bad[y * width + x]) continue;
					sum += v[y * width + x];
					n++;
				}
			if (n) { value = (int)(sum / n); break; }
		}
		v[p] = value;
		replaced++;
	}
	free(bad);
	(*env)->ReleaseIntArrayElements(env, selected, sel, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, values, v, 0);
	return replaced;
}

/* the level below which the given share of the histogram lies */
static int histogram_level(const int *hist, int size, long long target)
{
	long long acc = 0;
	int i;
	for (i = 0; i < size; i++) {
		acc += hist[i];
		if (acc > target) return i;
	}
	return size - 1;
}

/* Fills content with the frame's levels (temperature - RAW_OFFSET), lut with the palette index of
 * every level (offset by half the range) and lutR with the colours shown. minMax holds the fixed
 * range asked for on entry; an end that is automatic, or asks for the whole range, comes from the
 * frame, leaving out the ignoringRatio share of extreme pixels, half at each end, and widened by
 * the stretch share of the range. minMax gets the range used. Returns the pixel count. */
JNIEXPORT jint JNICALL Java_syrelio_sdk_SyreLioAPI_Func3(JNIEnv *env, jobject self,
	jshortArray content, jshortArray temperatures, jbyteArray lut, jint width, jint height,
	jint rangeSize, jfloat stretch, jintArray minMax, jintArray lutR, jintArray paletteLevels,
	jfloat ignoringRatio, jboolean tminAuto, jboolean tmaxAuto)
{
	int npix = width * height, half = rangeSize / 2, i, lo, hi, loAuto, hiAuto, margin;
	jshort *t = (*env)->GetShortArrayElements(env, temperatures, NULL);
	jshort *c = (*env)->GetShortArrayElements(env, content, NULL);
	jbyte *l = (*env)->GetByteArrayElements(env, lut, NULL);
	jint *mm = (*env)->GetIntArrayElements(env, minMax, NULL);
	jint *pal = (*env)->GetIntArrayElements(env, paletteLevels, NULL);
	jint *shown = (*env)->GetIntArrayElements(env, lutR, NULL);
	int *hist = (int *)calloc(rangeSize, sizeof(int));
	long long cut;

	memcpy(c, t, npix * sizeof(jshort));
	for (i = 0; i < npix; i++) hist[t[i] + half]++;
	if (ignoringRatio < 0) ignoringRatio = 0;
	if (ignoringRatio > 1) ignoringRatio = 1;
	cut = (long long)(npix * ignoringRatio / 2);
	loAuto = tminAuto || mm[0] <= -half;
	hiAuto = tmaxAuto || mm[1] >= half;
	lo = loAuto ? histogram_level(hist, rangeSize, cut) - half : mm[0];
	hi = hiAuto ? histogram_level(hist, rangeSize, npix - 1 - cut) - half : mm[1];
	margin = (int)((hi - lo) * stretch);
	if (loAuto) lo -= margin;
	if (hiAuto) hi += margin;
	if (hi <= lo) hi = lo + 1;
	for (i = 0; i < rangeSize; i++) {
		int level = i - half, index;
		if (level <= lo) index = 0;
		else if (level >= hi) index = LEVELS - 1;
		else index = (int)((long long)(level - lo) * (LEVELS - 1) / (hi - lo));
		l[i] = (jbyte)index;
	}
	for (i = 0; i < LEVELS; i++) shown[i] = pal[i];
	mm[0] = lo;
	mm[1] = hi;
	free(hist);
	(*env)->ReleaseIntArrayElements(env, lutR, shown, 0);
	(*env)->ReleaseIntArrayElements(env, paletteLevels, pal, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, minMax, mm, 0);
	(*env)->ReleaseByteArrayElements(env, lut, l, 0);
	(*env)->ReleaseShortArrayElements(env, content, c, 0);
	(*env)->ReleaseShortArrayElements(env, temperatures, t, JNI_ABORT);
	return npix;
}

JNIEXPORT void JNICALL Java_syrelio_sdk_SyreLioAPI_Func6(JNIEnv *env, jobject self,
	jdouble paramJ, jdouble paramK, jdouble paramI)
{
	model_j = paramJ;
	model_k = paramK;
	model_i = paramI;
}
