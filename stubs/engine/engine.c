/*
 * engine.c - a plain stand-in for the proprietary SolroNor report engine
 * (libSolroNorEngine), loaded through JNA by com.solronor.core.ReportEngineLibrary.
 *
 * It does only what lets the project's code run on its own input: it reads the
 * .cel template (JSON) a caller names, lays the caller's "Name=value;" parameters
 * over the template's defaults and writes into <exportRoot>/<id>/ the file the
 * caller reads (exportReport.pdf/.xlsx/.doc, reportModel.rpt, cellsInfo.json).
 * The output lists the template name, its sheets, the parameter values and the
 * literal strings found in the sheets' cells.  There is no data-source access,
 * no formula evaluation and no licence: licence queries refuse, and template
 * encryption and key generation answer with an error.json.
 *
 * Build: make -C stubs/engine OUT=<dir>   ->  <dir>/libSolroNorEngine.so
 */
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>

/* error codes, see common/Constants.java Engine.ERROR */
#define E_NOT_STARTED  (-101)
#define E_EXPORT_DIR   (-102)
#define E_FORMAT       (-3009)
#define E_NO_TEMPLATE  (-3010)
#define E_OPEN         (-3011)
#define E_SAVE         (-3012)

/* ---------- growable byte buffer ---------- */
typedef struct { char *p; size_t n, cap; } Buf;

