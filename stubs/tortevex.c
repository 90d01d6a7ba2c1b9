/*
 * Stand-in for the native tortevex library, which can't be had here. It exports the C functions
 * that the Kotlin bindings call through JNA and does their work for real, in memory, for the life of
 * the process: Ed25519 key pairs derived from words (OpenSSL's libcrypto), JWTs signed with them, and
 * the DID registry itself, kept in memory behind one mutex, with no network. A future is not ready on
 * its first poll, which calls the waker; the second poll does the work.
 */
#include <openssl/evp.h>
#include <openssl/sha.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct { int32_t capacity; int32_t len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;
typedef struct { int32_t hash; } Env;
typedef void (*Waker)(Env *);

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

RustBuffer ffi_shiki_did_1a6a_rustbuffer_alloc(int32_t size, RustCallStatus *status) {
    RustBuffer buffer = { size, size, malloc(size > 0 ? size : 1) };
    return buffer;
}

void ffi_shiki_did_1a6a_rustbuffer_free(RustBuffer buffer, RustCallStatus *status) {
    free(buffer.data);
}

/* Bytes built up for a buffer handed back to the caller. */
typedef struct { uint8_t *data; int32_t len, cap; } Writer;

static void put(Writer *w, const void *bytes, size_t n) {
    if (w->len + (int32_t)n > w->cap) {
        w->cap = (w->len + (int32_t)n) * 2 + 16;
        w->data = realloc(w->data, w->cap);
    }
    memcpy(w->data + w->len, bytes, n);
    w->len += (int32_t)n;
}

static void put_text(Writer *w, const char *text) { put(w, text, strlen(text)); }

static void put_i32(Writer *w, int32_t value) {
    uint8_t bytes[4] = { value >> 24, value >> 16, value >> 8, value };
    put(w, bytes, 4);
}

static void put_string(Writer *w, const char *text) {
    put_i32(w, (int32_t)strlen(text));
    put_text(w, text);
}

static RustBuffer to_buffer(Writer *w) {
    if (!w->data) w->data = malloc(1);
    RustBuffer buffer = { w->cap, w->len, w->data };
    return buffer;
}

static void fail(RustCallStatus *status, const char *message) {
    Writer w = { 0 };
    put_text(&w, message);
    status->code = 1;
    status->error_buf = to_buffer(&w);
}

/* Reads the big-endian wire form of a buffer passed in. */
typedef struct { const uint8_t *p; int32_t left; } Reader;

static int64_t read_int(Reader *r, int size) {
    int64_t value = 0;
    for (int i = 0; i < size && r->left > 0; i++, r->left--) value = (value << 8) | *r->p++;
    return value;
}

static char *read_string(Reader *r) {
    int32_t n = (int32_t)read_int(r, 4);
    if (n > r->left || n < 0) n = r->left;
    char *text = malloc(n + 1);
    memcpy(text, r->p, n);
    text[n] = 0;
    r->p += n;
    r->left -= n;
    return text;
}

/* Buffers passed in are the callee's: each take_ copies what it needs and frees the buffer. */
static char *take_string(RustBuffer buffer) {
    char *text = malloc(buffer.len + 1);
    memcpy(text, buffer.data, buffer.len);
    text[buffer.len] = 0;
    free(buffer.data);
    return text;
}

static char *take_optional_string(RustBuffer buffer) {
    Reader r = { buffer.data, buffer.len };
    char *text = read_int(&r, 1) ? read_string(&r) : NULL;
    free(buffer.data);
    return text;
}

static char **take_strings(RustBuffer buffer, int *count) {
    Reader r = { buffer.data, buffer.len };
    *count = (int)read_int(&r, 4);
    char **items = calloc(*count + 1, sizeof(char *));
    for (int i = 0; i < *count; i++) items[i] = read_string(&r);
    free(buffer.data);
    return items;
}

