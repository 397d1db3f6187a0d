/*
 * Stand-in for libcmcengine, the vendor's native scanning/SMS engine, which can't be had.
 * It serves the native methods of com.drarato.mobilesec.engine.CMCEngine on the files whose
 * paths createEngine hands it. All databases are plain text, one entry a line:
 *   CMC.Hash.bin          md5hex:ThreatName   (MD5 of a whole file)
 *   CMC.Sig.bin           hexbytes:ThreatName (a byte pattern the file contains)
 *   User.Exclusion.bin    path (a folder ends with "/" and excludes all below it)
 *   User.SpamKeyword.bin  keyword
 *   User.Dictionary.bin   word spamCount normalCount (messages of each class holding the word)
 *   User.SmartFilter.bin  spamMessages normalMessages
 * The databases are read as they are at build, so the compiled dump (CMC.Dump.bin) is not used.
 * Integer results: 0 or negative is success, positive is an error.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

enum { P_DUMP, P_EXCL, P_HASH, P_SIG, P_KEYWORD, P_DICT, P_FILTER };

typedef struct { char **key, **val; int n, cap; } List;
typedef struct { unsigned char *pat; int len; char *name; } Sig;
typedef struct { char *word; int spam, normal; } Word;

typedef struct {
	char *path[7];
	List excl, hash, keys;
	Sig *sig; int nsig;
	Word *dict; int ndict;
	int spamMsgs, normalMsgs, level, updating;
} Engine;

static char logBuf[2048];

static void logf_(const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(logBuf, sizeof logBuf, fmt, ap);
	va_end(ap);
}

/* ---------- MD5 (RFC 1321) ---------- */
typedef struct { uint32_t h[4]; uint64_t len; unsigned char buf[64]; } Md5;

static const uint32_t T[64] = {
	0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
	0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
	0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
	0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
	0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
	0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
	0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
	0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
};
static const int R[16] = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

static void md5_block(uint32_t *h, const unsigned char *p)
{
	uint32_t w[16], a = h[0], b = h[1], c = h[2], d = h[3], f, t;
	int i, g, s;
	for (i = 0; i < 16; i++)
		w[i] = p[i * 4] | p[i * 4 + 1] << 8 | p[i * 4 + 2] << 16 | (uint32_t)p[i * 4 + 3] << 24;
	for (i = 0; i < 64; i++) {
		if (i < 16) { f = (b & c) | (~b & d); g = i; }
		else if (i < 32) { f = (d & b) | (~d & c); g = (5 * i + 1) % 16; }
		else if (i < 48) { f = b ^ c ^ d; g = (3 * i + 5) % 16; }
		else { f = c ^ (b | ~d); g = (7 * i) % 16; }
		s = R[(i / 16) * 4 + i % 4];
		f += a + T[i] + w[g];
		t = d; d = c; c = b;
		b += (f << s) | (f >> (32 - s));
		a = t;
	}
	h[0] += a; h[1] += b; h[2] += c; h[3] += d;
}

static void md5_init(Md5 *m)
{
	m->h[0] = 0x67452301; m->h[1] = 0xefcdab89; m->h[2] = 0x98badcfe; m->h[3] = 0x10325476;
	m->len = 0;
}

static void md5_update(Md5 *m, const unsigned char *p, size_t n)
{
	size_t used = m->len % 64;
	m->len += n;
	while (n > 0) {
		size_t k = 64 - used < n ? 64 - used : n;
		memcpy(m->buf + used, p, k);
		used += k; p += k; n -= k;
		if (used == 64) { md5_block(m->h, m->buf); used = 0; }
	}
}

static void md5_hex(Md5 *m, char *out)
{
	unsigned char pad[72] = { 0x80 };
	uint64_t bits = m->len * 8;
	size_t padLen = (m->len % 64 < 56 ? 56 : 120) - m->len % 64;
	int i;
	for (i = 0; i < 8; i++) pad[padLen + i] = (unsigned char)(bits >> (8 * i));
	md5_update(m, pad, padLen + 8);
	for (i = 0; i < 16; i++) sprintf(out + i * 2, "%02x", (m->h[i / 4] >> (8 * (i % 4))) & 0xff);
}

/* ---------- lists of lines ---------- */
static int list_find(List *l, const char *key)
{
	int i;
	for (i = 0; i < l->n; i++) if (strcmp(l->key[i], key) == 0) return i;
	return -1;
}

