/* Stand-in for the native page-description converter libpdlconvjni: wraps page images in PJL, no rendering. */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define UEL "\x1b%-12345X"
#define STR 1024

static jobject listener;
static char temp_dir[STR], job_id[STR], job_name[STR];

static const char *PDL_NAMES[] = {"RPCS", "RPCSR", "PDF", "PCLXL", "DDST"};

/* E_PJL_ID order; a leading '$' marks a string value. */
static const char *PJL_NAMES[] = {
    "COLOR", "COPIES", "QTY", "DUPLEX", "BINDING", "NUP", "NUPPAGEORDER", "MEDIATYPE", "TRAY",
    "JOBTYPE", "$JOBPASSWORD2", "$USERID", "$AUTHENTICATIONUSERNAME", "$AUTHENTICATIONPASSWORD",
    "$PRINTPAGES", "", "FITTOPAGESIZE", "HOSTCHARSET2", "$HOSTNAME", "$HOSTLOGINNAME",
    "$HOSTPRINTERNAME", "$JOBNAME", "AUTHENTICATIONUSERNAMECHARSET", "AUTHENTICATIONPASSWORDCHARSET",
    "AUTHENTICATIONENCRYPTSETTING", "AUTHENTICATIONENCRYPTMETHOD", "$USERCODE", "$USERCODEOEM", "",
    "", "JOBPAGECNT", "STAPLE", "$PDFPASSWORD", "$PRINTINFO", "SMARTDEVICEAPLPRODUCTID"};

enum { PJL_ENTER_LANGUAGE = 15, PJL_DATE = 28, PJL_TIME = 29 };
enum { ERR_START_JOB = 1, ERR_PRINT_PAGE_IMAGE = 3, ERR_FILE_OPEN = 5, ERR_END_JOB = 6 };

static void cstr(JNIEnv *env, jbyteArray a, char *buf) {
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    if (n >= STR) n = STR - 1;
    if (n > 0) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)buf);
    buf[n] = 0;
}

