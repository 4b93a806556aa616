/* Stand-in for the native engine libcfx_mobile (not available here): makes the CA with OpenSSL,
 * reads IPv4 packets from the tunnel fd, and sends each plain-HTTP request it sees to ingest. */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <poll.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/time.h>
#include <unistd.h>
#include <curl/curl.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/x509v3.h>

#define KEEP 50

typedef struct { char key[24], method[12], host[256], path[1024], fields[2048]; int authed, sent; long long at; } Ev;
typedef struct { char *p; size_t n, cap; } Buf;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_t thread;
static int running, stopping, tun = -1, full, logging;
static char storage[1024] = ".", api[1024], wf[256], tok[1024];
static long flows, tls_flows, ca_rejected, flow_errors, events, sent, rejected, failed, quic;
static char last_event[1300], last_error[256];
static Ev ring[KEEP];

#define LOG(...) do { if (logging) fprintf(stderr, "cfx_mobile: " __VA_ARGS__), fputc('\n', stderr); } while (0)

// ─── a growing text buffer and JSON strings ──

static void put(Buf *b, const char *fmt, ...) {
    va_list a;
    for (;;) {
        va_start(a, fmt);
        int k = vsnprintf(b->p ? b->p + b->n : NULL, b->p ? b->cap - b->n : 0, fmt, a);
        va_end(a);
        if (b->p && b->n + k < b->cap) { b->n += k; return; }
        b->cap = (b->n + k + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
}

/* Quoted JSON string of s[0..len); all non-ASCII goes out as \u escapes, so the text is plain ASCII
 * (safe for NewStringUTF); bytes that are not UTF-8 are read as Latin-1. */
static void esc(Buf *b, const char *s, size_t len) {
    const unsigned char *u = (const unsigned char *)s;
    put(b, "\"");
    for (size_t i = 0; i < len; i++) {
        unsigned c = u[i];
        if (c == '"' || c == '\\') put(b, "\\%c", c);
        else if (c < 0x20) put(b, "\\u%04x", c);
        else if (c < 0x80) put(b, "%c", c);
        else {
            int n = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0, ok = n && i + n < len;
            unsigned cp = c & (0x3F >> n);
            for (int j = 1; ok && j <= n; j++) ok = (u[i + j] & 0xC0) == 0x80, cp = cp << 6 | (u[i + j] & 0x3F);
            if (!ok || cp > 0x10FFFF) { put(b, "\\u%04x", c); continue; }
            if (cp > 0xFFFF) put(b, "\\u%04x\\u%04x", 0xD800 + ((cp - 0x10000) >> 10), 0xDC00 + ((cp - 0x10000) & 0x3FF));
            else put(b, "\\u%04x", cp);
            i += n;
        }
    }
    put(b, "\"");
}

/* One event as JSON; `sent` only in the app's list. */
static void ev_json(Buf *b, const Ev *e, int with_sent) {
    put(b, "{\"key\":\"%s\",\"method\":\"%s\",\"host\":", e->key, e->method);
    esc(b, e->host, strlen(e->host));
    put(b, ",\"path\":");
    esc(b, e->path, strlen(e->path));
    put(b, ",\"status\":null,\"body_fields\":%s,\"authed\":%s,\"at_ms\":%lld", e->fields, e->authed ? "true" : "false", e->at);
    if (with_sent) put(b, ",\"sent\":%s}", e->sent ? "true" : "false");
}

static long long now_ms(void) {
    struct timeval tv; gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000LL + tv.tv_usec / 1000;
}

// ─── the CA ──

static char *slurp(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    rewind(f);
    char *s = calloc(n + 1, 1);
    n = fread(s, 1, n, f);
    fclose(f);
    return s;
}

/* The CA in storage/ca.pem (key in ca.key); made anew when either file is gone. */
static char *ca_pem(void) {
    char pem[1100], keyp[1100];
    snprintf(pem, sizeof pem, "%s/ca.pem", storage);
    snprintf(keyp, sizeof keyp, "%s/ca.key", storage);
    if (access(pem, R_OK) == 0 && access(keyp, R_OK) == 0) return slurp(pem);

    EVP_PKEY *key = EVP_EC_gen("P-256");
    X509 *x = X509_new();
    X509_set_version(x, 2);
    ASN1_INTEGER_set_int64(X509_get_serialNumber(x), now_ms());
    X509_gmtime_adj(X509_getm_notBefore(x), -3600);
    X509_gmtime_adj(X509_getm_notAfter(x), 10L * 365 * 24 * 3600);
    X509_NAME *name = X509_get_subject_name(x);
    X509_NAME_add_entry_by_txt(name, "CN", MBSTRING_ASC, (const unsigned char *)"Torvarex Mobile CA", -1, -1, 0);
    X509_set_issuer_name(x, name);
    X509_set_pubkey(x, key);
    X509V3_CTX ctx;
    X509V3_set_ctx(&ctx, x, x, NULL, NULL, 0);
    const char *exts[][2] = {{"basicConstraints", "critical,CA:TRUE"}, {"keyUsage", "critical,keyCertSign,cRLSign"},
                             {"subjectKeyIdentifier", "hash"}};
    for (int i = 0; i < 3; i++) {
        X509_EXTENSION *e = X509V3_EXT_nconf(NULL, &ctx, exts[i][0], exts[i][1]);
        X509_add_ext(x, e, -1);
        X509_EXTENSION_free(e);
    }
    X509_sign(x, key, EVP_sha256());
    FILE *f = fopen(keyp, "wb");
    if (f) { PEM_write_PrivateKey(f, key, NULL, NULL, 0, NULL, NULL); fclose(f); }
    f = fopen(pem, "wb");
    if (f) { PEM_write_X509(f, x); fclose(f); } else LOG("cannot write %s", pem);
    X509_free(x);
    EVP_PKEY_free(key);
    return slurp(pem);
}

// ─── HTTP requests seen in TCP payloads ──

static size_t sink(char *p, size_t s, size_t n, void *u) { return s * n; }

/* POST one event to ingest and count the answer. */
static void ingest(const char *key, const char *json) {
    char url[1100], auth[1100], wfh[300];
    snprintf(url, sizeof url, "%s/api/v1/mobile/ingest", api);
    snprintf(auth, sizeof auth, "Authorization: Bearer %s", tok);
    snprintf(wfh, sizeof wfh, "X-Workflow-Id: %s", wf);
    struct curl_slist *h = curl_slist_append(NULL, auth);
    h = curl_slist_append(h, wfh);
    h = curl_slist_append(h, "Content-Type: application/json");
    CURL *c = curl_easy_init();
    curl_easy_setopt(c, CURLOPT_URL, url);
    curl_easy_setopt(c, CURLOPT_HTTPHEADER, h);
    curl_easy_setopt(c, CURLOPT_POSTFIELDS, json);
    curl_easy_setopt(c, CURLOPT_WRITEFUNCTION, sink);
    curl_easy_setopt(c, CURLOPT_TIMEOUT, 5L);
    curl_easy_setopt(c, CURLOPT_NOSIGNAL, 1L);
    CURLcode rc = curl_easy_perform(c);
    long status = 0;
    curl_easy_getinfo(c, CURLINFO_RESPONSE_CODE, &status);
    curl_easy_cleanup(c);
    curl_slist_free_all(h);
    pthread_mutex_lock(&mu);
    if (rc == CURLE_OK && status / 100 == 2) {
        sent++;
        for (int i = 0; i < KEEP; i++) if (!strcmp(ring[i].key, key)) ring[i].sent = 1;
    } else {
        // 401/403: the token is refused; anything else: the server could not be reached or failed
        if (rc == CURLE_OK && (status == 401 || status == 403)) rejected++; else failed++;
        if (rc != CURLE_OK) snprintf(last_error, sizeof last_error, "%s", curl_easy_strerror(rc));
        else snprintf(last_error, sizeof last_error, "ingest answered HTTP %ld", status);
        LOG("ingest: %s", last_error);
    }
    pthread_mutex_unlock(&mu);
}

/* Header value (trimmed) of `name` in the header block, or NULL. */
static const char *header(char *head, const char *name, size_t *len) {
    size_t nl = strlen(name);
    for (char *l = strstr(head, "\r\n"); l; l = strstr(l + 2, "\r\n")) {
        char *s = l + 2;
        if (!strncasecmp(s, name, nl) && s[nl] == ':') {
            s += nl + 1;
            while (*s == ' ' || *s == '\t') s++;
            char *e = strstr(s, "\r\n");
            *len = e ? (size_t)(e - s) : strlen(s);
            return s;
        }
    }
    return NULL;
}

static void add_field(Buf *f, const char *s, size_t len) {
    if (f->n > 1) put(f, ",");
    esc(f, s, len);
}

/* Top-level keys of a JSON object body. */
static void json_keys(Buf *f, const char *s) {
    int depth = 0;
    for (; *s; s++) {
        if (*s == '"') {
            const char *start = ++s;
            while (*s && *s != '"') { if (*s == '\\' && s[1]) s++; s++; }
            if (!*s) return;
            const char *after = s + 1;
            while (*after == ' ' || *after == '\t' || *after == '\r' || *after == '\n') after++;
            if (depth == 1 && *after == ':') add_field(f, start, s - start);
        } else if (*s == '{' || *s == '[') depth++;
        else if (*s == '}' || *s == ']') depth--;
    }
}

/* Keys of an x-www-form-urlencoded body, %XX and '+' decoded. */
static void form_keys(Buf *f, const char *s) {
    while (*s) {
        size_t n = strcspn(s, "&"), k = strcspn(s, "=");
        if (k > n) k = n;
        char key[512]; size_t o = 0;
        for (size_t i = 0; i < k && o < sizeof key - 1; i++) {
            unsigned v;
            if (s[i] == '+') key[o++] = ' ';
            else if (s[i] == '%' && i + 2 < k && sscanf(s + i + 1, "%2x", &v) == 1) { key[o++] = (char)v; i += 2; }
            else key[o++] = s[i];
        }
        if (o) add_field(f, key, o);
        s += n + (s[n] == '&');
    }
}

static void http(const char *payload, size_t len) {
    static const char *methods[] = {"GET", "POST", "PUT", "PATCH", "DELETE", "HEAD", "OPTIONS"};
    const char *m = NULL;
    for (int i = 0; i < 7 && !m; i++) {
        size_t k = strlen(methods[i]);
        if (len > k && !memcmp(payload, methods[i], k) && payload[k] == ' ') m = methods[i];
    }
    if (!m) return;
    char *req = strndup(payload, len);
    char *target = req + strlen(m) + 1, *sp = strchr(target, ' '), *eol = strstr(req, "\r\n");
    if (!sp || !eol || sp > eol) { free(req); return; }
    *sp = 0;
    char *body = strstr(eol, "\r\n\r\n");
    if (body) { body[2] = 0; body += 4; } else body = req + strlen(req);   // head ends at its last CRLF
    size_t hl = 0, al = 0, cl = 0;
    const char *host = header(eol, "Host", &hl), *ctype = header(eol, "Content-Type", &cl);
    int authed = header(eol, "Authorization", &al) != NULL;

    Ev e = {.authed = authed, .at = now_ms()};
    Buf fields = {0};
    put(&fields, "[");
    const char *b = body + strspn(body, " \t\r\n");
    if (*b == '{') json_keys(&fields, b);
    else if (ctype && memmem(ctype, cl, "x-www-form-urlencoded", 21)) form_keys(&fields, b);
    put(&fields, "]");
    snprintf(e.method, sizeof e.method, "%s", m);
    snprintf(e.host, sizeof e.host, "%.*s", (int)(host ? hl : 0), host ? host : "");
    snprintf(e.path, sizeof e.path, "%s", target);
    snprintf(e.fields, sizeof e.fields, "%s", fields.n < sizeof e.fields ? fields.p : "[]");

    pthread_mutex_lock(&mu);
    events++;
    snprintf(e.key, sizeof e.key, "%ld", events);
    ring[(events - 1) % KEEP] = e;
    snprintf(last_event, sizeof last_event, "%s %s%s", e.method, e.host, e.path);
    pthread_mutex_unlock(&mu);

    Buf j = {0};
    ev_json(&j, &e, 0);
    if (full) {
        put(&j, ",\"headers\":");
        esc(&j, eol + 2, strlen(eol + 2));
        put(&j, ",\"body\":");
        esc(&j, body, strlen(body));
    }
    put(&j, "}");
    ingest(e.key, j.p);
    free(j.p); free(fields.p); free(req);
}

// ─── packets ──

/* One IPv4 packet (20 bytes or more): count flows and QUIC, look for HTTP in TCP payloads. */
static void packet(const unsigned char *p, size_t len) {
    size_t ihl = (p[0] & 15) * 4;
    if (p[0] >> 4 != 4 || ihl < 20 || len < ihl + 8) return;
    const unsigned char *l4 = p + ihl;
    int tcp = p[9] == 6 && len >= ihl + 20, dport = l4[2] << 8 | l4[3];
    pthread_mutex_lock(&mu);
    if (p[9] == 17 && dport == 443) quic++;
    if (tcp && (l4[13] & 0x12) == 0x02) flows++, tls_flows += dport == 443;   // SYN without ACK opens a flow
    pthread_mutex_unlock(&mu);
    size_t off = ihl + (l4[12] >> 4) * 4;
    if (tcp && off < len) http((const char *)p + off, len - off);
}

/* Reads packets until stopped; nothing to read (0 or EAGAIN) means wait a little. */
static void *reader(void *arg) {
    static unsigned char buf[131072];
    size_t have = 0;
    while (!__atomic_load_n(&stopping, __ATOMIC_SEQ_CST)) {
        struct pollfd pf = {tun, POLLIN, 0};
        ssize_t n = poll(&pf, 1, 20) > 0 ? read(tun, buf + have, sizeof buf - have) : -1;
        if (n <= 0) { usleep(20000); continue; }
        have += n;
        // A read may hold several packets, or part of one (the rest comes with the next read).
        size_t at = 0;
        while (have - at >= 20) {
            size_t total = buf[at] >> 4 == 4 ? (size_t)(buf[at + 2] << 8 | buf[at + 3]) : have - at;
            if (total < 20) total = have - at;
            if (total > have - at) break;
            packet(buf + at, total);
            at += total;
        }
        memmove(buf, buf + at, have - at);
        have -= at;
        if (have == sizeof buf) have = 0;
    }
    return NULL;
}

// ─── JNI ──

#define JNI(type, name) JNIEXPORT type JNICALL Java_io_torvarex_mobile_Native_##name

static void copy(JNIEnv *env, jstring s, char *out, size_t cap) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, cap, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static jstring out(JNIEnv *env, Buf *b) {
    jstring s = (*env)->NewStringUTF(env, b->p);
    free(b->p);
    return s;
}

static void curl_init(void) { curl_global_init(CURL_GLOBAL_DEFAULT); }

JNI(void, initLogging)(JNIEnv *env, jobject self) {
    logging = 1;
    LOG("engine stand-in loaded");
}

JNI(void, setStorageDir)(JNIEnv *env, jobject self, jstring dir) {
    pthread_mutex_lock(&mu);
    copy(env, dir, storage, sizeof storage);
    pthread_mutex_unlock(&mu);
}

JNI(jstring, generateCaPem)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mu);
    char *pem = ca_pem();
    pthread_mutex_unlock(&mu);
    Buf b = {pem, 0, 0};
    if (!pem) put(&b, "%s", "");
    return out(env, &b);
}

