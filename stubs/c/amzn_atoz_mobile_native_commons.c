/*
 * Stand-in for the native metrics library amzn_atoz_mobile_native_commons (its UniFFI ABI, contract
 * version 26), which cannot be had here. It does the service's work on this machine: recorded
 * metric records are kept as JSON lines in a disk cache under the configured storage path (so they
 * survive a restart of the service), counted and measured, delivered on flush (and when the app
 * goes to the background) to a file named after the stream under the storage path, and wiped on
 * logout. It logs through the registered NativeLogger and refuses a bad config with KinesisError.
 */
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

typedef struct { uint64_t capacity; uint64_t len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;
typedef void (*LogFn)(uint64_t handle, RustBuffer level, RustBuffer tag, RustBuffer message,
                      void *out_return, RustCallStatus *status);
typedef void (*FreeFn)(uint64_t handle);
typedef struct { LogFn log; FreeFn uniffi_free; } VTableNativeLogger;

enum { LOG_DEBUG = 1, LOG_INFO, LOG_WARN, LOG_ERROR };
enum { ERR_CONFIG = 4, ERR_SERIALIZATION = 5, ERR_DISK_CACHE = 6, ERR_FLUSH = 8 };

typedef struct {
    int refs;
    char *storage;
    char *stream;
    uint64_t logger;
} Service;

static const VTableNativeLogger *logger_vtable;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- buffers ---- */

static RustBuffer buffer_of(const void *bytes, size_t len) {
    RustBuffer buf = {len ? len : 1, len, malloc(len ? len : 1)};
    if (len) memcpy(buf.data, bytes, len);
    return buf;
}

RustBuffer ffi_amzn_atoz_mobile_native_commons_rustbuffer_alloc(uint64_t size, RustCallStatus *status) {
    RustBuffer buf = {size ? size : 1, size, calloc(size ? size : 1, 1)};
    (void) status;
    return buf;
}

void ffi_amzn_atoz_mobile_native_commons_rustbuffer_free(RustBuffer buf, RustCallStatus *status) {
    (void) status;
    free(buf.data);
}

/* ---- reading the big-endian argument format ---- */

typedef struct { const uint8_t *p; uint64_t left; int bad; } Reader;

static uint64_t read_be(Reader *r, int n) {
    uint64_t v = 0;
    if (r->bad || r->left < (uint64_t) n) { r->bad = 1; return 0; }
    for (int i = 0; i < n; i++) v = (v << 8) | r->p[i];
    r->p += n;
    r->left -= n;
    return v;
}

/* A length-prefixed UTF-8 string, copied and NUL-terminated (NULL when the bytes run out). */
static char *read_str(Reader *r) {
    int32_t len = (int32_t) read_be(r, 4);
    if (r->bad || len < 0 || r->left < (uint64_t) len) { r->bad = 1; return NULL; }
    char *s = malloc(len + 1);
    memcpy(s, r->p, len);
    s[len] = 0;
    r->p += len;
    r->left -= len;
    return s;
}

static void skip_str(Reader *r) { free(read_str(r)); }

/* Option<T> of a fixed-size value: its value, or def when absent. */
static int64_t read_opt(Reader *r, int size, int64_t def) {
    return read_be(r, 1) ? (int64_t) read_be(r, size) : def;
}

/* ---- text ---- */

typedef struct { char *s; size_t len, cap; } Text;

static void put(Text *t, const char *s, size_t n) {
    if (t->len + n + 1 > t->cap) {
        t->cap = (t->len + n + 1) * 2;
        t->s = realloc(t->s, t->cap);
    }
    memcpy(t->s + t->len, s, n);
    t->len += n;
    t->s[t->len] = 0;
}

static void puts_(Text *t, const char *s) { put(t, s, strlen(s)); }

static void put_json_str(Text *t, const char *s) {
    char esc[8];
    puts_(t, "\"");
    for (; *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') { esc[0] = '\\'; esc[1] = c; put(t, esc, 2); }
        else if (c < 0x20) { snprintf(esc, sizeof esc, "\\u%04x", c); puts_(t, esc); }
        else put(t, (const char *) s, 1);
    }
    puts_(t, "\"");
}

/* ---- logging through the NativeLogger ---- */

static void log_line(uint64_t logger, int level, const char *fmt, ...) __attribute__((format(printf, 3, 4)));

static void log_line(uint64_t logger, int level, const char *fmt, ...) {
    char message[512];
    va_list args;
    va_start(args, fmt);
    vsnprintf(message, sizeof message, fmt, args);
    va_end(args);
    if (!logger_vtable || !logger_vtable->log) return;
    uint8_t lv[4] = {0, 0, 0, (uint8_t) level};
    uint8_t out_return = 0;
    RustCallStatus status;
    memset(&status, 0, sizeof status);
    logger_vtable->log(logger, buffer_of(lv, 4), buffer_of("NativeCommons", 13),
                       buffer_of(message, strlen(message)), &out_return, &status);
    if (status.code != 0) free(status.error_buf.data);
}

/* ---- status ---- */

static void set_error(RustCallStatus *status, int tag, const char *reason) {
    size_t len = strlen(reason);
    uint8_t *bytes = malloc(8 + len);
    for (int i = 0; i < 4; i++) bytes[i] = (uint8_t) (tag >> (24 - 8 * i));
    for (int i = 0; i < 4; i++) bytes[4 + i] = (uint8_t) (len >> (24 - 8 * i));
    memcpy(bytes + 8, reason, len);
    status->code = 1;
    status->error_buf = buffer_of(bytes, 8 + len);
    free(bytes);
}

/* ---- files ---- */

static char *path_of(const Service *s, const char *name) {
    Text t = {0};
    puts_(&t, s->storage);
    puts_(&t, "/");
    puts_(&t, name);
    return t.s;
}

static void cache_stats(const Service *s, int64_t *records, int64_t *bytes) {
    char *path = path_of(s, "metrics-cache.jsonl");
    FILE *f = fopen(path, "rb");
    *records = 0;
    *bytes = 0;
    if (f) {
        for (int c; (c = fgetc(f)) != EOF; (*bytes)++) {
            if (c == '\n') (*records)++;
        }
        fclose(f);
    }
    free(path);
}

/* Appends the cache to the stream's file and empties the cache; returns records sent or -1. */
static int64_t flush_cache(Service *s) {
    int64_t records, bytes;
    cache_stats(s, &records, &bytes);
    if (records == 0) return 0;
    char *cache = path_of(s, "metrics-cache.jsonl");
    Text name = {0};
    puts_(&name, s->stream);
    puts_(&name, ".stream.jsonl");
    char *stream = path_of(s, name.s);
    FILE *in = fopen(cache, "rb"), *out = fopen(stream, "ab");
    int64_t sent = -1;
    if (in && out) {
        char chunk[8192];
        size_t n;
        while ((n = fread(chunk, 1, sizeof chunk, in)) > 0) fwrite(chunk, 1, n, out);
        sent = fclose(out) == 0 ? records : -1;
        out = NULL;
    }
    if (in) fclose(in);
    if (out) fclose(out);
    if (sent >= 0) remove(cache);
    free(cache);
    free(stream);
    free(name.s);
    return sent;
}

static void release(Service *s) {
    if (--s->refs > 0) return;
    if (logger_vtable && logger_vtable->uniffi_free) logger_vtable->uniffi_free(s->logger);
    free(s->storage);
    free(s->stream);
    free(s);
}

/* ---- the API ---- */

uint32_t ffi_amzn_atoz_mobile_native_commons_uniffi_contract_version(void) { return 26; }
uint16_t uniffi_amzn_atoz_mobile_native_commons_checksum_func_hello_world(void) { return 11430; }
uint16_t uniffi_amzn_atoz_mobile_native_commons_checksum_method_metricsservice_cache_record_count(void) { return 54668; }
uint16_t uniffi_amzn_atoz_mobile_native_commons_checksum_method_metricsservice_cache_size_bytes(void) { return 58224; }
uint16_t uniffi_amzn_atoz_mobile_native_commons_checksum_method_metricsservice_flush(void) { return 55016; }
uint16_t uniffi_amzn_atoz_mobile_native_commons_checksum_method_metricsservice_on_background(void) { return 13245; }
uint16_t uniffi_amzn_atoz_mobile_native_commons_checksum_method_metricsservice_on_foreground(void) { return 43394; }
uint16_t uniffi_amzn_atoz_mobile_native_commons_checksum_method_metricsservice_on_logout(void) { return 19605; }
uint16_t uniffi_amzn_atoz_mobile_native_commons_checksum_method_metricsservice_record(void) { return 7225; }
uint16_t uniffi_amzn_atoz_mobile_native_commons_checksum_constructor_metricsservice_new(void) { return 31260; }
uint16_t uniffi_amzn_atoz_mobile_native_commons_checksum_method_nativelogger_log(void) { return 11974; }

void uniffi_amzn_atoz_mobile_native_commons_fn_init_callback_vtable_nativelogger(const VTableNativeLogger *vtable) {
    logger_vtable = vtable;
}

RustBuffer uniffi_amzn_atoz_mobile_native_commons_fn_func_hello_world(RustCallStatus *status) {
    (void) status;
    return buffer_of("Hello, World!", 13);
}

void *uniffi_amzn_atoz_mobile_native_commons_fn_constructor_metricsservice_new(RustBuffer config, uint64_t logger,
                                                                               RustCallStatus *status) {
    Reader r = {config.data, config.len, 0};
    char *pool = read_str(&r), *region = read_str(&r), *stream = read_str(&r);
    for (int i = 0; i < 8; i++) skip_str(&r);      /* device context: appId ... platformVersion */
    if (read_be(&r, 1)) skip_str(&r);              /* userAgent */
    skip_str(&r);                                  /* awsAccountId */
    char *storage = read_str(&r);
    if (read_be(&r, 1)) {                          /* DiskCacheConfig */
        read_opt(&r, 8, 0);
        read_opt(&r, 4, 0);
        read_opt(&r, 8, 0);
    }
    if (read_be(&r, 1)) {                          /* FlushConfig */
        read_opt(&r, 8, 0);
        read_opt(&r, 4, 0);
        read_opt(&r, 8, 0);
        read_opt(&r, 4, 0);
    }
    free(config.data);
    const char *problem = NULL;
    struct stat st;
    if (r.bad || r.left) problem = "config is malformed";
    else if (!*pool) problem = "identityPoolId is empty";
    else if (!*region) problem = "region is empty";
    else if (!*stream || strchr(stream, '/')) problem = "streamName must be a plain non-empty name";
    else if (!*storage) problem = "storagePath is empty";
    else if ((mkdir(storage, 0700) != 0 && (stat(storage, &st) != 0 || !S_ISDIR(st.st_mode)))
             || access(storage, W_OK) != 0) problem = "storagePath is not a writable directory";
    free(pool);
    free(region);
    Service *s = NULL;
    if (problem) {
        set_error(status, ERR_CONFIG, problem);
        log_line(logger, LOG_ERROR, "MetricsService refused its config: %s", problem);
        if (logger_vtable && logger_vtable->uniffi_free) logger_vtable->uniffi_free(logger);
        free(stream);
        free(storage);
    } else {
        s = calloc(1, sizeof *s);
        *s = (Service) {1, storage, stream, logger};
        int64_t records, bytes;
        cache_stats(s, &records, &bytes);
        log_line(logger, LOG_INFO, "MetricsService started for stream %s with %lld cached record(s)",
                 stream, (long long) records);
    }
    return s;
}

void *uniffi_amzn_atoz_mobile_native_commons_fn_clone_metricsservice(void *ptr, RustCallStatus *status) {
    (void) status;
    pthread_mutex_lock(&lock);
    ((Service *) ptr)->refs++;
    pthread_mutex_unlock(&lock);
    return ptr;
}

void uniffi_amzn_atoz_mobile_native_commons_fn_free_metricsservice(void *ptr, RustCallStatus *status) {
    (void) status;
    pthread_mutex_lock(&lock);
    release(ptr);
    pthread_mutex_unlock(&lock);
}

/* The cache's record count, or its size in bytes; consumes the caller's reference. */
static int64_t cache_figure(void *ptr, int want_bytes) {
    int64_t records, bytes;
    pthread_mutex_lock(&lock);
    cache_stats(ptr, &records, &bytes);
    release(ptr);
    pthread_mutex_unlock(&lock);
    return want_bytes ? bytes : records;
}

int64_t uniffi_amzn_atoz_mobile_native_commons_fn_method_metricsservice_cache_record_count(void *ptr, RustCallStatus *status) {
    (void) status;
    return cache_figure(ptr, 0);
}

int64_t uniffi_amzn_atoz_mobile_native_commons_fn_method_metricsservice_cache_size_bytes(void *ptr, RustCallStatus *status) {
    (void) status;
    return cache_figure(ptr, 1);
}

/* Sends the cache to the stream and logs the outcome; consumes the caller's reference. */
static void flush_and_log(Service *s, const char *why, RustCallStatus *status) {
    pthread_mutex_lock(&lock);
    int64_t sent = flush_cache(s);
    if (sent < 0) {
        set_error(status, ERR_FLUSH, "could not write the stream file");
        log_line(s->logger, LOG_ERROR, "Flush (%s) failed for stream %s", why, s->stream);
    } else {
        log_line(s->logger, LOG_INFO, "Flush (%s): %lld record(s) sent to stream %s", why, (long long) sent, s->stream);
    }
    release(s);
    pthread_mutex_unlock(&lock);
}

void uniffi_amzn_atoz_mobile_native_commons_fn_method_metricsservice_flush(void *ptr, RustCallStatus *status) {
    flush_and_log(ptr, "requested", status);
}

void uniffi_amzn_atoz_mobile_native_commons_fn_method_metricsservice_on_background(void *ptr, RustCallStatus *status) {
    flush_and_log(ptr, "background", status);
}

void uniffi_amzn_atoz_mobile_native_commons_fn_method_metricsservice_on_foreground(void *ptr, RustCallStatus *status) {
    (void) status;
    pthread_mutex_lock(&lock);
    log_line(((Service *) ptr)->logger, LOG_DEBUG, "App in foreground");
    release(ptr);
    pthread_mutex_unlock(&lock);
}

void uniffi_amzn_atoz_mobile_native_commons_fn_method_metricsservice_on_logout(void *ptr, RustCallStatus *status) {
    Service *s = ptr;
    pthread_mutex_lock(&lock);
    char *cache = path_of(s, "metrics-cache.jsonl");
    if (remove(cache) != 0 && access(cache, F_OK) == 0) {
        set_error(status, ERR_DISK_CACHE, "could not wipe the cache");
    } else {
        log_line(s->logger, LOG_INFO, "Cache wiped on logout");
    }
    free(cache);
    release(s);
    pthread_mutex_unlock(&lock);
}

void uniffi_amzn_atoz_mobile_native_commons_fn_method_metricsservice_record(void *ptr, RustBuffer records,
                                                                            RustCallStatus *status) {
    Service *s = ptr;
    Reader r = {records.data, records.len, 0};
    Text lines = {0};
    int32_t count = (int32_t) read_be(&r, 4);
    char number[64];
    for (int32_t i = 0; i < count && !r.bad; i++) {
        char *type = read_str(&r);
        int64_t timestamp = (int64_t) read_be(&r, 8);
        if (r.bad) { free(type); break; }
        puts_(&lines, "{\"event_type\":");
        put_json_str(&lines, type);
        free(type);
        snprintf(number, sizeof number, ",\"event_timestamp\":%lld,\"attributes\":{", (long long) timestamp);
        puts_(&lines, number);
        int32_t n = (int32_t) read_be(&r, 4);
        for (int32_t j = 0; j < n && !r.bad; j++) {
            char *k = read_str(&r), *v = read_str(&r);
            if (k && v) {
                if (j) puts_(&lines, ",");
                put_json_str(&lines, k);
                puts_(&lines, ":");
                put_json_str(&lines, v);
            }
            free(k);
            free(v);
        }
        puts_(&lines, "},\"metrics\":{");
        n = (int32_t) read_be(&r, 4);
        for (int32_t j = 0; j < n && !r.bad; j++) {
            char *k = read_str(&r);
            uint64_t bits = read_be(&r, 8);
            double v;
            memcpy(&v, &bits, sizeof v);
            if (k && !r.bad) {
                if (j) puts_(&lines, ",");
                put_json_str(&lines, k);
                if (isfinite(v)) snprintf(number, sizeof number, ":%.17g", v);
                else snprintf(number, sizeof number, ":null");
                puts_(&lines, number);
            }
            free(k);
        }
        puts_(&lines, "}}\n");
    }
    free(records.data);
    pthread_mutex_lock(&lock);
    if (r.bad || r.left || count < 0) {
        set_error(status, ERR_SERIALIZATION, "records are malformed");
    } else if (lines.len) {
        char *cache = path_of(s, "metrics-cache.jsonl");
        FILE *f = fopen(cache, "ab");
        int written = f && fwrite(lines.s, 1, lines.len, f) == lines.len;
        if (f && fclose(f) != 0) written = 0;
        if (!written) {
            set_error(status, ERR_DISK_CACHE, "could not write the cache");
        } else {
            log_line(s->logger, LOG_DEBUG, "Cached %d record(s)", count);
        }
        free(cache);
    }
    free(lines.s);
    release(s);
    pthread_mutex_unlock(&lock);
}