static void jstr(JNIEnv *env, jstring s, char *buf) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(buf, STR, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

/* One PJL line for an E_PJL_ID; s is used for string values. */
static int pjl(char *out, size_t n, int id, long long val, const char *s) {
    time_t now = time(NULL);
    struct tm *t = localtime(&now);
    if (id == PJL_ENTER_LANGUAGE)
        return snprintf(out, n, "@PJL ENTER LANGUAGE=%s\r\n", val >= 0 && val < 5 ? PDL_NAMES[val] : "PDF");
    if (id == PJL_DATE)
        return snprintf(out, n, "@PJL SET DATE=\"%04d/%02d/%02d\"\r\n", t->tm_year + 1900, t->tm_mon + 1, t->tm_mday);
    if (id == PJL_TIME)
        return snprintf(out, n, "@PJL SET TIME=\"%02d:%02d:%02d\"\r\n", t->tm_hour, t->tm_min, t->tm_sec);
    if (id < 0 || id >= (int)(sizeof PJL_NAMES / sizeof *PJL_NAMES)) return 0;
    if (PJL_NAMES[id][0] == '$')
        return snprintf(out, n, "@PJL SET %s=\"%s\"\r\n", PJL_NAMES[id] + 1, s ? s : "");
    return snprintf(out, n, "@PJL SET %s=%lld\r\n", PJL_NAMES[id], val);
}

static void notify(JNIEnv *env, const char *method, const char *path) {
    if (!listener) return;
    jclass c = (*env)->GetObjectClass(env, listener);
    jmethodID m = (*env)->GetMethodID(env, c, method, "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, listener, m, (*env)->NewStringUTF(env, path));
}

static void error(JNIEnv *env, int code, const char *path) {
    if (!listener) return;
    jclass c = (*env)->GetObjectClass(env, listener);
    jmethodID m = (*env)->GetMethodID(env, c, "onErrorOccured", "(ILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, listener, m, code, (*env)->NewStringUTF(env, path));
}

/* Writes head, then the file at copy_from if given, to <temp>/<job>_<name>.prn. */
static int write_part(char *path, const char *name, const char *head, size_t len, const char *copy_from) {
    snprintf(path, STR, "%s/%s_%s.prn", temp_dir, job_id, name);
    FILE *out = fopen(path, "wb");
    if (!out) return -1;
    fwrite(head, 1, len, out);
    if (copy_from) {
        FILE *in = fopen(copy_from, "rb");
        char buf[8192];
        size_t r;
        if (!in) { fclose(out); return -1; }
        while ((r = fread(buf, 1, sizeof buf, in)) > 0) fwrite(buf, 1, r, out);
        fclose(in);
    }
    return fclose(out);
}

JNIEXPORT jint JNICALL Java_com_velralio_mobilesdk_PDLConvJNI_initializeLib(JNIEnv *env, jclass cls, jstring tempFolder, jstring fontFolder) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_velralio_mobilesdk_PDLConvJNI_setCallback(JNIEnv *env, jclass cls, jobject l) {
    if (listener) (*env)->DeleteGlobalRef(env, listener);
    listener = l ? (*env)->NewGlobalRef(env, l) : NULL;
    return 0;
}

JNIEXPORT void JNICALL Java_com_velralio_mobilesdk_PDLConvJNI_finalizeLib(JNIEnv *env, jclass cls) {
    if (listener) (*env)->DeleteGlobalRef(env, listener);
    listener = NULL;
}

/* Arguments in the order Printer.startJob passes them. */
JNIEXPORT void JNICALL Java_com_velralio_mobilesdk_PDLConvJNI_startJob(JNIEnv *env, jclass cls,
        jint pdl, jbyteArray privateDir, jbyteArray workingDir, jbyteArray modelName, jint ctlType,
        jlong productId, jbyteArray trackId, jbyteArray jobName, jint jobType, jbyteArray userId,
        jbyteArray jobPassword, jint color, jint duplex, jint binding, jint nup, jint nupOrder,
        jint mediaType, jint tray, jint staple, jint copies, jint qty, jint bandSize, jint resolution,
        jint imageBanding, jint jobPageCount, jint hostCharset, jbyteArray hostName,
        jbyteArray hostLoginName, jbyteArray hostPrinterName, jint authentication,
        jbyteArray authUserName, jint authUserNameCharset, jbyteArray authPassword,
        jint authPasswordCharset, jint authEncryptMethod, jint authEncryptSetting,
        jbyteArray authEncryptKey, jbyteArray userCode, jint userCodeType, jstring tempFolder, jstring jobId) {
    static char head[16 * STR];
    char s[STR], path[STR];
    size_t n;
    jstr(env, tempFolder, temp_dir);
    jstr(env, jobId, job_id);
    cstr(env, jobName, job_name);
    n = snprintf(head, sizeof head, "%s@PJL\r\n@PJL JOB NAME=\"%s\"\r\n", UEL, job_name);
    /* the numbers below are E_PJL_ID values */
    n += pjl(head + n, sizeof head - n, 21, 0, job_name);
    cstr(env, userId, s);
    n += pjl(head + n, sizeof head - n, 11, 0, s);
    cstr(env, hostName, s);
    n += pjl(head + n, sizeof head - n, 18, 0, s);
    cstr(env, hostLoginName, s);
    n += pjl(head + n, sizeof head - n, 19, 0, s);
    cstr(env, hostPrinterName, s);
    n += pjl(head + n, sizeof head - n, 20, 0, s);
    n += pjl(head + n, sizeof head - n, 17, hostCharset, NULL);
    n += pjl(head + n, sizeof head - n, 0, color, NULL);
    n += pjl(head + n, sizeof head - n, 1, copies, NULL);
    n += pjl(head + n, sizeof head - n, 2, qty, NULL);
    n += pjl(head + n, sizeof head - n, 3, duplex, NULL);
    n += pjl(head + n, sizeof head - n, 4, binding, NULL);
    n += pjl(head + n, sizeof head - n, 5, nup, NULL);
    n += pjl(head + n, sizeof head - n, 6, nupOrder, NULL);
    n += pjl(head + n, sizeof head - n, 7, mediaType, NULL);
    n += pjl(head + n, sizeof head - n, 8, tray, NULL);
    n += pjl(head + n, sizeof head - n, 31, staple, NULL);
    n += pjl(head + n, sizeof head - n, 9, jobType, NULL);
    cstr(env, jobPassword, s);
    if (s[0]) n += pjl(head + n, sizeof head - n, 10, 0, s);
    if (authentication == 1) {
        cstr(env, authUserName, s);
        n += pjl(head + n, sizeof head - n, 12, 0, s);
        cstr(env, authPassword, s);
        n += pjl(head + n, sizeof head - n, 13, 0, s);
    } else {
        cstr(env, userCode, s);
        n += pjl(head + n, sizeof head - n, 26, 0, s);
    }
    n += pjl(head + n, sizeof head - n, 30, jobPageCount, NULL);
    n += pjl(head + n, sizeof head - n, 34, productId, NULL);
    n += snprintf(head + n, sizeof head - n, "@PJL SET RESOLUTION=%d\r\n", resolution);
    n += pjl(head + n, sizeof head - n, PJL_ENTER_LANGUAGE, pdl, NULL);
    if (write_part(path, "start", head, n, NULL) != 0) {
        error(env, ERR_START_JOB, path);
        return;
    }
    notify(env, "onJobStarted", path);
}

/* Arguments in the order Printer.createPageImage passes them; the page is the image file at imagePath. */
JNIEXPORT void JNICALL Java_com_velralio_mobilesdk_PDLConvJNI_createPageImageForLibJpeg(JNIEnv *env, jclass cls,
        jint orientation, jint paperSize, jint dither, jint colorProfile, jint paperSizeOem,
        jint paperSizeType, jbyteArray paperSizeString, jint colorProfileOem, jint colorProfileType,
        jstring imagePath, jint pageNo) {
    char head[STR], paper[STR], image[STR], path[STR], name[32];
    size_t n;
    cstr(env, paperSizeString, paper);
    jstr(env, imagePath, image);
    n = snprintf(head, sizeof head, "@PJL COMMENT PAGE=%d PAPER=%d \"%s\" ORIENTATION=%d\r\n",
                 pageNo, paperSize, paper, orientation);
    snprintf(name, sizeof name, "page%d", pageNo);
    if (write_part(path, name, head, n, image) != 0) {
        error(env, ERR_FILE_OPEN, image);
        return;
    }
    notify(env, "onPageJobCreated", path);
}

/* Page from the bitmap's ARGB pixels. */
JNIEXPORT void JNICALL Java_com_velralio_mobilesdk_PDLConvJNI_createPageImageForBmp(JNIEnv *env, jclass cls,
        jint index, jint width, jint height, jint posX, jint posY, jint renderScale,
        jbyteArray pagePDFData, jint pdfDpi, jint renderDpi, jobject bitmap, jint bitmapType) {
    char path[STR], name[32];
    jclass c = (*env)->GetObjectClass(env, bitmap);
    jintArray px = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, c, "getPixels", "([IIIIIII)V"),
                           px, 0, width, posX, posY, width, height);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        error(env, ERR_PRINT_PAGE_IMAGE, "");
        return;
    }
    jint *p = (*env)->GetIntArrayElements(env, px, NULL);
    snprintf(name, sizeof name, "page%d", index);
    int r = write_part(path, name, (const char *)p, (size_t)width * height * 4, NULL);
    (*env)->ReleaseIntArrayElements(env, px, p, JNI_ABORT);
    if (r != 0) {
        error(env, ERR_FILE_OPEN, path);
        return;
    }
    notify(env, "onPageJobCreated", path);
}