static void list_add(List *l, const char *key, const char *val)
{
	if (l->n == l->cap) {
		l->cap = l->cap ? l->cap * 2 : 16;
		l->key = realloc(l->key, l->cap * sizeof(char *));
		l->val = realloc(l->val, l->cap * sizeof(char *));
	}
	l->key[l->n] = strdup(key);
	l->val[l->n++] = val ? strdup(val) : NULL;
}

static void list_del(List *l, int i)
{
	free(l->key[i]); free(l->val[i]);
	l->n--;
	memmove(l->key + i, l->key + i + 1, (l->n - i) * sizeof(char *));
	memmove(l->val + i, l->val + i + 1, (l->n - i) * sizeof(char *));
}

static void list_clear(List *l)
{
	while (l->n > 0) list_del(l, l->n - 1);
}

static void list_free(List *l)
{
	list_clear(l);
	free(l->key); free(l->val);
}

/* Reads the lines of a file; with pairs, each line is "hexkey:value" split at the first ':', the
 * key lowercased. */
static int list_load(List *l, const char *path, int pairs)
{
	char line[4096], *sep, *c;
	FILE *f = fopen(path, "r");
	if (!f) return 1;
	while (fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		sep = pairs ? strchr(line, ':') : NULL;
		if (pairs && !sep) continue;
		if (sep) *sep++ = 0;
		for (c = line; sep && *c; c++) *c |= 0x20;
		if (line[0] && list_find(l, line) < 0) list_add(l, line, sep);
	}
	fclose(f);
	return 0;
}

static int list_dump(List *l, const char *path)
{
	int i;
	FILE *f = fopen(path, "w");
	if (!f) return 1;
	for (i = 0; i < l->n; i++) fprintf(f, l->val[i] ? "%s:%s\n" : "%s\n", l->key[i], l->val[i]);
	return fclose(f) == 0 ? 0 : 2;
}

/* Newline-separated keys, as a Java string. */
static jstring list_join(JNIEnv *env, List *l)
{
	size_t size = 1;
	int i;
	char *s;
	jstring r;
	for (i = 0; i < l->n; i++) size += strlen(l->key[i]) + 1;
	s = calloc(size, 1);
	for (i = 0; i < l->n; i++) { strcat(s, l->key[i]); strcat(s, "\n"); }
	r = (*env)->NewStringUTF(env, s);
	free(s);
	return r;
}

/* ---------- words of a text: runs of letters, digits and non-ASCII bytes, ASCII lowercased ---------- */
static int next_word(const char **p, char *buf, int size)
{
	const unsigned char *s = (const unsigned char *)*p;
	int n = 0;
	while (*s && !(*s >= 0x80 || (*s >= '0' && *s <= '9') || ((*s | 0x20) >= 'a' && (*s | 0x20) <= 'z'))) s++;
	while (*s >= 0x80 || (*s >= '0' && *s <= '9') || ((*s | 0x20) >= 'a' && (*s | 0x20) <= 'z')) {
		if (n < size - 1) buf[n++] = (*s >= 'A' && *s <= 'Z') ? *s + 32 : *s;
		s++;
	}
	buf[n] = 0;
	*p = (const char *)s;
	return n;
}

static void words_of(const char *text, List *out)
{
	char w[256];
	while (next_word(&text, w, sizeof w)) if (list_find(out, w) < 0) list_add(out, w, NULL);
}

static Word *dict_find(Engine *e, const char *w)
{
	int i;
	for (i = 0; i < e->ndict; i++) if (strcmp(e->dict[i].word, w) == 0) return &e->dict[i];
	return NULL;
}

static Word *dict_add(Engine *e, const char *w, int spam, int normal)
{
	Word *d;
	e->dict = realloc(e->dict, (e->ndict + 1) * sizeof(Word));
	d = &e->dict[e->ndict++];
	d->word = strdup(w); d->spam = spam; d->normal = normal;
	return d;
}

static void dict_clear(Engine *e)
{
	while (e->ndict > 0) free(e->dict[--e->ndict].word);
	e->spamMsgs = e->normalMsgs = 0;
}

static const char *ci_find(const char *text, const char *key)
{
	size_t n = strlen(key);
	for (; *text; text++) if (strncasecmp(text, key, n) == 0) return text;
	return NULL;
}