JNI(void, stopCapture)(JNIEnv *env, jobject self) {
    if (!running) return;
    __atomic_store_n(&stopping, 1, __ATOMIC_SEQ_CST);
    pthread_join(thread, NULL);
    close(tun);
    tun = -1;
    running = 0;
}

JNI(jboolean, startCapture)(JNIEnv *env, jobject self, jint fd, jstring apiUrl, jstring workflowId, jstring token,
                            jboolean allowFull) {
    static pthread_once_t once = PTHREAD_ONCE_INIT;
    pthread_once(&once, curl_init);
    Java_io_torvarex_mobile_Native_stopCapture(env, self);
    int d = dup(fd);
    if (d < 0) { LOG("dup(%d) failed", fd); return JNI_FALSE; }
    pthread_mutex_lock(&mu);
    copy(env, apiUrl, api, sizeof api);
    copy(env, workflowId, wf, sizeof wf);
    copy(env, token, tok, sizeof tok);
    full = allowFull;   // counters start again with each capture
    flows = tls_flows = ca_rejected = flow_errors = events = sent = rejected = failed = quic = 0;
    last_event[0] = last_error[0] = 0;
    memset(ring, 0, sizeof ring);
    pthread_mutex_unlock(&mu);
    tun = d;
    stopping = 0;
    if (pthread_create(&thread, NULL, reader, NULL)) { close(d); tun = -1; return JNI_FALSE; }
    running = 1;
    return JNI_TRUE;
}

