/* Stand-in for the app's native core library: implements the native report methods of
 * BluetoothPlugin, TunnelPlugin and WhisperActivitySupport by handing each, formatted as
 * name(args) with bytes as lowercase hex, to app.whisper.beta.Rust.record(String). */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void record(JNIEnv *env, const char *text) {
    jclass rust = (*env)->FindClass(env, "app/whisper/beta/Rust");
    if (rust == NULL) return;
    jmethodID method = (*env)->GetStaticMethodID(env, rust, "record", "(Ljava/lang/String;)V");
    if (method == NULL) return;
    jstring entry = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticVoidMethod(env, rust, method, entry);
    (*env)->DeleteLocalRef(env, entry);
    (*env)->DeleteLocalRef(env, rust);
}

/* Records name(address[,role[,hex]]); role < 0 leaves it out. */
static void record_address(JNIEnv *env, const char *name, jstring address, jint role, int with_role, jbyteArray value) {
    const char *addr = address == NULL ? "null" : (*env)->GetStringUTFChars(env, address, NULL);
    jsize length = value == NULL ? 0 : (*env)->GetArrayLength(env, value);
    char *text = malloc(strlen(name) + strlen(addr) + 2 * (size_t) length + 40);
    int n = sprintf(text, "%s(%s", name, addr);
    if (with_role) n += sprintf(text + n, ",%d", (int) role);
    if (value != NULL) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, value, NULL);
        text[n++] = ',';
        for (jsize i = 0; i < length; i++) n += sprintf(text + n, "%02x", (unsigned char) bytes[i]);
        (*env)->ReleaseByteArrayElements(env, value, bytes, JNI_ABORT);
    }
    strcpy(text + n, ")");
    if (address != NULL) (*env)->ReleaseStringUTFChars(env, address, addr);
    record(env, text);
    free(text);
}

JNIEXPORT void JNICALL Java_app_whisper_shared_BluetoothPlugin_reportAvailable(JNIEnv *env, jclass c) {
    record(env, "reportAvailable()");
}

JNIEXPORT void JNICALL Java_app_whisper_shared_BluetoothPlugin_reportDown(JNIEnv *env, jclass c, jstring address, jint role) {
    record_address(env, "reportDown", address, role, 1, NULL);
}

JNIEXPORT void JNICALL Java_app_whisper_shared_BluetoothPlugin_reportPeripheralReady(JNIEnv *env, jclass c, jstring address, jint role) {
    record_address(env, "reportPeripheralReady", address, role, 1, NULL);
}

JNIEXPORT void JNICALL Java_app_whisper_shared_BluetoothPlugin_reportSeen(JNIEnv *env, jclass c, jstring address) {
    record_address(env, "reportSeen", address, 0, 0, NULL);
}

JNIEXPORT void JNICALL Java_app_whisper_shared_BluetoothPlugin_reportUnavailable(JNIEnv *env, jclass c, jint reason) {
    char text[40];
    sprintf(text, "reportUnavailable(%d)", (int) reason);
    record(env, text);
}

JNIEXPORT void JNICALL Java_app_whisper_shared_BluetoothPlugin_reportValue(JNIEnv *env, jclass c, jstring address, jint role, jbyteArray value) {
    record_address(env, "reportValue", address, role, 1, value);
}

JNIEXPORT void JNICALL Java_app_whisper_shared_TunnelPlugin_reportNetworkChanged(JNIEnv *env, jclass c) {
    record(env, "reportNetworkChanged()");
}

JNIEXPORT void JNICALL Java_app_whisper_shared_TunnelPlugin_reportRevoked(JNIEnv *env, jclass c, jint reason) {
    char text[40];
    sprintf(text, "reportRevoked(%d)", (int) reason);
    record(env, text);
}

JNIEXPORT void JNICALL Java_app_whisper_shared_WhisperActivitySupport_reportLifecycleState(JNIEnv *env, jclass c, jboolean foreground) {
    record(env, foreground ? "reportLifecycleState(true)" : "reportLifecycleState(false)");
}
