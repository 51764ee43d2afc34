/*
 * Stand-in for the native host program: the native methods that the runtime's jobs reach.
 * The window calls print what the host would do; the notes calls work on the database folder
 * named by the system property notes.dir, which stands for the database server: a note is the
 * folder <server>/<database>/<UNID> under it, its attachments are the files in it, and a file
 * named .redirect holds the UNID of the note that it redirects to.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define MAX_OBJECTS 256
#define REDIRECT ".redirect"

static void say(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vprintf(fmt, ap);
    va_end(ap);
    putchar('\n');
    fflush(stdout);
}

static void throw_new(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

/* A string's characters, or "(null)"; release with str_done. */
static const char *str(JNIEnv *env, jstring s) {
    return s == NULL ? "(null)" : (*env)->GetStringUTFChars(env, s, NULL);
}

static void str_done(JNIEnv *env, jstring s, const char *c) {
    if (s != NULL)
        (*env)->ReleaseStringUTFChars(env, s, c);
}

/* ---- COM.ibm.JEmpower.applet.AppletFrame ---- */

JNIEXPORT jobject JNICALL
Java_COM_ibm_JEmpower_applet_AppletFrame_pCreateEmbeddingWindow(JNIEnv *env, jclass cls, jint hwnd) {
    jclass c = (*env)->FindClass(env, "sun/awt/windows/WEmbeddedFrame");
    if (c == NULL)
        return NULL;
    say("host: create embedding window %d", hwnd);
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(I)V"), hwnd);
}

JNIEXPORT void JNICALL
Java_COM_ibm_JEmpower_applet_AppletFrame_pHideEmbeddingWindow(JNIEnv *env, jclass cls, jint hwnd) {
    say("host: hide embedding window %d", hwnd);
}

JNIEXPORT void JNICALL
Java_COM_ibm_JEmpower_applet_AppletFrame_pUpdateFrame(JNIEnv *env, jobject self) {
    say("host: update frame");
}

JNIEXPORT void JNICALL
Java_COM_ibm_JEmpower_applet_AppletFrame_pResize(JNIEnv *env, jobject self, jint w, jint h) {
    say("host: resize embedding window to %dx%d", w, h);
}

/* ---- COM.ibm.JEmpower.applet.AppletGroup ---- */

JNIEXPORT jboolean JNICALL
Java_COM_ibm_JEmpower_applet_AppletGroup_pShowStatus(JNIEnv *env, jobject self, jstring text) {
    const char *t = str(env, text);
    say("host: status %s", t);
    str_done(env, text, t);
    return JNI_FALSE; /* no status bar: the runtime's console shows it */
}

JNIEXPORT void JNICALL
Java_COM_ibm_JEmpower_applet_AppletGroup_pShowDocument(JNIEnv *env, jobject self, jstring url, jstring target) {
    const char *u = str(env, url), *t = str(env, target);
    say("host: show document %s in %s", u, t);
    str_done(env, url, u);
    str_done(env, target, t);
}

JNIEXPORT void JNICALL
Java_COM_ibm_JEmpower_applet_AppletGroup_pDestroyApplet(JNIEnv *env, jobject self, jobject frame, jint hwnd) {
    say("host: destroy applet window %d", hwnd);
}

/* Runs the static main(String[]) of the class named by the first word of args. */
JNIEXPORT jboolean JNICALL
Java_COM_ibm_JEmpower_applet_AppletGroup_pCallStartupMain(JNIEnv *env, jclass cls, jstring args, jobjectArray listener) {
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jstring regex = (*env)->NewStringUTF(env, "\\s+");
    jstring trimmed = (*env)->CallObjectMethod(env, args,
            (*env)->GetMethodID(env, string, "trim", "()Ljava/lang/String;"));
    jobjectArray words = (*env)->CallObjectMethod(env, trimmed,
            (*env)->GetMethodID(env, string, "split", "(Ljava/lang/String;)[Ljava/lang/String;"), regex);
    jsize n = (*env)->GetArrayLength(env, words);
    jstring name = (*env)->GetObjectArrayElement(env, words, 0);
    const char *cname = (*env)->GetStringUTFChars(env, name, NULL);
    char *path = strdup(cname);
    (*env)->ReleaseStringUTFChars(env, name, cname);
    for (char *p = path; *p; p++)
        if (*p == '.')
            *p = '/';
    jclass main = (*env)->FindClass(env, path);
    free(path);
    if (main == NULL) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    jmethodID m = (*env)->GetStaticMethodID(env, main, "main", "([Ljava/lang/String;)V");
    if (m == NULL) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    jobjectArray rest = (*env)->NewObjectArray(env, n - 1, string, NULL);
    for (jsize i = 1; i < n; i++)
        (*env)->SetObjectArrayElement(env, rest, i - 1, (*env)->GetObjectArrayElement(env, words, i));
    (*env)->CallStaticVoidMethod(env, main, m, rest);
    return JNI_TRUE;
}