static void put_json(Writer *w, const char *text) {
    put_text(w, "\"");
    for (; *text; text++) {
        unsigned char c = *text;
        char escaped[8];
        if (c == '"' || c == '\\') {
            put_text(w, "\\");
            put(w, text, 1);
        } else if (c < 0x20) {
            snprintf(escaped, sizeof escaped, "\\u%04x", c);
            put_text(w, escaped);
        } else {
            put(w, text, 1);
        }
    }
    put_text(w, "\"");
}

static void put_base64url(Writer *w, const uint8_t *bytes, int n) {
    char *text = malloc(4 * ((n + 2) / 3) + 1);
    int len = EVP_EncodeBlock((unsigned char *)text, bytes, n);
    while (len > 0 && text[len - 1] == '=') len--;
    for (int i = 0; i < len; i++) text[i] = text[i] == '+' ? '-' : text[i] == '/' ? '_' : text[i];
    put(w, text, len);
    free(text);
}

/* Native objects. */
typedef struct { uint8_t private_key[32], public_key[32]; } KeyPair;
typedef struct { int is_private; uint8_t raw[32]; } Key;
typedef struct { char did[64]; } Client;
typedef struct { char did[64]; } Did;
typedef struct { char *id; } KeyId;
typedef struct { char *json; } DidDocument;
typedef struct { int64_t created, updated; int deactivated; } DidDocumentMetadata;

void *shiki_did_1a6a_KeyPair_new(int64_t index, RustBuffer words, RustCallStatus *status) {
    int count;
    char **items = take_strings(words, &count);
    KeyPair *pair = NULL;
    if (count <= 0) {
        fail(status, "no words");
    } else {
        Writer seed_text = { 0 };
        char prefix[32];
        snprintf(prefix, sizeof prefix, "%lld:", (long long)index);
        put_text(&seed_text, prefix);
        for (int i = 0; i < count; i++) {
            if (i) put_text(&seed_text, " ");
            put_text(&seed_text, items[i]);
        }
        pair = malloc(sizeof *pair);
        SHA256(seed_text.data, seed_text.len, pair->private_key);
        EVP_PKEY *key = EVP_PKEY_new_raw_private_key(EVP_PKEY_ED25519, NULL, pair->private_key, 32);
        size_t len = 32;
        EVP_PKEY_get_raw_public_key(key, pair->public_key, &len);
        EVP_PKEY_free(key);
        free(seed_text.data);
    }
    for (int i = 0; i < count; i++) free(items[i]);
    free(items);
    return pair;
}

static Key *new_key(int is_private, const uint8_t *raw) {
    Key *key = malloc(sizeof *key);
    key->is_private = is_private;
    memcpy(key->raw, raw, 32);
    return key;
}

void *shiki_did_1a6a_KeyPair_private_key(KeyPair *pair, RustCallStatus *status) {
    return new_key(1, pair->private_key);
}

void *shiki_did_1a6a_KeyPair_public_key(KeyPair *pair, RustCallStatus *status) {
    return new_key(0, pair->public_key);
}

void ffi_shiki_did_1a6a_KeyPair_object_free(KeyPair *pair, RustCallStatus *status) { free(pair); }

static int is_registry_url(const char *url) {
    return !strncmp(url, "http://", 7) || !strncmp(url, "https://", 8);
}

static int option_name_empty(RustBuffer option) {
    Reader r = { option.data, option.len };
    char *name = read_string(&r);
    int empty = !*name;
    free(name);
    free(option.data);
    return empty;
}

void *shiki_did_1a6a_Client_new(KeyPair *pair, RustBuffer url, RustBuffer first, RustBuffer second,
                                RustCallStatus *status) {
    char *text = take_string(url);
    int valid_url = is_registry_url(text);
    int empty_name = option_name_empty(first) | option_name_empty(second);
    free(text);
    if (!valid_url) {
        fail(status, "invalid registry URL");
        return NULL;
    }
    if (empty_name) {
        fail(status, "empty option name");
        return NULL;
    }
    Client *client = malloc(sizeof *client);
    int n = snprintf(client->did, sizeof client->did, "did:example:");
    for (int i = 0; i < 16; i++) n += snprintf(client->did + n, sizeof client->did - n, "%02x", pair->public_key[i]);
    return client;
}