static char *jstr(JNIEnv *env, jstring s)
{
	const char *c;
	char *r;
	if (!s) return NULL;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

#define E ((Engine *)(intptr_t)handle)
#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_drarato_mobilesec_engine_CMCEngine_##name

/* ---------- engine ---------- */
FN(jlong, createEngine)(JNIEnv *env, jobject self, jstring dump, jstring excl, jstring hash,
		jstring sig, jstring keyword, jstring dict, jstring filter)
{
	Engine *e = calloc(1, sizeof(Engine));
	jstring p[7];
	int i;
	p[0] = dump; p[1] = excl; p[2] = hash; p[3] = sig; p[4] = keyword; p[5] = dict; p[6] = filter;
	for (i = 0; i < 7; i++) e->path[i] = jstr(env, p[i]);
	logf_("engine created");
	return (jlong)(intptr_t)e;
}

FN(jint, freeEngine)(JNIEnv *env, jobject self, jlong handle)
{
	int i;
	if (!E) return 0;
	list_free(&E->excl); list_free(&E->hash); list_free(&E->keys);
	for (i = 0; i < E->nsig; i++) { free(E->sig[i].pat); free(E->sig[i].name); }
	free(E->sig);
	dict_clear(E);
	free(E->dict);
	for (i = 0; i < 7; i++) free(E->path[i]);
	free(E);
	logf_("engine freed");
	return 0;
}

/* Loads the exclusion list and the hash and signature databases. */
FN(jint, buildEngine)(JNIEnv *env, jobject self, jlong handle)
{
	List sigs = { 0 };
	int i, j;
	unsigned int byte;
	if (!E) return 1;
	list_clear(&E->excl); list_clear(&E->hash);
	if (list_load(&E->excl, E->path[P_EXCL], 0) || list_load(&E->hash, E->path[P_HASH], 1)
			|| list_load(&sigs, E->path[P_SIG], 1)) {
		logf_("build: cannot read a database");
		list_free(&sigs);
		return 2;
	}
	E->sig = realloc(E->sig, (sigs.n + 1) * sizeof(Sig));
	E->nsig = 0;
	for (i = 0; i < sigs.n; i++) {
		Sig *s = &E->sig[E->nsig];
		int len = strlen(sigs.key[i]) / 2;
		if (len == 0) continue;
		s->pat = malloc(len);
		for (j = 0; j < len && sscanf(sigs.key[i] + j * 2, "%2x", &byte) == 1; j++) s->pat[j] = byte;
		s->len = j;
		s->name = strdup(sigs.val[i]);
		E->nsig++;
	}
	logf_("build: %d hashes, %d signatures, %d exclusions", E->hash.n, E->nsig, E->excl.n);
	list_free(&sigs);
	return 0;
}

FN(jstring, getLog)(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, logBuf);
}

/* ---------- malware ---------- */
FN(jint, updateHashDbFromLocalFile)(JNIEnv *env, jobject self, jlong handle, jstring path)
{
	char *p = jstr(env, path);
	int before = E->hash.n, r = p ? list_load(&E->hash, p, 1) : 1;
	logf_("update hash db from %s: %d new", p ? p : "(null)", E->hash.n - before);
	free(p);
	return r;
}

FN(jint, dumpHashDb)(JNIEnv *env, jobject self, jlong handle)
{
	logf_("dump hash db: %d", E->hash.n);
	return list_dump(&E->hash, E->path[P_HASH]);
}

FN(jint, addExclusion)(JNIEnv *env, jobject self, jlong handle, jstring path)
{
	char *p = jstr(env, path);
	int r = -1;
	if (list_find(&E->excl, p) < 0) { list_add(&E->excl, p, NULL); r = 0; }
	logf_("add exclusion %s: %d", p, r);
	free(p);
	return r;
}

FN(jint, remExclusion)(JNIEnv *env, jobject self, jlong handle, jstring path)
{
	char *p = jstr(env, path);
	int i = list_find(&E->excl, p);
	if (i >= 0) list_del(&E->excl, i);
	logf_("remove exclusion %s: %d", p, i >= 0 ? 0 : -1);
	free(p);
	return i >= 0 ? 0 : -1;
}

FN(jstring, getExclusionList)(JNIEnv *env, jobject self, jlong handle)
{
	return list_join(env, &E->excl);
}

FN(jint, dumpExclusionDb)(JNIEnv *env, jobject self, jlong handle)
{
	logf_("dump exclusion db: %d", E->excl.n);
	return list_dump(&E->excl, E->path[P_EXCL]);
}

