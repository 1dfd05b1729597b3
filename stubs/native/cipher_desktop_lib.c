/* Stand-in for the app's native publisher library (cipher_desktop_lib): appends fixes to the file named by -Dcipher.publisher.file. */
#include <jni.h>
#include <stdio.h>

static FILE *open_out(JNIEnv *env) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "cipher.publisher.file"));
    if (path == NULL) return NULL;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "a");
    (*env)->ReleaseStringUTFChars(env, path, p);
    return f;
}

static const char *utf(JNIEnv *env, jstring s) {
    return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

JNIEXPORT jboolean JNICALL Java_com_altetro_cipher_LocationPublisher_nativeOnFix(JNIEnv *env, jobject self,
        jstring channelId, jstring viewerId, jdouble lat, jdouble lon, jdouble acc, jlong atMs) {
    FILE *f = open_out(env);
    if (f == NULL) return JNI_FALSE;
    const char *c = utf(env, channelId), *v = utf(env, viewerId);
    int ok = fprintf(f, "fix %s %s %.7f %.7f %.2f %lld\n", c ? c : "null", v ? v : "null", lat, lon, acc, (long long) atMs) > 0;
    if (c) (*env)->ReleaseStringUTFChars(env, channelId, c);
    if (v) (*env)->ReleaseStringUTFChars(env, viewerId, v);
    return fclose(f) == 0 && ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_altetro_cipher_LocationPublisher_nativeOnStopped(JNIEnv *env, jobject self) {
    FILE *f = open_out(env);
    if (f == NULL) return;
    fputs("stopped\n", f);
    fclose(f);
}