/* ---- COM.ibm.jempower.beans.CallbackAdapter ---- */

JNIEXPORT void JNICALL
Java_COM_ibm_jempower_beans_CallbackAdapter_pInvokeCallback(JNIEnv *env, jobject self, jint cb,
        jobject source, jstring method, jobject event) {
    jclass c = (*env)->GetObjectClass(env, event);
    jstring cname = (*env)->CallObjectMethod(env, c,
            (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Class"), "getName", "()Ljava/lang/String;"));
    const char *m = str(env, method), *e = str(env, cname);
    say("host: callback %d %s %s", cb, m, e);
    str_done(env, method, m);
    str_done(env, cname, e);
}

/* ---- the database folder ---- */

/* Open attachments and output streams; index + 1 is the id or handle. */
static struct {
    char *path;
    jobject owner;   /* the NotesDatabaseThread that opened it, for input objects */
    FILE *out;       /* for output streams */
} objects[MAX_OBJECTS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int slot_add(char *path, jobject owner, FILE *out) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_OBJECTS; i++) {
        if (objects[i].path == NULL) {
            objects[i].path = path;
            objects[i].owner = owner;
            objects[i].out = out;
            pthread_mutex_unlock(&lock);
            return i + 1;
        }
    }
    pthread_mutex_unlock(&lock);
    free(path);
    return 0;
}

static char *slot_path(int id) {
    return id > 0 && id <= MAX_OBJECTS ? objects[id - 1].path : NULL;
}

static void slot_free(JNIEnv *env, int i) {
    free(objects[i].path);
    if (objects[i].owner != NULL)
        (*env)->DeleteGlobalRef(env, objects[i].owner);
    memset(&objects[i], 0, sizeof objects[i]);
}

/* notes.dir/<server>/<database>/<unid>, the database's backslashes read as slashes. */
static char *note_dir(JNIEnv *env, jstring server, jstring db, jstring unid) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jstring dir = (*env)->CallStaticObjectMethod(env, sys,
            (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"),
            (*env)->NewStringUTF(env, "notes.dir"));
    const char *d = str(env, dir), *s = str(env, server), *b = str(env, db), *u = str(env, unid);
    size_t len = strlen(d) + strlen(s) + strlen(b) + strlen(u) + 4;
    char *path = malloc(len);
    snprintf(path, len, "%s/%s/%s/%s", dir == NULL ? "." : d, s, b, u);
    for (char *p = path; *p; p++)
        if (*p == '\\')
            *p = '/';
    str_done(env, dir, d);
    str_done(env, server, s);
    str_done(env, db, b);
    str_done(env, unid, u);
    return path;
}

static char *join(const char *dir, JNIEnv *env, jstring name) {
    const char *n = str(env, name);
    size_t len = strlen(dir) + strlen(n) + 2;
    char *path = malloc(len);
    snprintf(path, len, "%s/%s", dir, n);
    str_done(env, name, n);
    return path;
}

static jstring field(JNIEnv *env, jobject self, const char *name) {
    return (*env)->GetObjectField(env, self,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "Ljava/lang/String;"));
}

