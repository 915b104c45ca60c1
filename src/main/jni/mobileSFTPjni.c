/*
 * mobileSFTPjni: the SFTP engine behind cytatec.feng.gao.MobileSFTPAPIs, over libssh2.
 *
 * SFTPInit keeps where to connect, SFTPSend queues a command, and SFTPPumpMessage runs one
 * session on the calling ("pumper") thread: it connects, asks for the password, then runs the
 * queued commands in order. Every answer goes to MobileSFTPAPIs.onReceivedData from that thread.
 * Codes are those of lanlerel.feng.gao.ECommand; fields of an argument are joined with "!@#".
 */
#include <jni.h>
#include <libssh2.h>
#include <libssh2_sftp.h>

#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

enum {
    PASSWORD = 0, CD = 1, CLOSE = 3, DIR_ = 5, EXIT = 6, GET = 7, LCD = 9, LS = 11, MGET = 12,
    MKDIR = 13, MPUT = 14, MV = 15, PUT = 17, QUIT = 19, REN = 21, RM = 23, RMDIR = 24,
    HOMEDIR = 25, CMD_UPDATE = 26, CMD_COMPLETED = 28, CMD_FATA_ERR = 29, CMD_FAILED = 30
};
#define DELIM "!@#"
#define CHUNK 32768

typedef struct Command { int code; char *data; struct Command *next; } Command;
typedef struct { char name[512]; int dir; } Entry;

/* Shared between the threads that call SFTPInit and SFTPSend and the pumper. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queued = PTHREAD_COND_INITIALIZER;
static Command *head, *tail;
static char host[256], user[256];
static int port, generation;

/* One session per pumper thread; a new SFTPInit ends the one before. */
static __thread JNIEnv *env;
static __thread jclass apis;
static __thread LIBSSH2_SESSION *session;
static __thread LIBSSH2_SFTP *sftp;
static __thread char cwd[PATH_MAX], lcwd[PATH_MAX], why[PATH_MAX + 256];

static void notify(int code, const char *text)
{
    jfieldID field = (*env)->GetStaticFieldID(env, apis, "onReceivedData", "Lcytatec/feng/gao/SFTPNotifications;");
    jobject handler = (*env)->GetStaticObjectField(env, apis, field);
    if (handler == NULL)
        return;
    jclass type = (*env)->GetObjectClass(env, handler);
    jmethodID method = (*env)->GetMethodID(env, type, "notificationHandler", "(ILjava/lang/String;)V");
    jstring message = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, handler, method, code, message);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, message);
    (*env)->DeleteLocalRef(env, type);
    (*env)->DeleteLocalRef(env, handler);
}

static void complete(int code)
{
    char text[16];
    snprintf(text, sizeof text, "%d", code);
    notify(CMD_COMPLETED, text);
}

static void free_command(Command *command)
{
    free(command->data);
    free(command);
}

static void clear_queue(void)
{
    while (head) {
        Command *next = head->next;
        free_command(head);
        head = next;
    }
    tail = NULL;
}

/* The next queued command, or NULL once another session has been started. */
static Command *next_command(int mine)
{
    pthread_mutex_lock(&lock);
    while (head == NULL && generation == mine)
        pthread_cond_wait(&queued, &lock);
    Command *command = NULL;
    if (generation == mine) {
        command = head;
        head = head->next;
        if (head == NULL)
            tail = NULL;
    }
    pthread_mutex_unlock(&lock);
    return command;
}

/* The error of the last SFTP call, as text. */
static int sftp_fail(const char *path)
{
    static const char *status[] = { "OK", "End of file", "No such file", "Permission denied", "Failure",
        "Bad message", "No connection", "Connection lost", "Operation unsupported" };
    char *message;
    unsigned long code = libssh2_sftp_last_error(sftp);
    libssh2_session_last_error(session, &message, NULL, 0);
    if (libssh2_session_last_errno(session) == LIBSSH2_ERROR_SFTP_PROTOCOL && code < 9)
        message = (char *) status[code];
    snprintf(why, sizeof why, "%s: %s", path, message);
    return -1;
}

static int sys_fail(const char *path)
{
    snprintf(why, sizeof why, "%s: %s", path, strerror(errno));
    return -1;
}

/* Splits s at its first delimiter and returns the field after it ("" when there is none). */
static char *split(char *s)
{
    char *at = strstr(s, DELIM);
    if (at == NULL)
        return s + strlen(s);
    *at = '\0';
    return at + strlen(DELIM);
}

static void join(char *out, const char *folder, const char *name)
{
    size_t n = strlen(folder);
    snprintf(out, PATH_MAX, "%s%s%s", folder, (n && folder[n - 1] == '/') ? "" : "/", name);
}