void ffi_shiki_did_1a6a_Client_object_free(Client *client, RustCallStatus *status) { free(client); }

/* The registry. */
enum { AUTHENTICATION = 1, ASSERTION_METHOD = 2, KEY_AGREEMENT = 4, CAPABILITY_INVOCATION = 8 };
typedef struct { char *handle; int method, relations; } KeyRecord;
typedef struct { char did[64]; int deactivated; int64_t created, updated; KeyRecord *keys; int key_count; } DidRecord;
static DidRecord *records;
static int record_count;

static DidRecord *find_did(const char *did) {
    for (int i = 0; i < record_count; i++)
        if (!strcmp(records[i].did, did)) return &records[i];
    return NULL;
}

static KeyRecord *find_key(DidRecord *record, const char *handle) {
    for (int i = 0; handle && i < record->key_count; i++)
        if (!strcmp(record->keys[i].handle, handle)) return &record->keys[i];
    return NULL;
}

/* Key calls act on the client's own DID, which must be registered and active. */
static DidRecord *own_did(Client *client, RustCallStatus *status) {
    DidRecord *record = find_did(client->did);
    if (!record) fail(status, "DID not registered");
    else if (record->deactivated) fail(status, "DID deactivated");
    return status->code ? NULL : record;
}

/* Futures: the arguments of one call, and the work its second poll does. */
typedef struct Future Future;
typedef void (*Work)(Future *future, void *out, RustCallStatus *status);
struct Future {
    int polls;
    Work work;
    void *self, *object;
    char *text[3];
    char **items;
    int item_count, has_timestamp;
    int64_t timestamp;
};

static Future *new_future(Work work, void *self, void *object) {
    Future *future = calloc(1, sizeof *future);
    future->work = work;
    future->self = self;
    future->object = object;
    return future;
}

/* A call on the client's own DID whose first argument is a key handle. */
static Future *new_key_future(Work work, Client *client, void *object, RustBuffer key) {
    Future *future = new_future(work, client, object);
    future->text[0] = take_string(key);
    return future;
}

static int32_t poll_future(Future *future, Waker waker, Env *env, void *out, RustCallStatus *status) {
    if (future->polls++ == 0) {
        waker(env);
        return 0;
    }
    pthread_mutex_lock(&lock);
    future->work(future, out, status);
    pthread_mutex_unlock(&lock);
    return 1;
}

static void drop_future(Future *future) {
    for (int i = 0; i < 3; i++) free(future->text[i]);
    for (int i = 0; i < future->item_count; i++) free(future->items[i]);
    free(future->items);
    free(future);
}

#define FUTURE(NAME)                                                                                 \
    int32_t NAME##_poll(Future *future, Waker waker, Env *env, void *out, RustCallStatus *status) { \
        return poll_future(future, waker, env, out, status);                                        \
    }                                                                                                \
    void NAME##_drop(Future *future, RustCallStatus *status) { drop_future(future); }