static void end(JNIEnv *env, const char *name, const char *callback) {
    char head[STR], path[STR];
    size_t n = snprintf(head, sizeof head, "%s@PJL EOJ NAME=\"%s\"\r\n%s", UEL, job_name, UEL);
    if (write_part(path, name, head, n, NULL) != 0) {
        error(env, ERR_END_JOB, path);
        return;
    }
    notify(env, callback, path);
}

JNIEXPORT void JNICALL Java_com_velralio_mobilesdk_PDLConvJNI_endJob(JNIEnv *env, jclass cls) {
    end(env, "end", "onJobEnded");
}

JNIEXPORT void JNICALL Java_com_velralio_mobilesdk_PDLConvJNI_abortJob(JNIEnv *env, jclass cls) {
    end(env, "abort", "onJobAborted");
}

JNIEXPORT jbyteArray JNICALL Java_com_velralio_mobilesdk_PDLConvJNI_getPJL(JNIEnv *env, jclass cls, jint id, jlong val1, jbyteArray val2) {
    char s[STR], out[2 * STR];
    cstr(env, val2, s);
    int n = pjl(out, sizeof out, id, val1, s);
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *)out);
    return a;
}

JNIEXPORT jstring JNICALL Java_com_velralio_mobilesdk_PDLConvJNI_getStartCommand(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, UEL "@PJL\r\n");
}

JNIEXPORT jstring JNICALL Java_com_velralio_mobilesdk_PDLConvJNI_getEndCommand(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, UEL "@PJL EOJ\r\n" UEL);
}

/* Base64 of the password XORed with the salt, broken into 76-character lines. */
JNIEXPORT jstring JNICALL Java_com_velralio_mobilesdk_PDLConvJNI_encryptPassword(JNIEnv *env, jclass cls, jstring password, jstring salt, jstring banner) {
    static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    char pw[STR], sa[STR], out[2 * STR];
    unsigned char x[STR];
    size_t len, slen, i, o = 0;
    jstr(env, password, pw);
    jstr(env, salt, sa);
    len = strlen(pw);
    slen = strlen(sa);
    for (i = 0; i < len; i++) x[i] = pw[i] ^ (slen ? sa[i % slen] : 0);
    for (i = 0; i < len; i += 3) {
        unsigned v = x[i] << 16 | (i + 1 < len ? x[i + 1] << 8 : 0) | (i + 2 < len ? x[i + 2] : 0);
        if (i > 0 && i % 57 == 0) out[o++] = '\n';
        out[o++] = B64[v >> 18 & 63];
        out[o++] = B64[v >> 12 & 63];
        out[o++] = i + 1 < len ? B64[v >> 6 & 63] : '=';
        out[o++] = i + 2 < len ? B64[v & 63] : '=';
    }
    out[o] = 0;
    return (*env)->NewStringUTF(env, out);
}