/* Threat name of a file, NULL when clean, "error..." when it can't be read. */
FN(jstring, detectMalware)(JNIEnv *env, jobject self, jlong handle, jstring absPath)
{
	char *path = jstr(env, absPath), md5[33];
	const char *found = NULL;
	unsigned char *buf;
	size_t keep = 0, total, n;
	int i, maxLen = 0;
	FILE *f;
	Md5 m;

	for (i = 0; i < E->excl.n; i++) {
		const char *x = E->excl.key[i];
		size_t len = strlen(x);
		if (len && strncmp(path, x, len) == 0 && (path[len] == 0 || path[len] == '/' || x[len - 1] == '/')) {
			logf_("excluded %s", path);
			free(path);
			return NULL;
		}
	}
	f = fopen(path, "rb");
	if (!f) {
		logf_("cannot open %s", path);
		free(path);
		return (*env)->NewStringUTF(env, "error: cannot open file");
	}
	for (i = 0; i < E->nsig; i++) if (E->sig[i].len > maxLen) maxLen = E->sig[i].len;
	buf = malloc(65536 + maxLen);
	md5_init(&m);
	/* One pass: the MD5 of the whole file, and each signature searched across chunk borders. */
	while ((n = fread(buf + keep, 1, 65536, f)) > 0) {
		md5_update(&m, buf + keep, n);
		total = keep + n;
		for (i = 0; i < E->nsig && !found; i++)
			if (memmem(buf, total, E->sig[i].pat, E->sig[i].len)) found = E->sig[i].name;
		keep = maxLen > 1 ? (total < (size_t)maxLen - 1 ? total : (size_t)maxLen - 1) : 0;
		memmove(buf, buf + total - keep, keep);
	}
	fclose(f);
	free(buf);
	md5_hex(&m, md5);
	i = list_find(&E->hash, md5);
	if (i >= 0) found = E->hash.val[i];
	logf_("%s md5 %s: %s", path, md5, found ? found : "clean");
	free(path);
	return found ? (*env)->NewStringUTF(env, found) : NULL;
}

/* ---------- SMS: keywords ---------- */
FN(jint, loadSpamKeywordDb)(JNIEnv *env, jobject self, jlong handle)
{
	list_clear(&E->keys);
	logf_("load spam keywords");
	return list_load(&E->keys, E->path[P_KEYWORD], 0);
}

FN(jint, dumpSpamKeywordDb)(JNIEnv *env, jobject self, jlong handle)
{
	logf_("dump spam keywords: %d", E->keys.n);
	return list_dump(&E->keys, E->path[P_KEYWORD]);
}

/* 0 added, -1 already there. */
FN(jint, addSpamKeyword)(JNIEnv *env, jobject self, jlong handle, jstring keyword)
{
	char *k = jstr(env, keyword);
	int r = -1;
	if (list_find(&E->keys, k) < 0) { list_add(&E->keys, k, NULL); r = 0; }
	logf_("add keyword %s: %d", k, r);
	free(k);
	return r;
}

/* 0 removed, -1 not there. */
FN(jint, remSpamKeyword)(JNIEnv *env, jobject self, jlong handle, jstring keyword)
{
	char *k = jstr(env, keyword);
	int i = list_find(&E->keys, k);
	if (i >= 0) list_del(&E->keys, i);
	logf_("remove keyword %s: %d", k, i >= 0 ? 0 : -1);
	free(k);
	return i >= 0 ? 0 : -1;
}

FN(jstring, getSpamKeywordList)(JNIEnv *env, jobject self, jlong handle)
{
	return list_join(env, &E->keys);
}

/* The first keyword the text holds (ASCII case ignored), or NULL. */
FN(jstring, detectSpamKeyword)(JNIEnv *env, jobject self, jlong handle, jstring input)
{
	char *text = jstr(env, input);
	int i;
	jstring r = NULL;
	for (i = 0; text && i < E->keys.n && !r; i++)
		if (ci_find(text, E->keys.key[i])) r = (*env)->NewStringUTF(env, E->keys.key[i]);
	logf_("detect keyword: %s", r ? "found" : "none");
	free(text);
	return r;
}

/* Keyword suggestions: the words (2 bytes or more) of the spam text, those rarest in the other
 * texts first. */
