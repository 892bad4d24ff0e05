/*
 * Stand-in for ClUber's native library "util" (libutil.so). It is not the original library:
 * it hands the app the settings of this machine's stand-in server, read from environment
 * variables that the build (pom.xml) sets. The original values are hidden on purpose and are
 * neither known nor looked for here.
 *
 *   CLUBER_SERVER_USERNAME / CLUBER_SERVER_PASSWORD  Basic auth of the stand-in server
 *   CLUBER_SERVER_CRYPTO / CLUBER_SERVER_CRYPTO_IV   key and IV of the request/answer encryption
 *   CLUBER_CRYPTO_KEY / CLUBER_CRYPTO_IV             key and IV of CryptoSecurity.encrypt/decrypt
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static const char *setting(const char *name) {
    const char *value = getenv(name);
    return value != NULL ? value : "";
}

static jstring string_setting(JNIEnv *env, const char *name) {
    return (*env)->NewStringUTF(env, setting(name));
}

static jbyteArray bytes_setting(JNIEnv *env, const char *name) {
    const char *value = setting(name);
    jsize length = (jsize) strlen(value);
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    if (bytes != NULL) {
        (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) value);
    }
    return bytes;
}

JNIEXPORT jstring JNICALL Java_br_com_wellaren_cluberlibrary_ClUber_getServerUsername(JNIEnv *env, jclass cls) {
    return string_setting(env, "CLUBER_SERVER_USERNAME");
}

JNIEXPORT jstring JNICALL Java_br_com_wellaren_cluberlibrary_ClUber_getServerPassword(JNIEnv *env, jclass cls) {
    return string_setting(env, "CLUBER_SERVER_PASSWORD");
}

JNIEXPORT jstring JNICALL Java_br_com_wellaren_cluberlibrary_ClUber_getServerCrypto(JNIEnv *env, jclass cls) {
    return string_setting(env, "CLUBER_SERVER_CRYPTO");
}

JNIEXPORT jbyteArray JNICALL Java_br_com_wellaren_cluberlibrary_ClUber_getServerCryptoIV(JNIEnv *env, jclass cls) {
    return bytes_setting(env, "CLUBER_SERVER_CRYPTO_IV");
}

JNIEXPORT jstring JNICALL Java_br_com_wellaren_cluberlibrary_ClUber_getCryptoKey(JNIEnv *env, jclass cls) {
    return string_setting(env, "CLUBER_CRYPTO_KEY");
}

JNIEXPORT jbyteArray JNICALL Java_br_com_wellaren_cluberlibrary_ClUber_getCryptoIV(JNIEnv *env, jclass cls) {
    return bytes_setting(env, "CLUBER_CRYPTO_IV");
}
