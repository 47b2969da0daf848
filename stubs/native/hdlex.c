/*
 * Stand-in for the lexicon engine's native libraries libhdmdblib and libhdlex, which are not here
 * and not rebuilt. It has no index: nothing is ever loaded, every search answers INDEX_MISSING (4),
 * analyses and generation give no answer, and no engine is created, so LexiconNative's callers
 * take the paths they already take when an index is missing. The dictionary lookups of the app
 * read the shipped data through LocalDictSearch instead.
 * tools/android-res.sh compiles it with the machine's gcc into target/native as libhdlex.so, and
 * an empty libhdmdblib.so beside it, which LexiconNative loads first.
 */
#include <jni.h>

#define FN(name) JNICALL Java_com_welderex_ciku_search_LexiconNative_##name

#define INDEX_MISSING 4

/* An Object[] whose slot 0 is a long[size] holding the status first and zeros after it. */
static jobjectArray status_reply(JNIEnv *env, int size) {
    jlongArray meta = (*env)->NewLongArray(env, size);
    jlong status = INDEX_MISSING;
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jobjectArray reply = (*env)->NewObjectArray(env, 1, object, NULL);
    (*env)->SetLongArrayRegion(env, meta, 0, 1, &status);
    (*env)->SetObjectArrayElement(env, reply, 0, meta);
    return reply;
}

JNIEXPORT void FN(nativeInit)(JNIEnv *env, jclass cls, jobject assets, jstring dataDir, jboolean debug) {}

JNIEXPORT void FN(nativeConfigureAssetSources)(JNIEnv *env, jclass cls, jobjectArray paths) {}

/* Nothing is loaded, so nothing is released. */
JNIEXPORT jstring FN(nativeRelease)(JNIEnv *env, jclass cls, jboolean onlyUnused, jstring reason) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring FN(nativeReleaseIfIdle)(JNIEnv *env, jclass cls, jboolean onlyUnused, jstring reason, jlong activity) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jlong FN(nativeGeneration)(JNIEnv *env, jclass cls) { return 0; }

JNIEXPORT jlong FN(nativeMarkUse)(JNIEnv *env, jclass cls) { return 0; }

/* 0: no engine; HybridSearchEngine then answers INDEX_MISSING itself. */
JNIEXPORT jlong FN(nativeEngineCreate)(JNIEnv *env, jclass cls, jstring dtypeId, jboolean zhHead,
                                       jbyteArray bitmap, jint bitmapStart, jint features) {
    return 0;
}

JNIEXPORT void FN(nativeEngineDestroy)(JNIEnv *env, jclass cls, jlong handle) {}

JNIEXPORT jobjectArray FN(nativeEngineSearchDetailed)(JNIEnv *env, jclass cls, jlong handle, jintArray types,
        jobjectArray forms, jobjectArray indexNames, jintArray dictTypes, jintArray dictTokens, jobject cancel) {
    return status_reply(env, 3);
}

JNIEXPORT jobjectArray FN(nativeEngineSearch)(JNIEnv *env, jclass cls, jlong handle, jintArray types,
        jobjectArray forms, jobjectArray indexNames, jintArray dictTypes, jintArray dictTokens, jobject cancel) {
    return status_reply(env, 3);
}

/* Every table reported missing. */
JNIEXPORT jintArray FN(nativeGenerationReadiness)(JNIEnv *env, jclass cls, jobjectArray paths, jstring mainPath,
        jstring examplePath, jintArray identityKinds) {
    jsize n = (*env)->GetArrayLength(env, paths);
    jintArray readiness = (*env)->NewIntArray(env, n);
    jint missing = INDEX_MISSING;
    for (jsize i = 0; i < n; i++) (*env)->SetIntArrayRegion(env, readiness, i, 1, &missing);
    return readiness;
}

/* No generator: no answer, which the caller records as a failed generation. */
JNIEXPORT jobjectArray FN(nativeGenerate)(JNIEnv *env, jclass cls, jstring dtypeId, jstring mainPath,
        jstring examplePath, jintArray identityKinds, jobjectArray enabled, jstring outDir, jobject cancel,
        jboolean patternOnly, jboolean chineseOnly) {
    return NULL;
}

JNIEXPORT jstring FN(nativeDumpMemory)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "no lexicon index loaded\n");
}

JNIEXPORT void FN(nativePreload)(JNIEnv *env, jclass cls, jobjectArray names, jstring zhPath, jint zhType,
        jint zhToken, jobject cancel) {}

JNIEXPORT jboolean FN(nativeChineseIndexReady)(JNIEnv *env, jclass cls, jstring path) { return JNI_FALSE; }

JNIEXPORT jobjectArray FN(nativePatternVisibility)(JNIEnv *env, jclass cls, jstring dtypeId, jstring path,
        jint identityKind, jint identityToken, jintArray ids, jobject cancel) {
    return status_reply(env, 2);
}

JNIEXPORT jobjectArray FN(nativePatternPage)(JNIEnv *env, jclass cls, jlong handle, jint patternType, jint direction,
        jstring key, jstring path, jint identityKind, jint identityToken, jlong cursorPrimary, jlong cursorSecondary,
        jint limit, jobject cancel) {
    return status_reply(env, 7);
}

/* 0: no identity. */
JNIEXPORT jlong FN(nativePatternSourceIdentity)(JNIEnv *env, jclass cls, jstring path, jint kind, jint token) {
    return 0;
}

JNIEXPORT jlong FN(nativeChineseResourceIdentity)(JNIEnv *env, jclass cls, jstring dtype, jint scope,
        jstring dictPath, jint dictType, jint dictToken, jobject cancel) {
    return 0;
}

JNIEXPORT jlong FN(nativeRefreshResourceGeneration)(JNIEnv *env, jclass cls, jobject cancel) { return 0; }

JNIEXPORT jstring FN(nativeIndexSource)(JNIEnv *env, jclass cls, jstring indexName) {
    return (*env)->NewStringUTF(env, "");
}

/* No analysis: the callers keep the text whole. */
JNIEXPORT jobjectArray FN(nativeAnalyzeEnglish)(JNIEnv *env, jclass cls, jstring text, jstring dtypeId, jobject cancel) {
    return NULL;
}

JNIEXPORT jobjectArray FN(nativeAnalyzeChinese)(JNIEnv *env, jclass cls, jstring text, jstring dtypeId) {
    return NULL;
}

JNIEXPORT jobjectArray FN(nativeSearch)(JNIEnv *env, jclass cls, jint typeId, jobjectArray forms, jstring file,
        jobject cancel) {
    return status_reply(env, 3);
}