FN(jstring, getSpamKeyword)(JNIEnv *env, jclass cls, jstring input, jstring dictionary)
{
	char *all = jstr(env, input), *spam = jstr(env, dictionary), w[256];
	const char *p = all ? all : "";
	List words = { 0 }, out = { 0 };
	int *count, i, min;
	jstring r;
	words_of(spam ? spam : "", &words);
	count = calloc(words.n + 1, sizeof(int));
	while (next_word(&p, w, sizeof w)) if ((i = list_find(&words, w)) >= 0) count[i]++;
	for (;;) {
		for (min = -1, i = 0; i < words.n; i++)
			if (count[i] >= 0 && strlen(words.key[i]) >= 2 && (min < 0 || count[i] < count[min])) min = i;
		if (min < 0) break;
		list_add(&out, words.key[min], NULL);
		count[min] = -1;
	}
	r = list_join(env, &out);
	logf_("suggest keywords: %d", out.n);
	list_free(&words); list_free(&out);
	free(count); free(all); free(spam);
	return r;
}

/* ---------- SMS: smart filter ---------- */
FN(jint, loadSmartSpamFilterDb)(JNIEnv *env, jobject self, jlong handle, jint level)
{
	char w[256];
	int s, n;
	FILE *f;
	dict_clear(E);
	E->level = level < 1 ? 1 : level > 3 ? 3 : level;
	if (!(f = fopen(E->path[P_FILTER], "r"))) return 1;
	if (fscanf(f, "%d %d", &s, &n) == 2) { E->spamMsgs = s; E->normalMsgs = n; }
	fclose(f);
	if (!(f = fopen(E->path[P_DICT], "r"))) return 2;
	while (fscanf(f, "%255s %d %d", w, &s, &n) == 3) dict_add(E, w, s, n);
	fclose(f);
	logf_("load smart filter, level %d: %d words", E->level, E->ndict);
	return 0;
}

FN(jint, dumpSmartSpamFilterDb)(JNIEnv *env, jobject self, jlong handle)
{
	int i, r;
	FILE *f = fopen(E->path[P_FILTER], "w");
	if (!f) return 1;
	fprintf(f, "%d %d\n", E->spamMsgs, E->normalMsgs);
	fclose(f);
	if (!(f = fopen(E->path[P_DICT], "w"))) return 2;
	for (i = 0; i < E->ndict; i++) fprintf(f, "%s %d %d\n", E->dict[i].word, E->dict[i].spam, E->dict[i].normal);
	r = fclose(f) == 0 ? 0 : 3;
	logf_("dump smart filter: %d words", E->ndict);
	return r;
}

FN(jint, prepareUpdateSmartSpamFilter)(JNIEnv *env, jobject self, jlong handle)
{
	E->updating = 1;
	return 0;
}

/* Learns a text: type 0 normal, 1 spam. Only between prepare and complete. */
FN(jint, updateSmartSpamFilter)(JNIEnv *env, jobject self, jlong handle, jint type, jstring input)
{
	char *text = jstr(env, input);
	List words = { 0 };
	int i;
	if (!E->updating || !text || (type != 0 && type != 1)) { free(text); return 1; }
	words_of(text, &words);
	for (i = 0; i < words.n; i++) {
		Word *d = dict_find(E, words.key[i]);
		if (!d) d = dict_add(E, words.key[i], 0, 0);
		if (type) d->spam++; else d->normal++;
	}
	if (type) E->spamMsgs++; else E->normalMsgs++;
	logf_("learn %s: %d words", type ? "spam" : "normal", words.n);
	list_free(&words);
	free(text);
	return 0;
}

FN(jint, completeUpdateSmartSpamFilter)(JNIEnv *env, jobject self, jlong handle)
{
	if (!E->updating) return 1;
	E->updating = 0;
	return 0;
}

/* Each known word of the text leans to the class whose messages hold it more often (per message
 * of that class). Spam when spam-leaning words outnumber normal-leaning ones by 4 - level or more
 * (level 3 strictest); the result is then minus that margin, else 0. */
FN(jint, detectSpamContent)(JNIEnv *env, jobject self, jlong handle, jstring input)
{
	char *text = jstr(env, input);
	List words = { 0 };
	int i, net = 0;
	long S = E->spamMsgs > 0 ? E->spamMsgs : 1, N = E->normalMsgs > 0 ? E->normalMsgs : 1;
	words_of(text ? text : "", &words);
	for (i = 0; i < words.n; i++) {
		Word *d = dict_find(E, words.key[i]);
		if (d && d->spam * N > d->normal * S) net++;
		else if (d && d->spam * N < d->normal * S) net--;
	}
	logf_("smart filter, level %d: margin %d", E->level, net);
	list_free(&words);
	free(text);
	return net > 0 && net >= 4 - E->level ? -net : 0;
}
