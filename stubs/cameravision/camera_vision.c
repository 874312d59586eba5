/*
 * Stands in for the CameraVision engine, the app's native card-reading library (libCameraVision),
 * behind CV/Scanner. It reads the camera frame with Tesseract (Debian's libtesseract): steps 0
 * and 2 give the text lines read in the frame, step 1 reports the hologram signs as detected for
 * any frame that is not blank. A blank frame (nothing on it) gives null, as "no card". Tracking
 * is lost after such a frame and held after any other; the debug members are plain. The engine
 * brings OpenCV along: on loading it has the JVM's OpenCV (org.openpnp, nu.pattern.OpenCV) load
 * its natives, as the app never does.
 */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>
#include <pthread.h>
#include <tesseract/capi.h>

/* The head of OpenCV 4.x's cv::Mat, as the JVM's OpenCV hands it over by getNativeObjAddr(). */
typedef struct {
    int flags;
    int dims;
    int rows;
    int cols;
    unsigned char *data;
    const unsigned char *datastart;
    const unsigned char *dataend;
    const unsigned char *datalimit;
    void *allocator;
    void *u;
    int *size_p;
    size_t *step_p;
    size_t step_buf[2];
} MatHeader;

/* A frame whose grey values differ by less than this has nothing on it. */
#define BLANK_CONTRAST 24

static TessBaseAPI *s_api = NULL;
static jboolean s_tracking = JNI_TRUE;
static pthread_mutex_t s_lock = PTHREAD_MUTEX_INITIALIZER;

typedef struct {
    char *text;
    int height;
} Line;

static int compareLines(const void *a, const void *b)
{
    return ((const Line *) b)->height - ((const Line *) a)->height;
}

static int isBlank(const MatHeader *mat, int channels)
{
    int min = 255, max = 0;
    for (int y = 0; y < mat->rows; y++) {
        const unsigned char *row = mat->data + y * mat->step_p[0];
        for (int x = 0; x < mat->cols; x++) {
            const unsigned char *px = row + x * channels;
            int grey = channels == 1 ? px[0] : (px[0] + px[1] + px[2]) / 3;
            if (grey < min) min = grey;
            if (grey > max) max = grey;
            if (max - min >= BLANK_CONTRAST) return 0;
        }
    }
    return 1;
}

static jobject newArrayList(JNIEnv *env)
{
    jclass cls = (*env)->FindClass(env, "java/util/ArrayList");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

/* The text lines read in the frame, the tallest (largest) first. */
static jobject readLines(JNIEnv *env, const MatHeader *mat, int channels)
{
    jobject list = newArrayList(env);
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z");
    Line *lines = NULL;
    int count = 0;

    pthread_mutex_lock(&s_lock);
    if (s_api != NULL) {
        TessBaseAPISetImage(s_api, mat->data, mat->cols, mat->rows, channels, (int) mat->step_p[0]);
        if (TessBaseAPIRecognize(s_api, NULL) == 0) {
            TessResultIterator *it = TessBaseAPIGetIterator(s_api);
            if (it != NULL) {
                do {
                    char *text = TessResultIteratorGetUTF8Text(it, RIL_TEXTLINE);
                    int left, top, right, bottom;
                    if (text == NULL) continue;
                    TessPageIteratorBoundingBox(TessResultIteratorGetPageIteratorConst(it), RIL_TEXTLINE,
                                                &left, &top, &right, &bottom);
                    size_t len = strlen(text);
                    while (len > 0 && (text[len - 1] == '\n' || text[len - 1] == ' ')) text[--len] = '\0';
                    if (len == 0) {
                        TessDeleteText(text);
                        continue;
                    }
                    lines = realloc(lines, (count + 1) * sizeof(Line));
                    lines[count].text = text;
                    lines[count++].height = bottom - top;
                } while (TessResultIteratorNext(it, RIL_TEXTLINE));
                TessResultIteratorDelete(it);
            }
        }
        TessBaseAPIClear(s_api);
    }
    pthread_mutex_unlock(&s_lock);

    qsort(lines, count, sizeof(Line), compareLines);
    for (int i = 0; i < count; i++) {
        jstring str = (*env)->NewStringUTF(env, lines[i].text);
        (*env)->CallBooleanMethod(env, list, add, str);
        (*env)->DeleteLocalRef(env, str);
        TessDeleteText(lines[i].text);
    }
    free(lines);
    return list;
}

/* Loads OpenCV's natives into the class loader that loads this library, where org.opencv lives. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_VERSION_1_6;
    jclass cls = (*env)->FindClass(env, "nu/pattern/OpenCV");
    if (cls != NULL) {
        jmethodID load = (*env)->GetStaticMethodID(env, cls, "loadLocally", "()V");
        if (load != NULL)
            (*env)->CallStaticVoidMethod(env, cls, load);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_com_mimenix_driverscheck_CV_Scanner_init(JNIEnv *env, jclass cls, jstring dataPath)
{
    const char *path = (*env)->GetStringUTFChars(env, dataPath, NULL);
    pthread_mutex_lock(&s_lock);
    if (s_api == NULL) {
        s_api = TessBaseAPICreate();
        if (TessBaseAPIInit3(s_api, path, "eng") != 0) {
            TessBaseAPIDelete(s_api);
            s_api = NULL;
        } else {
            /* A card has lines of several sizes in several places. */
            TessBaseAPISetPageSegMode(s_api, PSM_AUTO);
            TessBaseAPISetVariable(s_api, "debug_file", "/dev/null");
        }
    }
    pthread_mutex_unlock(&s_lock);
    (*env)->ReleaseStringUTFChars(env, dataPath, path);
}

