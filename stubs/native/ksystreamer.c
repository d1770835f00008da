/*
 * Stand-in for libksystreamer, the native library that KSYStreamer loads. It holds the natives
 * that NativeRTC and KSYAudioRecordES declare, for two devices that do not exist on this host:
 *
 * - The microphone behind KSYAudioRecordES: 16-bit little-endian PCM at the asked rate and
 *   channels, paced in real time. The samples come from the raw PCM file that the Java system
 *   property "ksy.mic.file" names (read in a loop; a file that cannot be opened makes the device
 *   fail to initialise), or else a 440 Hz tone.
 * - The RTC engine behind NativeRTC and the peer it talks to: it keeps the state that the calls
 *   set and answers through NativeRTC's static callbacks, from its own thread, as the engine
 *   would once the peer answers. A registration with a username and domain succeeds (200); a
 *   started call is answered (200); after registering, the peer that the property
 *   "ksy.rtc.callin" names calls in; voice data put into a call comes back as the peer's audio.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "com_ralviria_recordlib_service_proxy_KSYAudioRecordES.h"
#include "com_ralviria_recordlib_service_rtc_NativeRTC.h"


#define MIC_MAX 64

static JavaVM *g_vm;

static char *get_property(JNIEnv *env, const char *name) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, sys, get,
            (*env)->NewStringUTF(env, name));
    if (value == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static double now_seconds(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* ---------------- microphone ---------------- */

typedef struct {
    int used;
    int state;       /* 0 not initialised, 1 initialised */
    int recording;   /* 1 stopped, 3 recording (AudioRecord's values) */
    int rate;
    int channels;
    FILE *file;
    double start;
    long long frames;
} Mic;

static Mic mics[MIC_MAX];
static pthread_mutex_t mic_lock = PTHREAD_MUTEX_INITIALIZER;

static Mic *mic_of(jlong handle) {
    if (handle < 1 || handle > MIC_MAX || !mics[handle - 1].used) return NULL;
    return &mics[handle - 1];
}