/* A relative remote path is taken from the current remote folder. */
static void remote_path(char *out, const char *path)
{
    if (path[0] == '/')
        snprintf(out, PATH_MAX, "%s", path);
    else
        join(out, cwd, path);
}

static const char *base_name(const char *path)
{
    const char *slash = strrchr(path, '/');
    return slash ? slash + 1 : path;
}

static int remote_is_dir(const char *path)
{
    LIBSSH2_SFTP_ATTRIBUTES attrs;
    return libssh2_sftp_stat(sftp, path, &attrs) == 0 && LIBSSH2_SFTP_S_ISDIR(attrs.permissions);
}

/* Reads a remote folder without "." and ".."; the caller frees *entries. */
static int read_remote_dir(const char *path, Entry **entries, int *count)
{
    LIBSSH2_SFTP_HANDLE *handle = libssh2_sftp_opendir(sftp, path);
    if (handle == NULL)
        return sftp_fail(path);
    LIBSSH2_SFTP_ATTRIBUTES attrs;
    char name[512];
    int size = 16, rc;
    *count = 0;
    *entries = malloc(size * sizeof(Entry));
    while ((rc = libssh2_sftp_readdir(handle, name, sizeof name, &attrs)) > 0) {
        if (!strcmp(name, ".") || !strcmp(name, ".."))
            continue;
        if (*count == size)
            *entries = realloc(*entries, (size *= 2) * sizeof(Entry));
        snprintf((*entries)[*count].name, sizeof name, "%s", name);
        (*entries)[(*count)++].dir = LIBSSH2_SFTP_S_ISDIR(attrs.permissions);
    }
    libssh2_sftp_closedir(handle);
    if (rc < 0) {
        free(*entries);
        return sftp_fail(path);
    }
    return 0;
}

static int list(const char *path)
{
    LIBSSH2_SFTP_HANDLE *handle = libssh2_sftp_opendir(sftp, path);
    if (handle == NULL)
        return sftp_fail(path);
    LIBSSH2_SFTP_ATTRIBUTES attrs;
    char name[512], longentry[1024], line[sizeof name + sizeof longentry + 4];
    int rc;
    while ((rc = libssh2_sftp_readdir_ex(handle, name, sizeof name, longentry, sizeof longentry, &attrs)) > 0) {
        snprintf(line, sizeof line, "%s" DELIM "%s", longentry, name);
        notify(LS, line);
    }
    libssh2_sftp_closedir(handle);
    return rc < 0 ? sftp_fail(path) : 0;
}

static void progress(const char *verb, const char *path, long long bytes)
{
    char text[PATH_MAX + 64];
    snprintf(text, sizeof text, "%s %s: %lld bytes", verb, base_name(path), bytes);
    notify(CMD_UPDATE, text);
}

static int get_file(const char *remote, const char *local)
{
    LIBSSH2_SFTP_HANDLE *handle = libssh2_sftp_open(sftp, remote, LIBSSH2_FXF_READ, 0);
    if (handle == NULL)
        return sftp_fail(remote);
    FILE *out = fopen(local, "wb");
    if (out == NULL) {
        libssh2_sftp_close(handle);
        return sys_fail(local);
    }
    char buffer[CHUNK];
    long long total = 0, reported = 0;
    ssize_t n;
    int rc = 0;
    while ((n = libssh2_sftp_read(handle, buffer, sizeof buffer)) > 0) {
        if (fwrite(buffer, 1, n, out) != (size_t) n) {
            rc = sys_fail(local);
            break;
        }
        if ((total += n) - reported >= 8 * CHUNK)
            progress("Downloading", remote, reported = total);
    }
    if (n < 0)
        rc = sftp_fail(remote);
    if (fclose(out) && rc == 0)
        rc = sys_fail(local);
    libssh2_sftp_close(handle);
    if (rc == 0)
        progress("Downloaded", remote, total);
    return rc;
}

static int put_file(const char *local, const char *remote)
{
    FILE *in = fopen(local, "rb");
    if (in == NULL)
        return sys_fail(local);
    LIBSSH2_SFTP_HANDLE *handle = libssh2_sftp_open(sftp, remote,
            LIBSSH2_FXF_WRITE | LIBSSH2_FXF_CREAT | LIBSSH2_FXF_TRUNC, 0644);
    if (handle == NULL) {
        fclose(in);
        return sftp_fail(remote);
    }
    char buffer[CHUNK];
    long long total = 0, reported = 0;
    size_t n;
    int rc = 0;
    while (rc == 0 && (n = fread(buffer, 1, sizeof buffer, in)) > 0) {
        for (size_t done = 0; done < n; ) {
            ssize_t w = libssh2_sftp_write(handle, buffer + done, n - done);
            if (w < 0) {
                rc = sftp_fail(remote);
                break;
            }
            done += w;
        }
        if ((total += n) - reported >= 8 * CHUNK)
            progress("Uploading", local, reported = total);
    }
    if (rc == 0 && ferror(in))
        rc = sys_fail(local);
    fclose(in);
    libssh2_sftp_close(handle);
    if (rc == 0)
        progress("Uploaded", local, total);
    return rc;
}