static void create_jwt(Future *future, void *out, RustCallStatus *status) {
    KeyPair *pair = future->self;
    if (!*future->text[0]) {
        fail(status, "empty key handle");
        return;
    }
    Writer header = { 0 }, payload = { 0 }, jwt = { 0 };
    put_text(&header, "{\"alg\":\"EdDSA\",\"typ\":\"JWT\",\"kid\":");
    put_json(&header, future->text[0]);
    put_text(&header, "}");
    char iat[32];
    snprintf(iat, sizeof iat, "%lld", (long long)(future->has_timestamp ? future->timestamp : time(NULL)));
    put_text(&payload, "{\"iat\":");
    put_text(&payload, iat);
    put_text(&payload, ",\"cap\":");
    put_json(&payload, future->text[1]);
    put_text(&payload, ",\"items\":[");
    for (int i = 0; i < future->item_count; i++) {
        if (i) put_text(&payload, ",");
        put_json(&payload, future->items[i]);
    }
    put_text(&payload, "]}");
    put_base64url(&jwt, header.data, header.len);
    put_text(&jwt, ".");
    put_base64url(&jwt, payload.data, payload.len);
    uint8_t signature[64];
    size_t signature_len = sizeof signature;
    EVP_PKEY *key = EVP_PKEY_new_raw_private_key(EVP_PKEY_ED25519, NULL, pair->private_key, 32);
    EVP_MD_CTX *context = EVP_MD_CTX_new();
    EVP_DigestSignInit(context, NULL, NULL, NULL, key);
    EVP_DigestSign(context, signature, &signature_len, jwt.data, jwt.len);
    EVP_MD_CTX_free(context);
    EVP_PKEY_free(key);
    put_text(&jwt, ".");
    put_base64url(&jwt, signature, (int)signature_len);
    *(RustBuffer *)out = to_buffer(&jwt);
    free(header.data);
    free(payload.data);
}

void *_uniffi_shiki_did_impl_KeyPair_create_jwt_with_ntp_timestamp_eeae(
    KeyPair *pair, RustBuffer key, RustBuffer items, RustBuffer capability, RustBuffer timestamp,
    RustCallStatus *status) {
    Future *future = new_future(create_jwt, pair, NULL);
    future->text[0] = take_string(key);
    future->items = take_strings(items, &future->item_count);
    future->text[1] = take_string(capability);
    Reader r = { timestamp.data, timestamp.len };
    future->has_timestamp = (int)read_int(&r, 1);
    future->timestamp = read_int(&r, 8);
    free(timestamp.data);
    return future;
}
FUTURE(_uniffi_shiki_did_impl_KeyPair_create_jwt_with_ntp_timestamp_eeae)

static void list_users(Future *future, void *out, RustCallStatus *status) {
    if (!is_registry_url(future->text[0])) {
        fail(status, "invalid registry URL");
        return;
    }
    Writer users = { 0 };
    int active = 0;
    for (int i = 0; i < record_count; i++) active += !records[i].deactivated;
    put_i32(&users, active);
    for (int i = 0; i < record_count; i++)
        if (!records[i].deactivated) put_string(&users, records[i].did);
    *(RustBuffer *)out = to_buffer(&users);
}

void *_uniffi_shiki_did_list_users_5121(RustBuffer url, RustCallStatus *status) {
    Future *future = new_future(list_users, NULL, NULL);
    future->text[0] = take_string(url);
    return future;
}
FUTURE(_uniffi_shiki_did_list_users_5121)

static void register_did(Future *future, void *out, RustCallStatus *status) {
    Client *client = future->self;
    if (find_did(client->did)) {
        fail(status, "DID already registered");
        return;
    }
    records = realloc(records, (record_count + 1) * sizeof *records);
    DidRecord *record = &records[record_count++];
    memset(record, 0, sizeof *record);
    strcpy(record->did, client->did);
    record->created = record->updated = time(NULL);
    Did *did = malloc(sizeof *did);
    strcpy(did->did, client->did);
    *(void **)out = did;
}

void *_uniffi_shiki_did_impl_Client_register_did_f9c5(Client *client, RustCallStatus *status) {
    return new_future(register_did, client, NULL);
}
FUTURE(_uniffi_shiki_did_impl_Client_register_did_f9c5)

static void is_did_registered(Future *future, void *out, RustCallStatus *status) {
    DidRecord *record = find_did(((Did *)future->object)->did);
    *(int8_t *)out = record && !record->deactivated;
}

void *_uniffi_shiki_did_impl_Client_is_did_registered_31dc(Client *client, Did *did, RustCallStatus *status) {
    return new_future(is_did_registered, client, did);
}
FUTURE(_uniffi_shiki_did_impl_Client_is_did_registered_31dc)

static DidRecord *known_did(Future *future, RustCallStatus *status) {
    DidRecord *record = find_did(((Did *)future->object)->did);
    if (!record) fail(status, "DID not found");
    return record;
}