JNI(jstring, captureStats)(JNIEnv *env, jobject self) {
    Buf b = {0};
    pthread_mutex_lock(&mu);
    put(&b, "{\"flows\":%ld,\"tls_flows\":%ld,\"ca_rejected\":%ld,\"flow_errors\":%ld,\"events\":%ld,\"ingest_sent\":%ld,"
            "\"ingest_rejected\":%ld,\"ingest_failed\":%ld,\"quic_dropped\":%ld,\"last_event\":",
        flows, tls_flows, ca_rejected, flow_errors, events, sent, rejected, failed, quic);
    esc(&b, last_event, strlen(last_event));
    put(&b, ",\"last_error\":");
    esc(&b, last_error, strlen(last_error));
    put(&b, "}");
    pthread_mutex_unlock(&mu);
    return out(env, &b);
}

JNI(jstring, recentRequests)(JNIEnv *env, jobject self) {
    Buf b = {0};
    put(&b, "[");
    pthread_mutex_lock(&mu);
    long kept = events < KEEP ? events : KEEP;
    for (long i = 0; i < kept; i++) {
        if (i) put(&b, ",");
        ev_json(&b, &ring[(events - 1 - i) % KEEP], 1);
    }
    pthread_mutex_unlock(&mu);
    put(&b, "]");
    return out(env, &b);
}