static int get_tree(const char *remote, const char *local)
{
    if (mkdir(local, 0755) && errno != EEXIST)
        return sys_fail(local);
    Entry *entries;
    int count, rc = 0;
    if (read_remote_dir(remote, &entries, &count))
        return -1;
    for (int i = 0; rc == 0 && i < count; i++) {
        char from[PATH_MAX], to[PATH_MAX];
        join(from, remote, entries[i].name);
        join(to, local, entries[i].name);
        rc = entries[i].dir ? get_tree(from, to) : get_file(from, to);
    }
    free(entries);
    return rc;
}

static int put_tree(const char *local, const char *remote)
{
    if (libssh2_sftp_mkdir(sftp, remote, 0755) && !remote_is_dir(remote))
        return sftp_fail(remote);
    DIR *folder = opendir(local);
    if (folder == NULL)
        return sys_fail(local);
    struct dirent *entry;
    struct stat st;
    int rc = 0;
    while (rc == 0 && (entry = readdir(folder)) != NULL) {
        if (!strcmp(entry->d_name, ".") || !strcmp(entry->d_name, ".."))
            continue;
        char from[PATH_MAX], to[PATH_MAX];
        join(from, local, entry->d_name);
        join(to, remote, entry->d_name);
        if (stat(from, &st))
            rc = sys_fail(from);
        else
            rc = S_ISDIR(st.st_mode) ? put_tree(from, to) : put_file(from, to);
    }
    closedir(folder);
    return rc;
}

/* Deletes a remote folder with its contents. */
static int remove_tree(const char *path)
{
    Entry *entries;
    int count;
    if (read_remote_dir(path, &entries, &count))
        return -1;
    int rc = 0;
    for (int i = 0; rc == 0 && i < count; i++) {
        char child[PATH_MAX];
        join(child, path, entries[i].name);
        if (entries[i].dir)
            rc = remove_tree(child);
        else if (libssh2_sftp_unlink(sftp, child))
            rc = sftp_fail(child);
    }
    free(entries);
    if (rc == 0 && libssh2_sftp_rmdir(sftp, path))
        rc = sftp_fail(path);
    return rc;
}

/* cd PATH or PATH!@#silent: a silent one sends no cd back. */
static int change_dir(const char *path, const char *mode)
{
    char real[PATH_MAX];
    if (libssh2_sftp_realpath(sftp, path, real, sizeof real) < 0)
        return sftp_fail(path);
    if (!remote_is_dir(real)) {
        snprintf(why, sizeof why, "%s: Not a folder", real);
        return -1;
    }
    snprintf(cwd, sizeof cwd, "%s", real);
    if (strcmp(mode, "silent"))
        notify(CD, cwd);
    return 0;
}

/* Runs one command; returns 1 when it ends the session. */
static int run(int code, char *data)
{
    char path[PATH_MAX], other[PATH_MAX];
    char *second = split(data);
    int rc = 0, done = code;
    remote_path(path, data);
    switch (code) {
    case CLOSE:
    case QUIT:
    case EXIT:
        notify(code, "");
        return 1;
    case LS:
    case DIR_:
        rc = list(path);
        done = LS;
        break;
    case CD:
        rc = change_dir(path, second);
        break;
    case LCD:
        snprintf(lcwd, sizeof lcwd, "%s", data);
        return 0;
    case GET:
        rc = get_file(path, second);
        break;
    case PUT:
        remote_path(other, second);
        rc = put_file(data, other);
        break;
    case MGET:
        remote_path(path, second);
        join(other, lcwd, base_name(path));
        rc = get_tree(path, other);
        done = GET;
        break;
    case MPUT:
        join(other, cwd, base_name(second));
        rc = put_tree(second, other);
        done = PUT;
        break;
    case MKDIR:
        if (libssh2_sftp_mkdir(sftp, path, 0755))
            rc = sftp_fail(path);
        break;
    case RM:
        if (libssh2_sftp_unlink(sftp, path))
            rc = sftp_fail(path);
        break;
    case RMDIR:
        rc = remove_tree(path);
        break;
    case REN:
    case MV:
        remote_path(other, second);
        if (libssh2_sftp_rename(sftp, path, other))
            rc = sftp_fail(path);
        break;
    default:
        snprintf(why, sizeof why, "Unknown command %d", code);
        rc = -1;
    }
    if (rc)
        notify(CMD_FAILED, why);
    else
        complete(done);
    return 0;
}