static void bput(Buf *b, const void *s, size_t n)
{
    if (b->n + n + 1 > b->cap) {
        size_t c = b->cap ? b->cap : 256;
        while (c < b->n + n + 1) c *= 2;
        char *q = realloc(b->p, c);
        if (!q) abort();
        b->p = q; b->cap = c;
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}
static void bstr(Buf *b, const char *s) { bput(b, s, strlen(s)); }
static void bfmt(Buf *b, const char *f, ...)
{
    va_list a, a2;
    va_start(a, f); va_copy(a2, a);
    int n = vsnprintf(NULL, 0, f, a);
    char *t = malloc((size_t)n + 1);
    if (!t) abort();
    vsnprintf(t, (size_t)n + 1, f, a2);
    bput(b, t, (size_t)n);
    free(t); va_end(a2); va_end(a);
}
static void le16(Buf *b, unsigned v) { unsigned char c[2] = { v & 255, (v >> 8) & 255 }; bput(b, c, 2); }
static void le32(Buf *b, uint32_t v) { le16(b, v & 0xFFFF); le16(b, v >> 16); }

/* ---------- text helpers ---------- */
static int hexv(int c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* application/x-www-form-urlencoded decoding (Java URLEncoder): '+' = space, %XX = byte */
static char *urldec(const char *s)
{
    if (!s) s = "";
    char *o = malloc(strlen(s) + 1), *q = o;
    if (!o) abort();
    for (; *s; s++) {
        if (*s == '+') *q++ = ' ';
        else if (*s == '%' && hexv(s[1]) >= 0 && hexv(s[2]) >= 0) {
            *q++ = (char)(hexv(s[1]) * 16 + hexv(s[2]));
            s += 2;
        } else *q++ = *s;
    }
    *q = 0;
    return o;
}

/* next code point of a UTF-8 string (advances *p); an invalid sequence gives '?' */
static unsigned nextcp(const unsigned char **p)
{
    const unsigned char *s = *p;
    unsigned c = *s++, n, cp;
    if (c < 0x80) { *p = s; return c; }
    if (c >= 0xC2 && c < 0xE0) n = 1, cp = c & 0x1F;
    else if (c >= 0xE0 && c < 0xF0) n = 2, cp = c & 0x0F;
    else if (c >= 0xF0 && c < 0xF5) n = 3, cp = c & 0x07;
    else { *p = s; return '?'; }
    for (unsigned i = 0; i < n; i++) {
        if ((s[i] & 0xC0) != 0x80) { *p = s; return '?'; }
        cp = cp << 6 | (s[i] & 0x3F);
    }
    *p = s + n;
    if ((n == 2 && cp < 0x800) || (n == 3 && (cp < 0x10000 || cp > 0x10FFFF)) ||
        (cp >= 0xD800 && cp < 0xE000))
        return '?';
    return cp;
}

static void pututf8(Buf *b, unsigned c)
{
    unsigned char u[4]; size_t n;
    if (c < 0x80) u[0] = c, n = 1;
    else if (c < 0x800) u[0] = 0xC0 | c >> 6, u[1] = 0x80 | (c & 63), n = 2;
    else if (c < 0x10000) u[0] = 0xE0 | c >> 12, u[1] = 0x80 | (c >> 6 & 63), u[2] = 0x80 | (c & 63), n = 3;
    else u[0] = 0xF0 | c >> 18, u[1] = 0x80 | (c >> 12 & 63), u[2] = 0x80 | (c >> 6 & 63), u[3] = 0x80 | (c & 63), n = 4;
    bput(b, u, n);
}

enum { E_JSON, E_XML, E_PDF, E_RTF };

/* append s escaped for a JSON string, XML text, PDF literal string or RTF text;
 * max > 0 limits the number of code points (PDF lines) */
static void esc(Buf *b, const char *str, int mode, int max)
{
    const unsigned char *s = (const unsigned char *)(str ? str : "");
    for (int k = 0; *s && (max <= 0 || k < max); k++) {
        unsigned c = nextcp(&s);
        char t[2] = { (char)c, 0 };
        switch (mode) {
        case E_JSON:
            if (c == '"' || c == '\\') bfmt(b, "\\%c", c);
            else if (c < 0x20) bfmt(b, "\\u%04x", c);
            else pututf8(b, c);
            break;
        case E_XML:
            if (c == '&') bstr(b, "&amp;");
            else if (c == '<') bstr(b, "&lt;");
            else if (c == '>') bstr(b, "&gt;");
            else if (c == '"') bstr(b, "&quot;");
            else if ((c < 0x20 && c != '\t' && c != '\n' && c != '\r') || c == 0xFFFE || c == 0xFFFF) ;
            else pututf8(b, c);
            break;
        case E_PDF: /* Helvetica/WinAnsi: printable ASCII only, the rest becomes '?' */
            if (c == '\t' || c == '\n' || c == '\r') c = ' ';
            if (c < 0x20 || c > 0x7E) c = '?';
            if (c == '(' || c == ')' || c == '\\') bstr(b, "\\");
            t[0] = (char)c; bstr(b, t);
            break;
        case E_RTF:
            if (c == '\\' || c == '{' || c == '}') bfmt(b, "\\%c", c);
            else if (c == '\n') bstr(b, "\\line ");
            else if (c < 0x20) bstr(b, " ");
            else if (c < 0x80) bstr(b, t);
            else if (c < 0x10000) bfmt(b, "\\u%d?", (int)c - (c > 0x7FFF ? 0x10000 : 0));
            else {
                c -= 0x10000;
                bfmt(b, "\\u%d?\\u%d?", (int)(0xD800 + (c >> 10)) - 0x10000, (int)(0xDC00 + (c & 0x3FF)) - 0x10000);
            }
            break;
        }
    }
}

static void jstr(Buf *b, const char *s) { bstr(b, "\""); esc(b, s, E_JSON, 0); bstr(b, "\""); } /* "s" */

/* ---------- minimal JSON parser (tree of nodes) ---------- */
typedef struct J { char t; char *k, *s; struct J *kid, *next; } J; /* t: 'o','a','s', 'n' = other scalar (raw text) */
typedef struct { const char *p; int depth; } P;

static void jfree(J *j)
{
    while (j) {
        J *n = j->next;
        jfree(j->kid); free(j->k); free(j->s); free(j);
        j = n;
    }
}
static void ws(P *p) { while (*p->p == ' ' || *p->p == '\t' || *p->p == '\r' || *p->p == '\n') p->p++; }
static int hex4(const char *s)
{
    int v = 0;
    for (int i = 0; i < 4; i++) { int h = hexv((unsigned char)s[i]); if (h < 0) return -1; v = v * 16 + h; }
    return v;
}
static char *pstr(P *p) /* at '"' */
{
    Buf b = {0};
    bput(&b, "", 0);
    for (p->p++;;) {
        char c = *p->p++;
        if (!c) { free(b.p); return NULL; }
        if (c == '"') return b.p;
        if (c != '\\') { bput(&b, &c, 1); continue; }
        c = *p->p++;
        switch (c) {
        case 'b': c = '\b'; break;
        case 'f': c = '\f'; break;
        case 'n': c = '\n'; break;
        case 'r': c = '\r'; break;
        case 't': c = '\t'; break;
        case 'u': {
            int u = hex4(p->p);
            if (u < 0) { free(b.p); return NULL; }
            p->p += 4;
            if (u >= 0xD800 && u < 0xDC00 && p->p[0] == '\\' && p->p[1] == 'u') {
                int l = hex4(p->p + 2);
                if (l >= 0xDC00 && l < 0xE000) { u = 0x10000 + ((u - 0xD800) << 10) + (l - 0xDC00); p->p += 6; }
            }
            pututf8(&b, (u >= 0xD800 && u < 0xE000) ? '?' : (unsigned)u);
            continue;
        }
        case 0: free(b.p); return NULL;
        }
        bput(&b, &c, 1);
    }
}
static J *pval(P *p)
{
    J *j = calloc(1, sizeof *j);
    if (!j) abort();
    ws(p);
    if (++p->depth > 200) goto fail;
    if (*p->p == '{' || *p->p == '[') {
        char close = *p->p == '{' ? '}' : ']';
        J **tail = &j->kid;
        j->t = *p->p == '{' ? 'o' : 'a';
        p->p++; ws(p);
        if (*p->p == close) { p->p++; goto done; }
        for (;;) {
            char *k = NULL;
            if (j->t == 'o') {
                ws(p);
                if (*p->p != '"' || !(k = pstr(p))) goto fail;
                ws(p);
                if (*p->p++ != ':') { free(k); goto fail; }
            }
            J *c = pval(p);
            if (!c) { free(k); goto fail; }
            c->k = k; *tail = c; tail = &c->next;
            ws(p);
            if (*p->p == ',') { p->p++; continue; }
            if (*p->p == close) { p->p++; break; }
            goto fail;
        }
    } else if (*p->p == '"') {
        j->t = 's';
        if (!(j->s = pstr(p))) goto fail;
    } else {
        const char *st = p->p;
        while (*p->p && !strchr(" \t\r\n,]}:", *p->p)) p->p++;
        if (p->p == st) goto fail;
        j->t = 'n';
        j->s = strndup(st, (size_t)(p->p - st));
    }
done:
    p->depth--;
    return j;
fail:
    jfree(j);
    return NULL;
}
static J *jparse(const char *s)
{
    P p = { s, 0 };
    if (!strncmp(p.p, "\xEF\xBB\xBF", 3)) p.p += 3; /* BOM */
    J *j = pval(&p);
    if (j) { ws(&p); if (*p.p) { jfree(j); j = NULL; } }
    return j;
}
static J *jget(J *o, const char *k)
{
    if (o && o->t == 'o')
        for (J *c = o->kid; c; c = c->next) if (!strcmp(c->k, k)) return c;
    return NULL;
}
static const char *jtext(J *j) /* a scalar's text; NULL for containers, null and absent */
{ return j && (j->t == 's' || (j->t == 'n' && strcmp(j->s, "null"))) ? j->s : NULL; }
static void jdump(Buf *b, J *j) /* write a node back as JSON */
{
    if (j->t == 's') { jstr(b, j->s); return; }
    if (j->t == 'n') { bstr(b, j->s); return; }
    bstr(b, j->t == 'o' ? "{" : "[");
    for (J *c = j->kid; c; c = c->next) {
        if (c != j->kid) bstr(b, ",");
        if (j->t == 'o') { jstr(b, c->k); bstr(b, ":"); }
        jdump(b, c);
    }
    bstr(b, j->t == 'o' ? "}" : "]");
}

/* ---------- engine state ---------- */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static char g_root[4096];
static atomic_int g_next = 1;

static void setstr(char *dst, size_t cap, const char *src)
{
    pthread_mutex_lock(&g_lock);
    snprintf(dst, cap, "%s", src);
    pthread_mutex_unlock(&g_lock);
}
static int getroot(char out[4096])
{
    pthread_mutex_lock(&g_lock);
    memcpy(out, g_root, sizeof g_root);
    pthread_mutex_unlock(&g_lock);
    return out[0] != 0;
}

/* make <root>/<id> with a fresh id; returns the id (>0) or -102 */
static int newdir(const char *root, char **dir)
{
    for (int tries = 0; tries < 100000; tries++) {
        int id = atomic_fetch_add(&g_next, 1);
        if (id <= 0) { atomic_store(&g_next, 1); continue; } /* wrapped around */
        Buf b = {0};
        bfmt(&b, "%s/%d", root, id);
        if (mkdir(b.p, 0755) == 0) { *dir = b.p; return id; }
        free(b.p);
        if (errno != EEXIST) return E_EXPORT_DIR;
    }
    return E_EXPORT_DIR;
}

static int wfile(const char *dir, const char *name, const Buf *b)
{
    Buf path = {0};
    bfmt(&path, "%s/%s", dir, name);
    FILE *f = fopen(path.p, "wb");
    free(path.p);
    if (!f) return E_SAVE;
    int ok = fwrite(b->p ? b->p : "", 1, b->n, f) == b->n;
    return (fclose(f) == 0 && ok) ? 0 : E_SAVE;
}

static char *readall(const char *path)
{
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    Buf b = {0};
    char tmp[65536];
    size_t n;
    bput(&b, "", 0);
    while ((n = fread(tmp, 1, sizeof tmp, f)) > 0) bput(&b, tmp, n);
    fclose(f);
    return b.p;
}

/* ---------- the template model: name, sheets (with cell strings), parameters ---------- */
typedef struct { const char *name; char fallback[24]; const char **t; int nt; } Sheet;
typedef struct { const char *name, *label, *ctype, *value; } Param;
typedef struct {
    char *path, *name, *text, *pbuf;
    J *root;
    Sheet *sh; int nsh;
    Param *pa; int npa;
    const char *alert; /* AlertReport value, NULL if absent */
} Model;

static void mfree(Model *m)
{
    for (int i = 0; i < m->nsh; i++) free(m->sh[i].t);
    free(m->sh); free(m->pa); free(m->pbuf); jfree(m->root);
    free(m->text); free(m->name); free(m->path);
}

static Param *findparam(Model *m, const char *name)
{
    for (int i = 0; i < m->npa; i++) if (!strcmp(m->pa[i].name, name)) return &m->pa[i];
    return NULL;
}

/* tplArg: URL-encoded .cel path; parArg: "Name=value;..." URL-encoded or not */
static int load(Model *m, const char *tplArg, const char *parArg)
{
    memset(m, 0, sizeof *m);
    m->path = urldec(tplArg);
    if (!(m->text = readall(m->path)) && tplArg && (m->text = readall(tplArg))) {
        free(m->path); m->path = strdup(tplArg); /* the path was not encoded after all */
    }
    if (!m->text) return E_NO_TEMPLATE;
    if (!(m->root = jparse(m->text)) || m->root->t != 'o') return E_FORMAT;

    const char *base = strrchr(m->path, '/');
    m->name = strdup(base ? base + 1 : m->path);
    size_t l = strlen(m->name);
    if (l > 4 && !strcasecmp(m->name + l - 4, ".cel")) m->name[l - 4] = 0;
    m->alert = jtext(jget(m->root, "AlertReport"));

    J *ps = jget(m->root, "Params"), *sa = jget(m->root, "SheetArray"), *c;
    int cap = 8;
    m->pa = malloc(cap * sizeof *m->pa);
    for (c = ps && ps->t == 'a' ? ps->kid : NULL; c; c = c->next) {
        const char *n = jtext(jget(c, "Name"));
        if (!n || findparam(m, n)) continue;
        if (m->npa == cap) m->pa = realloc(m->pa, (cap *= 2) * sizeof *m->pa);
        const char *v = jtext(jget(c, "DefaultValue"));
        m->pa[m->npa++] = (Param){ n, jtext(jget(c, "LabelName")), jtext(jget(c, "ControlType")), v ? v : "" };
    }
    /* caller's values: raw if it already holds '=', otherwise decode once */
    m->pbuf = (parArg && strchr(parArg, '=')) ? strdup(parArg) : urldec(parArg);
    for (char *save = NULL, *tok = strtok_r(m->pbuf, ";", &save); tok; tok = strtok_r(NULL, ";", &save)) {
        char *eq = strchr(tok, '=');
        if (!eq || eq == tok) continue;
        *eq = 0;
        Param *p = findparam(m, tok);
        if (p) { p->value = eq + 1; continue; }
        if (m->npa == cap) m->pa = realloc(m->pa, (cap *= 2) * sizeof *m->pa);
        m->pa[m->npa++] = (Param){ tok, NULL, NULL, eq + 1 };
    }

    for (c = sa && sa->t == 'a' ? sa->kid : NULL; c; c = c->next) m->nsh++;
    m->sh = calloc(m->nsh ? m->nsh : 1, sizeof *m->sh);
    int i = 0;
    for (c = sa && sa->t == 'a' ? sa->kid : NULL; c; c = c->next, i++) {
        Sheet *s = &m->sh[i];
        snprintf(s->fallback, sizeof s->fallback, "Sheet%d", i + 1);
        s->name = jtext(jget(c, "SheetName"));
        if (!s->name || !*s->name) s->name = s->fallback;
        J *cells = jget(c, "Cells");
        int tcap = 0;
        for (J *cell = cells && cells->t == 'a' ? cells->kid : NULL; cell; cell = cell->next)
            for (J *v = cell->t == 'o' ? cell->kid : NULL; v; v = v->next) {
                if (v->t != 's' || !*v->s) continue; /* literal, non-empty strings only */
                if (s->nt == tcap) s->t = realloc(s->t, (tcap = tcap ? tcap * 2 : 16) * sizeof *s->t);
                s->t[s->nt++] = v->s;
            }
    }
    if (!m->nsh) { m->nsh = 1; strcpy(m->sh[0].fallback, "Sheet1"); m->sh[0].name = m->sh[0].fallback; }
    return 0;
}

/* the lines shown for a sheet: template, sheet, parameters, cell strings */
static int nrows(Model *m, Sheet *s) { return 2 + (m->npa ? m->npa + 1 : 0) + (s->nt ? s->nt + 1 : 0); }
static void row(Model *m, Sheet *s, int i, const char **a, const char **sep, const char **b)
{
    *sep = ": "; *b = "";
    if (i == 0) { *a = "Template"; *b = m->name; return; }
    if (i == 1) { *a = "Sheet"; *b = s->name; return; }
    i -= 2;
    if (m->npa) {
        if (i == 0) { *a = "Parameters"; *sep = ":"; return; }
        if (i <= m->npa) { *a = m->pa[i - 1].name; *sep = "="; *b = m->pa[i - 1].value; return; }
        i -= m->npa + 1;
    }
    if (i == 0) { *a = "Cells"; *sep = ":"; return; }
    *a = s->t[i - 1]; *sep = "";
}

/* ---------- writers: each writes the caller's file(s) into dir ---------- */
typedef int (*Writer)(Model *m, const char *dir, const char *extra);

#define PDF_LINES 60
static int w_pdf(Model *m, const char *dir, const char *extra)
{
    Buf *pg = NULL, o = {0};
    int np = 0;
    for (int s = 0; s < m->nsh; s++)        /* one page per sheet, more if it is long */
        for (int i = 0, n = nrows(m, &m->sh[s]); i < n; i++) {
            const char *a, *sep, *b;
            if (i % PDF_LINES == 0) {
                pg = realloc(pg, ++np * sizeof *pg);
                memset(&pg[np - 1], 0, sizeof *pg);
                bstr(&pg[np - 1], "BT\n/F1 10 Tf\n13 TL\n50 800 Td\n");
            }
            row(m, &m->sh[s], i, &a, &sep, &b);
            Buf line = {0};
            bstr(&line, a); bstr(&line, sep); bstr(&line, b);
            bstr(&pg[np - 1], "(");
            esc(&pg[np - 1], line.p, E_PDF, 100);
            bstr(&pg[np - 1], ") Tj T*\n");
            free(line.p);
        }
    int nobj = 5 + 2 * np; /* 0 free, 1 catalog, 2 pages, 3 font, 4 info, then page+content pairs */
    long *off = calloc((size_t)nobj, sizeof *off);
    bstr(&o, "%PDF-1.4\n%\xE2\xE3\xCF\xD3\n");
#define OBJ(N) (off[N] = (long)o.n, bfmt(&o, "%d 0 obj\n", N))
    OBJ(1); bstr(&o, "<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
    OBJ(2); bstr(&o, "<< /Type /Pages /Kids [");
    for (int k = 0; k < np; k++) bfmt(&o, " %d 0 R", 5 + 2 * k);
    bfmt(&o, " ] /Count %d >>\nendobj\n", np);
    OBJ(3); bstr(&o, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>\nendobj\n");
    OBJ(4); bstr(&o, "<< /Title (");
    esc(&o, m->name, E_PDF, 200);
    bstr(&o, ") /Producer (SolroNor engine stand-in) >>\nendobj\n");
    for (int k = 0; k < np; k++) {
        bstr(&pg[k], "ET\n");
        OBJ(5 + 2 * k);
        bfmt(&o, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents %d 0 R >>\nendobj\n", 6 + 2 * k);
        OBJ(6 + 2 * k);
        bfmt(&o, "<< /Length %zu >>\nstream\n", pg[k].n);
        bput(&o, pg[k].p, pg[k].n);
        bstr(&o, "endstream\nendobj\n");
        free(pg[k].p);
    }
#undef OBJ
    long xref = (long)o.n;
    bfmt(&o, "xref\n0 %d\n0000000000 65535 f \n", nobj);
    for (int k = 1; k < nobj; k++) bfmt(&o, "%010ld 00000 n \n", off[k]);
    bfmt(&o, "trailer\n<< /Size %d /Root 1 0 R /Info 4 0 R >>\nstartxref\n%ld\n%%%%EOF\n", nobj, xref);
    int rc = wfile(dir, "exportReport.pdf", &o);
    free(pg); free(off); free(o.p);
    return rc;
}

/* zip (STORED entries) for the xlsx */
typedef struct { Buf data, cd; int n; } Zip;
static uint32_t crc32b(const char *p, size_t n)
{
    uint32_t c = 0xFFFFFFFFu;
    while (n--) {
        c ^= (unsigned char)*p++;
        for (int k = 0; k < 8; k++) c = (c >> 1) ^ (0xEDB88320u & (0u - (c & 1)));
    }
    return ~c;
}
static void zadd(Zip *z, const char *name, Buf *b)
{
    time_t now = time(NULL);
    struct tm t;
    localtime_r(&now, &t);
    unsigned dt = (unsigned)(t.tm_hour << 11 | t.tm_min << 5 | t.tm_sec / 2);
    unsigned dd = (unsigned)((t.tm_year - 80) << 9 | (t.tm_mon + 1) << 5 | t.tm_mday);
    uint32_t crc = crc32b(b->p, b->n), off = (uint32_t)z->data.n, len = (uint32_t)b->n;
    unsigned nl = (unsigned)strlen(name);
    le32(&z->data, 0x04034b50); le16(&z->data, 20); le16(&z->data, 0); le16(&z->data, 0);
    le16(&z->data, dt); le16(&z->data, dd); le32(&z->data, crc); le32(&z->data, len); le32(&z->data, len);
    le16(&z->data, nl); le16(&z->data, 0); bput(&z->data, name, nl); bput(&z->data, b->p, b->n);
    le32(&z->cd, 0x02014b50); le16(&z->cd, 20); le16(&z->cd, 20); le16(&z->cd, 0); le16(&z->cd, 0);
    le16(&z->cd, dt); le16(&z->cd, dd); le32(&z->cd, crc); le32(&z->cd, len); le32(&z->cd, len);
    le16(&z->cd, nl); le16(&z->cd, 0); le16(&z->cd, 0); le16(&z->cd, 0); le16(&z->cd, 0); le32(&z->cd, 0);
    le32(&z->cd, off); bput(&z->cd, name, nl);
    z->n++;
    b->n = 0;
}

/* Excel sheet names: <= 31 chars, none of []:*?/\, unique; else "SheetN" */
static void xname(Model *m, int i, Buf *out, Buf *names)
{
    const unsigned char *s = (const unsigned char *)m->sh[i].name;
    out->n = 0;
    bput(out, "", 0);
    for (int k = 0; *s && k < 31; k++) {
        unsigned c = nextcp(&s);
        if (c < 0x20 || (c < 0x80 && strchr("[]:*?/\\", (int)c)) || (c == '\'' && (k == 0 || !*s))) c = '_';
        pututf8(out, c);
    }
    for (int k = 0; k < i; k++)
        if (!strcasecmp(names[k].p, out->p)) out->n = 0;
    if (!out->n) { out->n = 0; bfmt(out, "Sheet%d", i + 1); }
}

static void xcell(Buf *x, const char *col, int r, const char *v)
{
    if (!v || !*v) return;
    bfmt(x, "<c r=\"%s%d\" t=\"inlineStr\"><is><t xml:space=\"preserve\">", col, r);
    esc(x, v, E_XML, 32000);
    bstr(x, "</t></is></c>");
}

static int w_xlsx(Model *m, const char *dir, const char *extra)
{
    static const char *hdr = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n";
    static const char *ns = "http://schemas.openxmlformats.org/";
    Zip z = {0};
    Buf x = {0}, *names = calloc((size_t)m->nsh, sizeof *names);
    char nm[64];

    bfmt(&x, "%s<Types xmlns=\"%spackage/2006/content-types\">"
         "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>"
         "<Default Extension=\"xml\" ContentType=\"application/xml\"/>"
         "<Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/>", hdr, ns);
    for (int i = 0; i < m->nsh; i++)
        bfmt(&x, "<Override PartName=\"/xl/worksheets/sheet%d.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/>", i + 1);
    bstr(&x, "</Types>");
    zadd(&z, "[Content_Types].xml", &x);

    bfmt(&x, "%s<Relationships xmlns=\"%spackage/2006/relationships\">"
         "<Relationship Id=\"rId1\" Type=\"%sofficeDocument/2006/relationships/officeDocument\" Target=\"xl/workbook.xml\"/>"
         "</Relationships>", hdr, ns, ns);
    zadd(&z, "_rels/.rels", &x);

    bfmt(&x, "%s<workbook xmlns=\"%sspreadsheetml/2006/main\" xmlns:r=\"%sofficeDocument/2006/relationships\"><sheets>", hdr, ns, ns);
    for (int i = 0; i < m->nsh; i++) {
        xname(m, i, &names[i], names);
        bstr(&x, "<sheet name=\"");
        esc(&x, names[i].p, E_XML, 0);
        bfmt(&x, "\" sheetId=\"%d\" r:id=\"rId%d\"/>", i + 1, i + 1);
    }
    bstr(&x, "</sheets></workbook>");
    zadd(&z, "xl/workbook.xml", &x);

    bfmt(&x, "%s<Relationships xmlns=\"%spackage/2006/relationships\">", hdr, ns);
    for (int i = 0; i < m->nsh; i++)
        bfmt(&x, "<Relationship Id=\"rId%d\" Type=\"%sofficeDocument/2006/relationships/worksheet\" Target=\"worksheets/sheet%d.xml\"/>", i + 1, ns, i + 1);
    bstr(&x, "</Relationships>");
    zadd(&z, "xl/_rels/workbook.xml.rels", &x);

    for (int i = 0; i < m->nsh; i++) {   /* column A: label or text, column B: value */
        bfmt(&x, "%s<worksheet xmlns=\"%sspreadsheetml/2006/main\"><sheetData>", hdr, ns);
        for (int r = 0, n = nrows(m, &m->sh[i]); r < n; r++) {
            const char *a, *sep, *b;
            row(m, &m->sh[i], r, &a, &sep, &b);
            bfmt(&x, "<row r=\"%d\">", r + 1);
            xcell(&x, "A", r + 1, a);
            xcell(&x, "B", r + 1, b);
            bstr(&x, "</row>");
        }
        bstr(&x, "</sheetData></worksheet>");
        snprintf(nm, sizeof nm, "xl/worksheets/sheet%d.xml", i + 1);
        zadd(&z, nm, &x);
        free(names[i].p);
    }
    uint32_t cdoff = (uint32_t)z.data.n, cdlen = (uint32_t)z.cd.n;
    bput(&z.data, z.cd.p, z.cd.n);
    le32(&z.data, 0x06054b50); le16(&z.data, 0); le16(&z.data, 0);
    le16(&z.data, (unsigned)z.n); le16(&z.data, (unsigned)z.n); le32(&z.data, cdlen); le32(&z.data, cdoff); le16(&z.data, 0);
    int rc = wfile(dir, "exportReport.xlsx", &z.data);
    free(z.data.p); free(z.cd.p); free(x.p); free(names);
    return rc;
}

static int w_doc(Model *m, const char *dir, const char *extra)
{
    Buf o = {0};
    bstr(&o, "{\\rtf1\\ansi\\ansicpg1252\\deff0\\uc1{\\fonttbl{\\f0\\fswiss Arial;}}\\f0\\fs20\n");
    for (int s = 0; s < m->nsh; s++) {
        if (s) bstr(&o, "\\page\n");
        for (int i = 0, n = nrows(m, &m->sh[s]); i < n; i++) {
            const char *a, *sep, *b;
            row(m, &m->sh[s], i, &a, &sep, &b);
            bstr(&o, i < 2 ? "{\\b " : "{");
            esc(&o, a, E_RTF, 0); esc(&o, sep, E_RTF, 0); esc(&o, b, E_RTF, 0);
            bstr(&o, "}\\par\n");
        }
    }
    bstr(&o, "}\n");
    int rc = wfile(dir, "exportReport.doc", &o);
    free(o.p);
    return rc;
}

/* "Template":..,"Sheets":[{"SheetName":..,"Cells":[..]}],"Params":{Name:value} */
static void jmodel(Buf *o, Model *m)
{
    bstr(o, "\"Template\":"); jstr(o, m->name);
    bstr(o, ",\"Sheets\":[");
    for (int s = 0; s < m->nsh; s++) {
        bstr(o, s ? ",{\"SheetName\":" : "{\"SheetName\":"); jstr(o, m->sh[s].name);
        bstr(o, ",\"Cells\":[");
        for (int i = 0; i < m->sh[s].nt; i++) { if (i) bstr(o, ","); jstr(o, m->sh[s].t[i]); }
        bstr(o, "]}");
    }
    bstr(o, "],\"Params\":{");
    for (int i = 0; i < m->npa; i++) { if (i) bstr(o, ","); jstr(o, m->pa[i].name); bstr(o, ":"); jstr(o, m->pa[i].value); }
    bstr(o, "}");
}

static int w_json(Model *m, const char *dir, const char *extra)
{
    Buf o = {0};
    bstr(&o, "{");
    if (m->alert) { bstr(&o, "\"TriggerAlert\":"); jstr(&o, m->alert); bstr(&o, ","); } /* "false": no mail */
    jmodel(&o, m);
    bstr(&o, "}");
    int rc = wfile(dir, "reportModel.rpt", &o);
    o.n = 0;
    bstr(&o, "{\"Template\":"); jstr(&o, m->name); bstr(&o, ",\"Params\":[");
    for (int i = 0; i < m->npa; i++) {
        const char *k[4] = { "Name", "LabelName", "ControlType", "Value" };
        const char *v[4] = { m->pa[i].name, m->pa[i].label, m->pa[i].ctype, m->pa[i].value };
        bstr(&o, i ? ",{" : "{");
        for (int f = 0; f < 4; f++) { bfmt(&o, "%s\"%s\":", f ? "," : "", k[f]); jstr(&o, v[f]); }
        bstr(&o, "}");
    }
    bstr(&o, "]}");
    if (!rc) rc = wfile(dir, "modelOption.json", &o);
    free(o.p);
    return rc;
}

/* the value of a requested cell: a parameter it names, if any */
static const char *cellvalue(Model *m, J *c)
{
    if (c->t == 's') { Param *p = findparam(m, c->s); return p ? p->value : NULL; }
    for (J *v = c->t == 'o' ? c->kid : NULL; v; v = v->next)
        if (v->t == 's' && findparam(m, v->s)) return findparam(m, v->s)->value;
    return NULL;
}

static int w_cells(Model *m, const char *dir, const char *extra) /* extra: URL-encoded JSON array */
{
    char *txt = urldec(extra);
    J *req = jparse(txt);
    Buf o = {0};
    bstr(&o, "{");
    jmodel(&o, m);
    bstr(&o, ",\"Cells\":[");
    if (req) {
        for (J *c = req->t == 'a' ? req->kid : req; c; c = req->t == 'a' ? c->next : NULL) {
            const char *v = cellvalue(m, c);
            bstr(&o, c == req || c == req->kid ? "{\"Cell\":" : ",{\"Cell\":");
            jdump(&o, c);
            bstr(&o, ",\"Value\":");
            if (v) jstr(&o, v); else bstr(&o, "null");
            bstr(&o, "}");
        }
    } else if (*txt) {
        bstr(&o, "{\"Cell\":"); jstr(&o, txt); bstr(&o, ",\"Value\":null}");
    }
    bstr(&o, "]}");
    int rc = wfile(dir, "cellsInfo.json", &o);
    free(o.p); jfree(req); free(txt);
    return rc;
}

/* common path of every export: check init, read template, new id dir, write */
static int run(const char *tpl, const char *par, const char *extra, Writer w)
{
    char root[4096], *dir = NULL;
    Model m;
    if (!getroot(root)) return E_NOT_STARTED;
    int rc = load(&m, tpl, par);
    if (!rc && (rc = newdir(root, &dir)) > 0) {
        int id = rc;
        rc = w(&m, dir, extra);
        if (!rc) rc = id;
    }
    free(dir);
    mfree(&m);
    return rc;
}

/* licensed features: one error.json in a new export folder, its id returned */
static int refuse(const char *feature)
{
    char root[4096], *dir = NULL;
    if (!getroot(root)) return E_NOT_STARTED;
    int id = newdir(root, &dir);
    if (id < 0) return id;
    Buf o = {0};
    bfmt(&o, "{\"state\":\"failed\",\"code\":-106,\"message\":\"%s is a licensed engine feature; "
             "the SolroNor engine stand-in has no licence\"}", feature);
    int rc = wfile(dir, "error.json", &o);
    free(o.p); free(dir);
    return rc ? rc : id;
}

/* ================= the 16 exported functions ================= */
#define EXP10 const char *efpath, const char *reportparam, const char *dbparam, const char *cellmergeparam, \
    int isallconvert, const char *rowparam, int iscloudreport, const char *whereparam, \
    const char *navigateparam, const char *errorXmlInfo

/* licence queries: always refuse */
int Er_GetAllowedClientCount(const char *s) { return -1; } /* /user/login reads -1 as over the limit (0 = no limit) */
int Er_IsMessagePushAllowed(const char *s) { return 0; }
int Er_IsUploadDataAllowed(const char *s) { return 0; } /* called before init, raw path */
int64_t Er_GetLimitDate(void) { return -1; } /* "noKey" */
int Er_GenerateServerKey(const char *p) { return refuse("server key generation"); }
int Er_CompressStr(const char *p) { return refuse("template encryption"); }
int Er_UncompressStr(const char *p) { return refuse("template decryption"); }

/* (enginePath, exportPath, jsResourcePath, connPath, enginePath, timeoutMs), all but the last URL-encoded */
int Er_InitReportEngine(const char *editorminipath, const char *customname, const char *custompassword,
                        const char *customid, const char *uploaddatakey, int alloweduploaddatacount)
{
    char *root = urldec(customname);
    size_t l = strlen(root);
    while (l > 1 && root[l - 1] == '/') root[--l] = 0;
    if (l < sizeof g_root) setstr(g_root, sizeof g_root, root); /* empty: exports answer -101 */
    free(root);
    return 0;
}
int Er_SetWebsiteName(const char *name, const char *clientData) { return 0; }

/* exports: arg 3 (dbparam) is the template path, arg 4 (cellmergeparam) the parameters */
int Er_ExportReportPDF(EXP10) { return run(dbparam, cellmergeparam, NULL, w_pdf); }
int Er_ExportReportXLS(EXP10) { return run(dbparam, cellmergeparam, NULL, w_xlsx); }
int Er_ExportReportXLSByPageSheet(EXP10) { return run(dbparam, cellmergeparam, NULL, w_xlsx); }
int Er_ExportReportDOC(EXP10) { return run(dbparam, cellmergeparam, NULL, w_doc); }
int Er_ExportReportJson(const char *efpath, const char *reportparam, const char *dbparam, const char *cellmergeparam,
                        int isallconvert, const char *rowparam, int isblockmem, const char *blockMemTableName,
                        int iscloudreport, const char *whereparam, const char *navigateparam, const char *errorXmlInfo)
{

    return run(dbparam, cellmergeparam, NULL, w_json);
}
/* (connPath, remoteIp, celPath, cells JSON array, "") */
int Er_GetDataByTemplet(const char *efpath, const char *param, const char *cellmergeparam,
                        const char *columnparam, const char *dbparam)
{

    return run(cellmergeparam, "", columnparam ? columnparam : "", w_cells);
}

/* (URL-encoded path of <dir>/X.bin) -> writes <dir>/X.json, X = name up to its first '.' */
int Er_ExportCurrPageJson(const char *efpath)
{
    char *bin = urldec(efpath), *slash = strrchr(bin, '/'), *base = slash ? slash + 1 : bin;
    size_t plen = strcspn(base, ".");
    struct stat st;
    int rc = E_OPEN;
    if (stat(bin, &st) == 0 && plen > 0) {
        Buf o = {0}, name = {0};
        bput(&name, base, plen);
        bstr(&o, "{\"Page\":"); jstr(&o, name.p);
        bstr(&o, ",\"Source\":"); jstr(&o, base);
        bfmt(&o, ",\"Bytes\":%lld}", (long long)st.st_size);
        bstr(&name, ".json");
        if (slash) *slash = 0;
        rc = wfile(slash ? bin : ".", name.p, &o);
        free(o.p); free(name.p);
    }
    free(bin);
    return rc;
}
