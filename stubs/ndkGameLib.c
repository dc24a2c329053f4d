/*
 * Stand-in for the game's native engine (libndkGameLib.so, and libndkGameLibe.so built with
 * -DENGLISH). The real engine is C code that is not here; this file only implements the natives
 * that the Java side calls and calls back the ndkGameLib wrappers the way the engine does, so that
 * the Java code can run. It holds no game.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#ifdef ENGLISH
#define TITLE_LINE "TITLE"
#else
#define TITLE_LINE "\xe3\x82\xbf\xe3\x82\xa4\xe3\x83\x88\xe3\x83\xab" /* "title" in katakana, UTF-8 */
#endif

static jbyte *shared_mem;
static jlong suspend_time;
static jint start_count;
static jint last_key;

/* Calls a void or int method of lib; an int method's result, else 0. */
static jint call(JNIEnv *env, jobject lib, const char *name, const char *sig, ...)
{
	va_list args;
	jint n = 0;
	va_start(args, sig);
	jmethodID id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, lib), name, sig);
	char ret = sig[strlen(sig) - 1];
	if (ret == 'V') (*env)->CallVoidMethodV(env, lib, id, args);
	else n = (*env)->CallIntMethodV(env, lib, id, args);
	va_end(args);
	return n;
}

static void draw_string(JNIEnv *env, jobject lib, const char *text, int x, int y)
{
	jstring s = (*env)->NewStringUTF(env, text);
	call(env, lib, "_drawString", "(Ljava/lang/String;II)V", s, x, y);
	(*env)->DeleteLocalRef(env, s);
}

static jint record(JNIEnv *env, jobject lib, const char *name)
{
	jbyteArray buf = (*env)->NewByteArray(env, sizeof start_count);
	(*env)->SetByteArrayRegion(env, buf, 0, sizeof start_count, (jbyte *)&start_count);
	jint n = call(env, lib, name, "(I[BI)I", 0, buf, (jint)sizeof start_count);
	if (n == sizeof start_count) (*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *)&start_count);
	(*env)->DeleteLocalRef(env, buf);
	return n;
}

JNIEXPORT void JNICALL Java_syronor_execreate_alphadia2_ndkGameLib_sharedMemInit(JNIEnv *env, jobject lib, jobject buf)
{
	shared_mem = (*env)->GetDirectBufferAddress(env, buf);
}

JNIEXPORT void JNICALL Java_syronor_execreate_alphadia2_ndkGameLib_setSuspendTime(JNIEnv *env, jobject lib, jlong time)
{
	suspend_time = time;
}

JNIEXPORT void JNICALL Java_syronor_execreate_alphadia2_ndkGameLib_libInit(JNIEnv *env, jobject lib)
{
	call(env, lib, "SoundInit", "()V");
	call(env, lib, "bgm_req", "(I)V", 0);
	call(env, lib, "string_width_make", "()V");
	jstring name = (*env)->NewStringUTF(env, "title.png");
	call(env, lib, "file_image_set", "(Ljava/lang/String;I)I", name, 0);
	start_count = 0;
	if (record(env, lib, "getRecord") != sizeof start_count) start_count = 0;
	start_count++;
	last_key = 0;
}

JNIEXPORT void JNICALL Java_syronor_execreate_alphadia2_ndkGameLib_paint(JNIEnv *env, jobject lib, jobject canvas)
{
	char line[32];
	jint key = *(jint *)shared_mem;
	call(env, lib, "backTextureClear", "()V");
	call(env, lib, "IdrawImageNum", "(III)V", 0, 0, 0);
	call(env, lib, "_setColor", "(I)V", 0xffffff);
	draw_string(env, lib, TITLE_LINE, 8, 8);
	snprintf(line, sizeof line, "KEY %d", key);
	draw_string(env, lib, line, 8, 60);
	snprintf(line, sizeof line, "START %d", start_count);
	draw_string(env, lib, line, 8, 100);
	call(env, lib, "sys_key_req", "(IIIIIII)V", 0, 80, 40, 0, 8, 160, 1);
	call(env, lib, "title_game_end_key_pos_set", "(IIIII)V", 200, 160, 80, 40, 0);
	if (key != last_key && key == 82) call(env, lib, "otoiawase_req", "()V");
	if (key != last_key && key == 1) {
		jstring url = (*env)->NewStringUTF(env, "http://www.example.com/");
		call(env, lib, "jump_web_page", "(Ljava/lang/String;)I", url);
		(*env)->DeleteLocalRef(env, url);
	}
	last_key = key;
}

JNIEXPORT void JNICALL Java_syronor_execreate_alphadia2_ndkGameLib_libEnd(JNIEnv *env, jobject lib)
{
	record(env, lib, "setRecord");
	call(env, lib, "SoundAllRelease", "()V");
}
