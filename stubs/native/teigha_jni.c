/* Stand-in for the native DWG renderer library libteigha_jni: implements the TeighaDWGJni natives
 * the app calls. Nothing is drawn; it keeps the state a renderer would (open drawing, its fonts,
 * layers and layouts, the view) and appends a trace of the calls to the file named by the
 * environment variable TEIGHA_STUB_LOG when set. */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define MAXN 64
#define NAMELEN 256

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static const char *layouts[] = { "Model", "Layout1" };
static int opened, layout, renderer, width, height, nlayers;
static char layerName[MAXN][NAMELEN];
static int layerOff[MAXN];
static float scale = 1, offX, offY;

static void trace(const char *fmt, ...)
{
	const char *name = getenv("TEIGHA_STUB_LOG");
	FILE *f;
	va_list ap;
	if (!name || !(f = fopen(name, "a")))
		return;
	va_start(ap, fmt);
	vfprintf(f, fmt, ap);
	va_end(ap);
	fputc('\n', f);
	fclose(f);
}

static void resetView(void)
{
	scale = 1;
	offX = offY = 0;
}

/* Clears a java.util.List and returns its add method. */
static jmethodID clearList(JNIEnv *env, jobject list)
{
	jclass cls = (*env)->FindClass(env, "java/util/List");
	(*env)->CallVoidMethod(env, list, (*env)->GetMethodID(env, cls, "clear", "()V"));
	return (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z");
}

/* The font the drawing names, or its substitute from the src,dst,... pairs. */
static void substitute(JNIEnv *env, jobject pairs, char *font)
{
	jclass cls = (*env)->FindClass(env, "java/util/List");
	jmethodID size = (*env)->GetMethodID(env, cls, "size", "()I");
	jmethodID get = (*env)->GetMethodID(env, cls, "get", "(I)Ljava/lang/Object;");
	int i, n = (*env)->CallIntMethod(env, pairs, size);
	for (i = 0; i + 1 < n; i += 2) {
		jstring src = (*env)->CallObjectMethod(env, pairs, get, i);
		const char *s = (*env)->GetStringUTFChars(env, src, NULL);
		int match = !strcasecmp(s, font);
		(*env)->ReleaseStringUTFChars(env, src, s);
		if (match) {
			jstring dst = (*env)->CallObjectMethod(env, pairs, get, i + 1);
			const char *d = (*env)->GetStringUTFChars(env, dst, NULL);
			snprintf(font, NAMELEN, "%s", d);
			(*env)->ReleaseStringUTFChars(env, dst, d);
			return;
		}
	}
}

JNIEXPORT jboolean JNICALL Java_com_eltalia_android_TeighaDWGJni_init(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	opened = layout = renderer = nlayers = 0;
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_eltalia_android_TeighaDWGJni_close(JNIEnv *env, jclass cls)
{
	return Java_com_eltalia_android_TeighaDWGJni_init(env, cls);
}

JNIEXPORT jboolean JNICALL Java_com_eltalia_android_TeighaDWGJni_open(JNIEnv *env, jclass cls, jstring jpath, jobject pairs)
{
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	char fonts[MAXN][NAMELEN], run[NAMELEN], *ext;
	int nfonts = 0, reported = 0, layers, len = 0, i, j, ok = 0;
	long size = 0;
	char *buf = NULL;
	FILE *f = fopen(path, "rb");
	if (f) {
		fseek(f, 0, SEEK_END);
		buf = malloc((size = ftell(f)) + 1);
		rewind(f);
		size = fread(buf, 1, size, f);
		fclose(f);
	}
	Java_com_eltalia_android_TeighaDWGJni_init(env, cls);
	pthread_mutex_lock(&lock);
	if (size >= 4 && !memcmp(buf, "AC10", 4)) {
		ok = opened = 1;
		strcpy(layerName[0], "0");
		layerOff[0] = 0;
		nlayers = 1;
		/* Runs of printable ASCII: font file names and "LAYER:" names. */
		for (i = 0; i <= size; i++) {
			if (i < size && buf[i] >= 0x20 && buf[i] < 0x7f) {
				if (len < NAMELEN - 1)
					run[len++] = buf[i];
				continue;
			}
			run[len] = 0;
			len = 0;
			char *layer = strstr(run, "LAYER:");
			if (layer && layer[6] && nlayers < MAXN) {
				for (j = 0; j < nlayers && strcmp(layerName[j], layer + 6); j++)
					;
				if (j == nlayers) {
					strcpy(layerName[nlayers], layer + 6);
					layerOff[nlayers++] = 0;
				}
			}
			ext = strrchr(run, '.');
			if (ext && ext > run && nfonts < MAXN && (!strcasecmp(ext, ".shx") || !strcasecmp(ext, ".ttf") || !strcasecmp(ext, ".ttc")))
				strcpy(fonts[nfonts++], run);
		}
	}
	layers = nlayers;
	pthread_mutex_unlock(&lock);
	free(buf);
	if (!ok) {
		trace("open %s fail", path);
		(*env)->ReleaseStringUTFChars(env, jpath, path);
		return JNI_FALSE;
	}
	/* Progress: one step for reading, one per font, one for the end. */
	jmethodID maxProgress = (*env)->GetStaticMethodID(env, cls, "onLoadMaxProgress", "(I)V");
	jmethodID nowProgress = (*env)->GetStaticMethodID(env, cls, "onLoadNowProgress", "()V");
	jmethodID pushFont = (*env)->GetStaticMethodID(env, cls, "onPushFontFile", "(Ljava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, cls, maxProgress, nfonts + 2);
	(*env)->CallStaticVoidMethod(env, cls, nowProgress);
	for (i = 0; i < nfonts && !(*env)->ExceptionCheck(env); i++) {
		substitute(env, pairs, fonts[i]);
		for (j = 0; j < i && strcasecmp(fonts[j], fonts[i]); j++)
			;
		if (j == i) {
			(*env)->CallStaticVoidMethod(env, cls, pushFont, (*env)->NewStringUTF(env, fonts[i]));
			reported++;
		}
		(*env)->CallStaticVoidMethod(env, cls, nowProgress);
	}
	(*env)->CallStaticVoidMethod(env, cls, nowProgress);
	trace("open %s fonts=%d layers=%d ok", path, reported, layers);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_eltalia_android_TeighaDWGJni_getLayouts(JNIEnv *env, jclass cls, jobject list)
{
	jmethodID add = clearList(env, list);
	(*env)->CallBooleanMethod(env, list, add, (*env)->NewStringUTF(env, layouts[0]));
	(*env)->CallBooleanMethod(env, list, add, (*env)->NewStringUTF(env, layouts[1]));
	return 2;
}

JNIEXPORT void JNICALL Java_com_eltalia_android_TeighaDWGJni_setLayout(JNIEnv *env, jclass cls, jstring jname)
{
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	int i;
	pthread_mutex_lock(&lock);
	for (i = 0; i < 2 && strcmp(layouts[i], name); i++)
		;
	if (opened && i < 2)
		layout = i;
	trace("setLayout %s current=%s %s", name, layouts[layout], opened && i < 2 ? "ok" : "fail");
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, jname, name);
}

JNIEXPORT void JNICALL Java_com_eltalia_android_TeighaDWGJni_getLayer(JNIEnv *env, jclass cls, jobject list)
{
	jmethodID add = clearList(env, list);
	jclass icls = (*env)->FindClass(env, "com/melsalio/data/OdaLayerItem");
	jmethodID ctor = (*env)->GetMethodID(env, icls, "<init>", "(Ljava/lang/String;JZ)V");
	int i;
	pthread_mutex_lock(&lock);
	for (i = 0; i < nlayers; i++) {
		jstring name = (*env)->NewStringUTF(env, layerName[i]);
		(*env)->CallBooleanMethod(env, list, add, (*env)->NewObject(env, icls, ctor, name, (jlong)(i + 1), (jboolean)layerOff[i]));
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_eltalia_android_TeighaDWGJni_setLayerCheck(JNIEnv *env, jclass cls, jlong id, jint check)
{
	int ok;
	pthread_mutex_lock(&lock);
	if ((ok = id >= 1 && id <= nlayers))
		layerOff[id - 1] = check == 1;
	trace("setLayerCheck %lld %d %s", (long long)id, check, ok ? (layerOff[id - 1] ? "off" : "on") : "fail");
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_eltalia_android_TeighaDWGJni_createRenderer(JNIEnv *env, jclass cls, jint w, jint h)
{
	int ok;
	pthread_mutex_lock(&lock);
	if ((ok = renderer = opened)) {
		width = w;
		height = h;
		resetView();
	}
	trace("createRenderer %d %d layout=%s %s", w, h, layouts[layout], ok ? "ok" : "fail");
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_eltalia_android_TeighaDWGJni_renderFrame(JNIEnv *env, jclass cls)
{
	int ok;
	pthread_mutex_lock(&lock);
	ok = renderer;
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT void JNICALL Java_com_eltalia_android_TeighaDWGJni_sizeChanged(JNIEnv *env, jclass cls, jint w, jint h)
{
	pthread_mutex_lock(&lock);
	width = w;
	height = h;
	pthread_mutex_unlock(&lock);
}

/* zoomExtents, zoom and dolly: change the view when a renderer exists. */
static jboolean view(int extents, float factor, float dx, float dy, const char *call)
{
	int ok;
	pthread_mutex_lock(&lock);
	if ((ok = renderer)) {
		if (extents)
			resetView();
		scale *= factor;
		offX += dx;
		offY += dy;
	}
	trace("%s scale=%f offset=%f,%f %s", call, scale, offX, offY, ok ? "ok" : "fail");
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_eltalia_android_TeighaDWGJni_zoomExtents(JNIEnv *env, jclass cls)
{
	return view(1, 1, 0, 0, "zoomExtents");
}

JNIEXPORT jboolean JNICALL Java_com_eltalia_android_TeighaDWGJni_zoom(JNIEnv *env, jclass cls, jfloat f)
{
	char call[64];
	snprintf(call, sizeof call, "zoom %f", f);
	return view(0, f, 0, 0, call);
}

JNIEXPORT jboolean JNICALL Java_com_eltalia_android_TeighaDWGJni_dolly(JNIEnv *env, jclass cls, jfloat dx, jfloat dy)
{
	char call[96];
	snprintf(call, sizeof call, "dolly %f %f", dx, dy);
	return view(0, 1, dx, dy, call);
}