JNIEXPORT jlong JNICALL Java_com_ralviria_recordlib_service_proxy_KSYAudioRecordES_openAudioDevice(
        JNIEnv *env, jobject thiz, jint rate, jint channels, jint format, jint bufferSize) {
    pthread_mutex_lock(&mic_lock);
    int i = 0;
    while (i < MIC_MAX && mics[i].used) i++;
    if (i == MIC_MAX) i = 0;
    Mic *mic = &mics[i];
    memset(mic, 0, sizeof(Mic));
    mic->used = 1;
    pthread_mutex_unlock(&mic_lock);
    mic->rate = rate;
    mic->channels = channels;
    mic->recording = 1;
    mic->state = rate > 0 && (channels == 1 || channels == 2) && bufferSize > 0;
    char *path = get_property(env, "ksy.mic.file");
    if (path != NULL) {
        mic->file = fopen(path, "rb");
        if (mic->file == NULL) mic->state = 0;
        free(path);
    }
    return i + 1;
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_proxy_KSYAudioRecordES_getState(
        JNIEnv *env, jobject thiz, jlong handle) {
    Mic *mic = mic_of(handle);
    return mic ? mic->state : 0;
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_proxy_KSYAudioRecordES_getRecordingState(
        JNIEnv *env, jobject thiz, jlong handle) {
    Mic *mic = mic_of(handle);
    return mic ? mic->recording : 1;
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_proxy_KSYAudioRecordES_startRecording(
        JNIEnv *env, jobject thiz, jlong handle) {
    Mic *mic = mic_of(handle);
    if (mic == NULL || !mic->state) return -2;
    if (mic->recording == 3) return -1;
    mic->recording = 3;
    mic->start = now_seconds();
    mic->frames = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_proxy_KSYAudioRecordES_stopRecording(
        JNIEnv *env, jobject thiz, jlong handle) {
    Mic *mic = mic_of(handle);
    if (mic == NULL || mic->recording != 3) return -1;
    mic->recording = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_proxy_KSYAudioRecordES_read(
        JNIEnv *env, jobject thiz, jlong handle, jobject buffer, jint size) {
    Mic *mic = mic_of(handle);
    if (mic == NULL || mic->recording != 3 || buffer == NULL) return -1;
    int frameBytes = 2 * mic->channels;
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    if (capacity >= 0 && size > capacity) size = (jint) capacity;
    int frames = size / frameBytes;
    if (frames <= 0) return 0;
    int bytes = frames * frameBytes;
    unsigned char *out = malloc(bytes);
    if (mic->file != NULL) {
        int got = 0;
        while (got < bytes) {
            size_t n = fread(out + got, 1, bytes - got, mic->file);
            if (n == 0) {
                rewind(mic->file);
                if (fread(out + got, 1, 1, mic->file) == 0) { memset(out + got, 0, bytes - got); break; }
                n = 1;
            }
            got += n;
        }
    } else {
        for (int f = 0; f < frames; f++) {
            double t = (double) (mic->frames + f) / mic->rate;
            short v = (short) (8000 * sin(2 * M_PI * 440 * t));
            for (int c = 0; c < mic->channels; c++) {
                out[(f * mic->channels + c) * 2] = v & 0xff;
                out[(f * mic->channels + c) * 2 + 1] = (v >> 8) & 0xff;
            }
        }
    }
    /* real time: this block is due when the samples before its end have been heard */
    mic->frames += frames;
    double due = mic->start + (double) mic->frames / mic->rate;
    double wait = due - now_seconds();
    if (wait > 0) {
        struct timespec ts = { (time_t) wait, (long) ((wait - (time_t) wait) * 1e9) };
        nanosleep(&ts, NULL);
    }
    void *address = (*env)->GetDirectBufferAddress(env, buffer);
    if (address != NULL) {
        memcpy(address, out, bytes);
    } else {
        jclass cls = (*env)->GetObjectClass(env, buffer);
        jbyteArray array = (jbyteArray) (*env)->CallObjectMethod(env, buffer,
                (*env)->GetMethodID(env, cls, "array", "()[B"));
        jint offset = (*env)->CallIntMethod(env, buffer,
                (*env)->GetMethodID(env, cls, "arrayOffset", "()I"));
        (*env)->SetByteArrayRegion(env, array, offset, bytes, (jbyte *) out);
    }
    free(out);
    return bytes;
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_proxy_KSYAudioRecordES_release(
        JNIEnv *env, jobject thiz, jlong handle) {
    Mic *mic = mic_of(handle);
    if (mic == NULL) return -1;
    if (mic->file != NULL) fclose(mic->file);
    pthread_mutex_lock(&mic_lock);
    mic->used = 0;
    pthread_mutex_unlock(&mic_lock);
    return 0;
}

/* ---------------- RTC engine and peer ---------------- */

enum { RTC_IDLE, RTC_REGISTERED, RTC_INCOMING, RTC_IN_CALL };

typedef struct Event {
    const char *method;
    int code;
    char *peer;
    struct Event *next;
} Event;

static jclass rtc_class;
static int rtc_state = RTC_IDLE;
static int rtc_initialised;
static Event *queue_head, *queue_tail;
static pthread_mutex_t queue_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queue_cond = PTHREAD_COND_INITIALIZER;
static pthread_t worker;
static int worker_started;

/* The engine's own thread: delivers the answers in order, a little after the call that caused them. */
static void *deliver(void *arg) {
    JNIEnv *env;
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL);
    for (;;) {
        pthread_mutex_lock(&queue_lock);
        while (queue_head == NULL) pthread_cond_wait(&queue_cond, &queue_lock);
        Event *e = queue_head;
        queue_head = e->next;
        if (queue_head == NULL) queue_tail = NULL;
        pthread_mutex_unlock(&queue_lock);
        struct timespec ts = { 0, 20 * 1000000 };
        nanosleep(&ts, NULL);
        if (e->peer != NULL) {
            jmethodID m = (*env)->GetStaticMethodID(env, rtc_class, e->method, "(Ljava/lang/String;)V");
            (*env)->CallStaticVoidMethod(env, rtc_class, m, (*env)->NewStringUTF(env, e->peer));
            free(e->peer);
        } else {
            jmethodID m = (*env)->GetStaticMethodID(env, rtc_class, e->method, "(I)V");
            (*env)->CallStaticVoidMethod(env, rtc_class, m, e->code);
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        free(e);
    }
    return NULL;
}

static void post(JNIEnv *env, jclass clazz, const char *method, int code, const char *peer) {
    pthread_mutex_lock(&queue_lock);
    if (rtc_class == NULL) rtc_class = (jclass) (*env)->NewGlobalRef(env, clazz);
    if (!worker_started) {
        pthread_create(&worker, NULL, deliver, NULL);
        pthread_detach(worker);
        worker_started = 1;
    }
    Event *e = calloc(1, sizeof(Event));
    e->method = method;
    e->code = code;
    e->peer = peer ? strdup(peer) : NULL;
    if (queue_tail) queue_tail->next = e; else queue_head = e;
    queue_tail = e;
    pthread_cond_signal(&queue_cond);
    pthread_mutex_unlock(&queue_lock);
}

static int is_blank(JNIEnv *env, jstring s) {
    return s == NULL || (*env)->GetStringUTFLength(env, s) == 0;
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_rtc_NativeRTC_init(JNIEnv *env, jclass clazz,
        jstring context, jboolean aec, jboolean agc, jint audioBitrate, jint videoBitrate, jint width,
        jint height, jint fps, jstring username, jstring domain, jstring password) {
    rtc_initialised = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_rtc_NativeRTC_uninit(JNIEnv *env, jclass clazz) {
    rtc_initialised = 0;
    rtc_state = RTC_IDLE;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_rtc_NativeRTC_register(JNIEnv *env, jclass clazz,
        jstring username, jstring domain, jstring password) {
    if (rtc_state != RTC_IDLE) return -1;
    if (is_blank(env, username) || is_blank(env, domain)) {
        post(env, clazz, "onRegister", 401, NULL);
        return 0;
    }
    rtc_state = RTC_REGISTERED;
    post(env, clazz, "onRegister", 200, NULL);
    char *caller = get_property(env, "ksy.rtc.callin");
    if (caller != NULL) {
        rtc_state = RTC_INCOMING;
        post(env, clazz, "onIncommingCall", 0, caller);
        free(caller);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_rtc_NativeRTC_unregister(JNIEnv *env, jclass clazz) {
    if (rtc_state == RTC_IDLE) return -1;
    rtc_state = RTC_IDLE;
    post(env, clazz, "onUnregister", 200, NULL);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_rtc_NativeRTC_startCall(JNIEnv *env, jclass clazz,
        jstring number, jstring realm) {
    if (rtc_state != RTC_REGISTERED || is_blank(env, number)) return -1;
    rtc_state = RTC_IN_CALL;
    post(env, clazz, "onStartCall", 200, NULL);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_rtc_NativeRTC_answerCall(JNIEnv *env, jclass clazz) {
    if (rtc_state != RTC_INCOMING) return -1;
    rtc_state = RTC_IN_CALL;
    post(env, clazz, "onStartCall", 200, NULL);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_rtc_NativeRTC_rejectCall(JNIEnv *env, jclass clazz) {
    if (rtc_state != RTC_INCOMING) return -1;
    rtc_state = RTC_REGISTERED;
    post(env, clazz, "onStopCall", 200, NULL);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_rtc_NativeRTC_stopCall(JNIEnv *env, jclass clazz) {
    if (rtc_state != RTC_IN_CALL) return -1;
    rtc_state = RTC_REGISTERED;
    post(env, clazz, "onStopCall", 200, NULL);
    return 0;
}

/* The peer echoes the voice it hears: what is put into a call comes back as its audio. */
JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_rtc_NativeRTC_putVoiceData(JNIEnv *env, jclass clazz,
        jobject data, jint size, jint ts) {
    if (rtc_state != RTC_IN_CALL || data == NULL || size <= 0) return -1;
    void *address = (*env)->GetDirectBufferAddress(env, data);
    if (address == NULL) return -1;
    jbyteArray copy = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, copy, 0, size, (jbyte *) address);
    jmethodID m = (*env)->GetStaticMethodID(env, clazz, "onAudioRawData", "([BIJ)V");
    (*env)->CallStaticVoidMethod(env, clazz, m, copy, size, (jlong) ts);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_rtc_NativeRTC_initializeAndroidGlobals(JNIEnv *env,
        jclass clazz, jobject context, jboolean videoDisabled, jboolean decAccelerated, jboolean encAccelerated) {
    return 0;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}
