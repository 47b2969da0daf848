/*
 * Stand-in for the app's native library libhdhublib, which is not here. It holds no keys, ids,
 * domains or ciphers: every key, id and domain is empty (the servers' address comes from the
 * welderex.server.url setting instead), a streamed block is handed back as it came, and the
 * signature check gives the answer the Kotlin side already gives when the library is missing.
 * tools/android-res.sh compiles it with the machine's gcc into target/native.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jstring empty(JNIEnv *env) { return (*env)->NewStringUTF(env, ""); }

#define EMPTY0(cls, name) \
    JNIEXPORT jstring JNICALL Java_##cls##_##name(JNIEnv *env, jobject self) { return empty(env); }
#define EMPTY1(cls, name, type) \
    JNIEXPORT jstring JNICALL Java_##cls##_##name(JNIEnv *env, jobject self, type a) { return empty(env); }

#define NATIVE com_welderex_framework_repo_config_AppNativeApi
#define NC com_welderex_request_repo_AppNcNativeApi
#define REQ com_welderex_request_repo_AppRequestNativeApi

#define EMPTY0_(cls, name) EMPTY0(cls, name)
#define EMPTY1_(cls, name, type) EMPTY1(cls, name, type)
#define FN(cls, name) Java_##cls##_##name
#define FN_(cls, name) FN(cls, name)

EMPTY0_(NATIVE, getzykey1online)
EMPTY0_(NATIVE, getzykey1offline)
EMPTY0_(NATIVE, getzykey2online)
EMPTY0_(NATIVE, getzykey2offline)
EMPTY0_(NATIVE, getzykey3online)
EMPTY0_(NATIVE, getzykey3offline)
EMPTY1_(NATIVE, getaliauthtoken, jint)
EMPTY0_(NATIVE, getsharetoken)
EMPTY0_(NATIVE, getdatatoken)
EMPTY0_(NATIVE, getlogtoken)
EMPTY1_(NATIVE, getxfyunappid, jint)
EMPTY1_(NATIVE, gethonorappid, jint)
EMPTY1_(NATIVE, gethonorcpid, jint)

JNIEXPORT jstring JNICALL FN_(NATIVE, getaliappkey)(JNIEnv *env, jobject self, jint debug, jint version) {
    return empty(env);
}

/* Without the real library the app counts the signature as valid; so does this stand-in. */
JNIEXPORT jint JNICALL FN_(NATIVE, issignaturevalid)(JNIEnv *env, jobject self, jstring signature) {
    return 1;
}

/* 1 while a tracer (debugger) is attached to this process, read from /proc/self/status. */
JNIEXPORT jint JNICALL FN_(NATIVE, isdebuggerattachedbyptrace)(JNIEnv *env, jobject self) {
    FILE *f = fopen("/proc/self/status", "r");
    char line[256];
    int traced = 0;
    if (f == NULL) return 0;
    while (fgets(line, sizeof line, f) != NULL) {
        if (strncmp(line, "TracerPid:", 10) == 0) {
            int pid = 0;
            sscanf(line + 10, "%d", &pid);
            traced = pid != 0;
            break;
        }
    }
    fclose(f);
    return traced;
}

JNIEXPORT void JNICALL FN_(NATIVE, enableantidebug)(JNIEnv *env, jobject self, jint flag) {
}

EMPTY1_(NC, getAppId, jboolean)
EMPTY1_(NC, getSecretKey, jboolean)
EMPTY1_(NC, getDnsData, jboolean)
EMPTY1_(NC, getPrimaryDomain, jboolean)
EMPTY1_(NC, getSecondaryDomain, jboolean)

/* Streamed blocks come unencoded from a server on this machine: handed back as they are. */
JNIEXPORT jbyteArray JNICALL FN_(NC, a)(JNIEnv *env, jclass cls, jbyteArray data, jstring apkId, jstring token) {
    return data;
}

EMPTY0_(REQ, getApkId)
EMPTY0_(REQ, getSoftId)