/* The document as it stands: its id, verification methods and the four relationships. */
static void get_did_document(Future *future, void *out, RustCallStatus *status) {
    DidRecord *record = known_did(future, status);
    if (!record) return;
    static const char *names[] = { "verificationMethod", "authentication", "assertionMethod", "keyAgreement",
                                   "capabilityInvocation" };
    Writer json = { 0 };
    put_text(&json, "{\"id\":");
    put_json(&json, record->did);
    for (int n = 0; n < 5; n++) {
        put_text(&json, ",\"");
        put_text(&json, names[n]);
        put_text(&json, "\":[");
        for (int i = 0, first = 1; i < record->key_count; i++) {
            KeyRecord *key = &record->keys[i];
            if (n ? !(key->relations & (1 << (n - 1))) : !key->method) continue;
            if (!first) put_text(&json, ",");
            first = 0;
            char id[256];
            snprintf(id, sizeof id, "%s#%s", record->did, key->handle);
            put_json(&json, id);
        }
        put_text(&json, "]");
    }
    put(&json, "}", 2);
    DidDocument *document = malloc(sizeof *document);
    document->json = (char *)json.data;
    *(void **)out = document;
}

void *_uniffi_shiki_did_impl_Client_get_did_document_6828(Client *client, Did *did, RustCallStatus *status) {
    return new_future(get_did_document, client, did);
}
FUTURE(_uniffi_shiki_did_impl_Client_get_did_document_6828)

static void get_did_document_metadata(Future *future, void *out, RustCallStatus *status) {
    DidRecord *record = known_did(future, status);
    if (!record) return;
    DidDocumentMetadata *metadata = malloc(sizeof *metadata);
    metadata->created = record->created;
    metadata->updated = record->updated;
    metadata->deactivated = record->deactivated;
    *(void **)out = metadata;
}

void *_uniffi_shiki_did_impl_Client_get_did_document_metadata_1bbf(Client *client, Did *did, RustCallStatus *status) {
    return new_future(get_did_document_metadata, client, did);
}
FUTURE(_uniffi_shiki_did_impl_Client_get_did_document_metadata_1bbf)

static void deactivate_did(Future *future, void *out, RustCallStatus *status) {
    DidRecord *record = known_did(future, status);
    if (!record) return;
    if (record->deactivated) {
        fail(status, "DID deactivated");
    } else if (strcmp(record->did, ((Client *)future->self)->did)) {
        fail(status, "not the controller");
    } else {
        record->deactivated = 1;
        record->updated = time(NULL);
    }
}

void *_uniffi_shiki_did_impl_Client_deactivate_did_f217(Client *client, Did *did, RustCallStatus *status) {
    return new_future(deactivate_did, client, did);
}
FUTURE(_uniffi_shiki_did_impl_Client_deactivate_did_f217)

static void register_key(Future *future, void *out, RustCallStatus *status) {
    DidRecord *record = own_did(future->self, status);
    if (!record) return;
    const char *handle = future->text[0];
    if (!*handle) {
        fail(status, "empty key handle");
    } else if (((Key *)future->object)->is_private) {
        fail(status, "not a public key");
    } else if (find_key(record, handle)) {
        fail(status, "key handle already registered");
    } else {
        record->keys = realloc(record->keys, (record->key_count + 1) * sizeof *record->keys);
        KeyRecord *key = &record->keys[record->key_count++];
        key->handle = strdup(handle);
        key->method = key->relations = 0;
        KeyId *id = malloc(sizeof *id);
        id->id = malloc(strlen(record->did) + strlen(handle) + 2);
        sprintf(id->id, "%s#%s", record->did, handle);
        *(void **)out = id;
        record->updated = time(NULL);
    }
}

void *_uniffi_shiki_did_impl_Client_register_key_1726(Client *client, RustBuffer key, Key *public_key,
                                                      RustCallStatus *status) {
    return new_key_future(register_key, client, public_key, key);
}
FUTURE(_uniffi_shiki_did_impl_Client_register_key_1726)