JNIEXPORT void JNICALL Java_com_mimenix_driverscheck_CV_Scanner_destroy(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&s_lock);
    if (s_api != NULL) {
        TessBaseAPIEnd(s_api);
        TessBaseAPIDelete(s_api);
        s_api = NULL;
    }
    pthread_mutex_unlock(&s_lock);
}

JNIEXPORT jobject JNICALL Java_com_mimenix_driverscheck_CV_Scanner_setFrame(JNIEnv *env, jclass cls, jlong addr,
                                                                          jint step, jboolean debug)
{
    const MatHeader *mat = (const MatHeader *) (intptr_t) addr;
    int type = mat->flags & 0xFFF;
    int channels = type == 0 ? 1 : type == 16 ? 3 : type == 24 ? 4 : 0;   /* CV_8UC1, CV_8UC3, CV_8UC4 */
    s_tracking = !(channels == 0 || mat->data == NULL || mat->rows <= 0 || mat->cols <= 0 || isBlank(mat, channels));
    if (!s_tracking)
        return NULL;
    if (step == 1)
        return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(ZZ)V"), JNI_TRUE, JNI_TRUE);
    jobject lines = readLines(env, mat, channels);
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/util/ArrayList;)V"), lines);
}

JNIEXPORT void JNICALL Java_com_mimenix_driverscheck_CV_Scanner_clean(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_mimenix_driverscheck_CV_Scanner_destructTrackerFeature(JNIEnv *env, jclass cls) {}
JNIEXPORT jobject JNICALL Java_com_mimenix_driverscheck_CV_Scanner_getDebugBitmapNat(JNIEnv *env, jclass cls) { return NULL; }
JNIEXPORT void JNICALL Java_com_mimenix_driverscheck_CV_Scanner_setDebugInstanceNbr(JNIEnv *env, jclass cls, jint nbr) {}
JNIEXPORT void JNICALL Java_com_mimenix_driverscheck_CV_Scanner_setDebugInstanceAll(JNIEnv *env, jclass cls) {}
JNIEXPORT jstring JNICALL Java_com_mimenix_driverscheck_CV_Scanner_getCurrentPreset(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT void JNICALL Java_com_mimenix_driverscheck_CV_Scanner_setBlockHologramSigns(JNIEnv *env, jclass cls, jboolean value) {}
JNIEXPORT jobject JNICALL Java_com_mimenix_driverscheck_CV_Scanner_getDebugBitmapsCard(JNIEnv *env, jclass cls) { return newArrayList(env); }
JNIEXPORT jobject JNICALL Java_com_mimenix_driverscheck_CV_Scanner_getDebugBitmapsSigns(JNIEnv *env, jclass cls) { return newArrayList(env); }
JNIEXPORT jint JNICALL Java_com_mimenix_driverscheck_CV_Scanner_getNbrInstances(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_mimenix_driverscheck_CV_Scanner_getTrackingStatus(JNIEnv *env, jclass cls) { return s_tracking; }
JNIEXPORT jstring JNICALL Java_com_mimenix_driverscheck_CV_Scanner_getDebugInfo(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, ""); }