static int is_dir(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

JNIEXPORT void JNICALL
Java_COM_ibm_JEmpower_applet_notes_NotesDatabaseThread_open(JNIEnv *env, jobject self, jstring server, jstring db, jstring unid) {
    char *dir = note_dir(env, server, db, unid);
    if (!is_dir(dir))
        throw_new(env, "java/io/IOException", dir);
    free(dir);
}

JNIEXPORT jint JNICALL
Java_COM_ibm_JEmpower_applet_notes_NotesDatabaseThread_openObject(JNIEnv *env, jobject self, jstring file) {
    char *dir = note_dir(env, field(env, self, "server"), field(env, self, "db"), field(env, self, "unid"));
    char *path = join(dir, env, file);
    struct stat st;
    if (stat(path, &st) == 0 && S_ISREG(st.st_mode)) {
        free(dir);
        return slot_add(path, (*env)->NewGlobalRef(env, self), NULL);
    }
    free(path);
    size_t len = strlen(dir) + sizeof REDIRECT + 1;
    char *marker = malloc(len), unid[256];
    snprintf(marker, len, "%s/%s", dir, REDIRECT);
    FILE *f = fopen(marker, "r");
    if (f != NULL && fscanf(f, "%255s", unid) == 1)
        throw_new(env, "COM/ibm/JEmpower/applet/notes/NotesRedirectionException", unid);
    else
        throw_new(env, "java/io/IOException", dir);
    if (f != NULL)
        fclose(f);
    free(marker);
    free(dir);
    return 0;
}

JNIEXPORT jlong JNICALL
Java_COM_ibm_JEmpower_applet_notes_NotesDatabaseThread_getObjectLength(JNIEnv *env, jobject self, jint id) {
    struct stat st;
    char *path = slot_path(id);
    return path != NULL && stat(path, &st) == 0 ? st.st_size : 0;
}

JNIEXPORT void JNICALL
Java_COM_ibm_JEmpower_applet_notes_NotesDatabaseThread_fillBuffer(JNIEnv *env, jobject self, jint id,
        jlong start, jlong length, jbyteArray buffer) {
    char *path = slot_path(id);
    FILE *f = path == NULL ? NULL : fopen(path, "rb");
    if (f == NULL)
        return;
    char *bytes = malloc(length > 0 ? length : 1);
    fseek(f, start, SEEK_SET);
    size_t n = fread(bytes, 1, length, f);
    fclose(f);
    (*env)->SetByteArrayRegion(env, buffer, 0, n, (jbyte *) bytes);
    free(bytes);
}

JNIEXPORT void JNICALL
Java_COM_ibm_JEmpower_applet_notes_NotesDatabaseThread_close(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_OBJECTS; i++)
        if (objects[i].owner != NULL && (*env)->IsSameObject(env, objects[i].owner, self))
            slot_free(env, i);
    pthread_mutex_unlock(&lock);
}

/* ---- COM.ibm.JEmpower.applet.notes.NotesAttOutputStream ---- */

static jint handle(JNIEnv *env, jobject self) {
    return (*env)->GetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "hStream", "I"));
}

JNIEXPORT jint JNICALL
Java_COM_ibm_JEmpower_applet_notes_NotesAttOutputStream_openStream(JNIEnv *env, jobject self, jstring server,
        jstring db, jstring name, jstring unid) {
    char *dir = note_dir(env, server, db, unid);
    char msg[4096];
    for (char *p = dir + 1; *p; p++) {  /* make the note's folder and those above it */
        if (*p == '/') {
            *p = 0;
            mkdir(dir, 0777);
            *p = '/';
        }
    }
    mkdir(dir, 0777);
    char *path = join(dir, env, name);
    free(dir);
    FILE *f = fopen(path, "wb");
    if (f == NULL) {
        snprintf(msg, sizeof msg, "%s: %s", path, strerror(errno));
        free(path);
        throw_new(env, "java/io/IOException", msg);
        return 0;
    }
    jint h = slot_add(path, NULL, f);
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "objectID", "I"), h);
    return h;
}

JNIEXPORT void JNICALL
Java_COM_ibm_JEmpower_applet_notes_NotesAttOutputStream_writeBuffer(JNIEnv *env, jobject self, jbyteArray b,
        jlong off, jlong len) {
    jint h = handle(env, self);
    if (slot_path(h) == NULL)
        return;
    jbyte *bytes = (*env)->GetByteArrayElements(env, b, NULL);
    fwrite(bytes + off, 1, len, objects[h - 1].out);
    (*env)->ReleaseByteArrayElements(env, b, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL
Java_COM_ibm_JEmpower_applet_notes_NotesAttOutputStream_closeStream(JNIEnv *env, jobject self) {
    jint h = handle(env, self);
    if (slot_path(h) == NULL)
        return;
    pthread_mutex_lock(&lock);
    fclose(objects[h - 1].out);
    slot_free(env, h - 1);
    pthread_mutex_unlock(&lock);
}