static void add_key_to_verification_method(Future *future, void *out, RustCallStatus *status) {
    DidRecord *record = own_did(future->self, status);
    if (!record) return;
    KeyRecord *key = find_key(record, future->text[0]);
    if (!key) fail(status, "unknown key");
    else if (key->method) fail(status, "already a verification method");
    else key->method = 1;
    if (!status->code) record->updated = time(NULL);
}

void *_uniffi_shiki_did_impl_Client_add_key_to_verification_method_9174(Client *client, RustBuffer key,
                                                                        RustCallStatus *status) {
    return new_key_future(add_key_to_verification_method, client, NULL, key);
}
FUTURE(_uniffi_shiki_did_impl_Client_add_key_to_verification_method_9174)

static void delete_key_from_verification_method(Future *future, void *out, RustCallStatus *status) {
    DidRecord *record = own_did(future->self, status);
    if (!record) return;
    KeyRecord *key = find_key(record, future->text[0]);
    if (!key || !key->method) fail(status, "not a verification method");
    else key->method = key->relations = 0;
    if (!status->code) record->updated = time(NULL);
}

void *_uniffi_shiki_did_impl_Client_delete_key_from_verification_method_7e37(Client *client, RustBuffer key,
                                                                             RustCallStatus *status) {
    return new_key_future(delete_key_from_verification_method, client, NULL, key);
}
FUTURE(_uniffi_shiki_did_impl_Client_delete_key_from_verification_method_7e37)

/* Attaches a key to a relationship or detaches it, after the checks every such call shares. */
static void change_relation(Future *future, int relation, int attach, RustCallStatus *status) {
    DidRecord *record = own_did(future->self, status);
    if (!record) return;
    KeyRecord *key = find_key(record, future->text[0]);
    KeyRecord *authentication = find_key(record, future->text[2]);
    if (!key || !key->method) {
        fail(status, "not a verification method");
    } else if (!find_key(record, future->text[1])) {
        fail(status, "unknown capability");
    } else if (future->text[2] && !(authentication && authentication->relations & AUTHENTICATION)) {
        fail(status, "not an authentication key");
    } else if (attach && key->relations & relation) {
        fail(status, "already attached");
    } else if (!attach && !(key->relations & relation)) {
        fail(status, "not attached");
    } else {
        key->relations ^= relation;
        record->updated = time(NULL);
    }
}

#define RELATION(NAME, BIT, ATTACH)                                                                \
    static void NAME##_work(Future *future, void *out, RustCallStatus *status) {                  \
        change_relation(future, BIT, ATTACH, status);                                             \
    }                                                                                             \
    void *_uniffi_shiki_did_impl_Client_##NAME(Client *client, RustBuffer key, RustBuffer capability, \
                                               RustBuffer authentication, RustCallStatus *status) { \
        Future *future = new_key_future(NAME##_work, client, NULL, key);                          \
        future->text[1] = take_string(capability);                                                \
        future->text[2] = take_optional_string(authentication);                                   \
        return future;                                                                            \
    }                                                                                             \
    FUTURE(_uniffi_shiki_did_impl_Client_##NAME)

RELATION(attach_key_to_authentication_68c6, AUTHENTICATION, 1)
RELATION(attach_key_to_assertion_method_84ea, ASSERTION_METHOD, 1)
RELATION(attach_key_to_key_agreement_5d38, KEY_AGREEMENT, 1)
RELATION(attach_key_to_capability_invocation_e39, CAPABILITY_INVOCATION, 1)
RELATION(detach_key_from_authentication_17c6, AUTHENTICATION, 0)
RELATION(detach_key_from_assertion_method_d4ad, ASSERTION_METHOD, 0)
RELATION(detach_key_from_key_agreement_553f, KEY_AGREEMENT, 0)
RELATION(detach_key_from_capability_invocation_4f30, CAPABILITY_INVOCATION, 0)