static int open_socket(void)
{
    struct addrinfo hints, *found, *ai;
    char service[16];
    int sock = -1;
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    int rc = getaddrinfo(host, service, &hints, &found);
    if (rc) {
        snprintf(why, sizeof why, "Cannot find host %s: %s", host, gai_strerror(rc));
        return -1;
    }
    for (ai = found; ai != NULL && sock < 0; ai = ai->ai_next) {
        sock = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (sock >= 0 && connect(sock, ai->ai_addr, ai->ai_addrlen)) {
            snprintf(why, sizeof why, "Cannot connect to %s:%d: %s", host, port, strerror(errno));
            close(sock);
            sock = -1;
        }
    }
    freeaddrinfo(found);
    return sock;
}

/* Waits for the password; NULL when the session is to end instead. */
static Command *wait_password(int mine)
{
    Command *command;
    while ((command = next_command(mine)) != NULL) {
        if (command->code == PASSWORD)
            return command;
        int code = command->code;
        free_command(command);
        if (code == QUIT || code == CLOSE || code == EXIT) {
            notify(code, "");
            return NULL;
        }
    }
    return NULL;
}

JNIEXPORT jint JNICALL Java_cytatec_feng_gao_MobileSFTPAPIs_SFTPInit(JNIEnv *e, jclass c, jstring url, jstring username, jint p)
{
    const char *h = (*e)->GetStringUTFChars(e, url, NULL);
    const char *u = (*e)->GetStringUTFChars(e, username, NULL);
    pthread_mutex_lock(&lock);
    generation++;
    clear_queue();
    snprintf(host, sizeof host, "%s", h);
    snprintf(user, sizeof user, "%s", u);
    port = p;
    pthread_cond_broadcast(&queued);
    pthread_mutex_unlock(&lock);
    (*e)->ReleaseStringUTFChars(e, url, h);
    (*e)->ReleaseStringUTFChars(e, username, u);
    return 0;
}

JNIEXPORT jint JNICALL Java_cytatec_feng_gao_MobileSFTPAPIs_SFTPSend(JNIEnv *e, jclass c, jint code, jstring data)
{
    Command *command = malloc(sizeof(Command));
    const char *text = (*e)->GetStringUTFChars(e, data, NULL);
    command->code = code;
    command->data = strdup(text);
    command->next = NULL;
    (*e)->ReleaseStringUTFChars(e, data, text);
    pthread_mutex_lock(&lock);
    if (tail)
        tail->next = command;
    else
        head = command;
    tail = command;
    pthread_cond_broadcast(&queued);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_cytatec_feng_gao_MobileSFTPAPIs_SFTPPumpMessage(JNIEnv *e, jclass c)
{
    env = e;
    apis = c;
    pthread_mutex_lock(&lock);
    int mine = generation;
    pthread_mutex_unlock(&lock);

    int sock = open_socket();
    if (sock < 0) {
        notify(CMD_FATA_ERR, why);
        return;
    }
    char *message;
    Command *command = NULL;
    session = libssh2_session_init();
    if (libssh2_session_handshake(session, sock)) {
        libssh2_session_last_error(session, &message, NULL, 0);
        snprintf(why, sizeof why, "SSH handshake with %s:%d failed: %s", host, port, message);
        notify(CMD_FATA_ERR, why);
    }
    else {
        notify(PASSWORD, "");
        command = wait_password(mine);
    }
    if (command != NULL) {
        int failed = libssh2_userauth_password(session, user, command->data);
        free_command(command);
        if (failed) {
            snprintf(why, sizeof why, "Authentication failed for %s@%s", user, host);
            notify(CMD_FATA_ERR, why);
        }
        else if ((sftp = libssh2_sftp_init(session)) == NULL) {
            libssh2_session_last_error(session, &message, NULL, 0);
            snprintf(why, sizeof why, "Cannot start SFTP: %s", message);
            notify(CMD_FATA_ERR, why);
        }
        else if (libssh2_sftp_realpath(sftp, ".", cwd, sizeof cwd) < 0) {
            sftp_fail(".");
            notify(CMD_FATA_ERR, why);
        }
        else {
            notify(HOMEDIR, cwd);
            int end = 0;
            while (!end && (command = next_command(mine)) != NULL) {
                end = run(command->code, command->data);
                free_command(command);
            }
        }
        if (sftp)
            libssh2_sftp_shutdown(sftp);
        sftp = NULL;
    }
    libssh2_session_disconnect(session, "Bye");
    libssh2_session_free(session);
    session = NULL;
    close(sock);
}
