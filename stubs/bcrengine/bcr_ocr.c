/* Stands in for the native card engine (libBCREngine.so): licence entry, version, and card recognition over tesseract. */
#include <ctype.h>
#include <glob.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <tesseract/capi.h>
#include "bcrengine.h"

#define NAME 1
#define WORKTEL 4
#define HOMETEL 5
#define FAX 6
#define MOBILE 7
#define EMAIL 8
#define WEB 9
#define JOBTITLE 10
#define COMPANY 11
#define ADDRESS 12
#define NOTE 14
#define DEPARTMENT 17
#define OTHERNAME 18
#define MAX_ITEMS 64

typedef struct { char *text; int box[4], conf, line; } Word;
typedef struct { Word *w; int n, cap, score, chars; } Words;
typedef struct { int style, box[4]; char text[256], extra[5][96]; } Item;   /* extra: country, province, city, street, postcode */
typedef struct { Item it[MAX_ITEMS]; int n; } Items;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static const char *const MOBILE_L[] = {"m", "mob", "mobile", "mobil", "cell", "cellular", "handy", NULL};
static const char *const FAX_L[] = {"f", "fax", "facsimile", NULL};
static const char *const HOME_L[] = {"h", "home", NULL};
static const char *const WORK_L[] = {"t", "tel", "telephone", "phone", "p", "ph", "o", "office", "work", "w", "direct", "d", "main", NULL};
static const char *const TLDS[] = {"com", "net", "org", "io", "co", "biz", "info", "de", "uk", "jp", "cn", "fr", "eu", "us", "ca",
    "au", "in", "it", "es", "nl", "ch", "se", "no", "dk", "fi", "at", "be", "kr", "tw", "hk", "sg", "ru", "br", "edu", "gov", NULL};
static const char *const STREET_W[] = {"street", "st", "road", "rd", "avenue", "ave", "blvd", "boulevard", "suite", "ste", "floor",
    "fl", "lane", "ln", "drive", "dr", "way", "plaza", "building", "bldg", "court", "ct", "highway", "hwy", "parkway", "pkwy",
    "place", "pl", "square", "sq", "room", "unit", NULL};
static const char *const COUNTRY_W[] = {"usa", "u.s.a", "us", "united states", "united states of america", "uk", "united kingdom",
    "england", "germany", "deutschland", "france", "china", "japan", "canada", "australia", "india", "italy", "spain",
    "netherlands", "switzerland", "sweden", "singapore", "korea", "brazil", "mexico", "ireland", NULL};
static const char *const NICK_W[] = {"nickname", "nick", "alias", "aka", NULL};
static const char *const DEPT_W[] = {"department", "dept", "division", "div", NULL};
static const char *const SUFFIX_W[] = {"inc", "incorporated", "ltd", "limited", "llc", "llp", "corp", "corporation", "co", "gmbh",
    "ag", "plc", "sa", "srl", "bv", "kg", NULL};
static const char *const COMPANY_W[] = {"company", "group", "holdings", "technologies", "technology", "solutions", "systems",
    "enterprises", "industries", "international", "labs", "bank", "university", "institute", "associates", "consulting",
    "services", "studio", "agency", "ventures", NULL};
static const char *const TITLE_W[] = {"manager", "director", "engineer", "ceo", "cto", "cfo", "coo", "cio", "president",
    "founder", "co-founder", "officer", "head", "lead", "developer", "designer", "consultant", "specialist", "analyst",
    "architect", "assistant", "vp", "vice", "partner", "executive", "administrator", "representative", "coordinator", "owner",
    "chief", "supervisor", "secretary", "accountant", "attorney", "lawyer", "professor", "agent", "advisor", "associate",
    "intern", "scientist", "researcher", "editor", "producer", "chairman", "principal", NULL};

static int in_list(const char *w, const char *const *list)
{
    for (; *list; list++)
        if (strcasecmp(w, *list) == 0)
            return 1;
    return 0;
}

/* s lower-cased into out (size bytes) */
static void lower(const char *s, char *out, int size)
{
    int i;
    for (i = 0; s[i] && i < size - 1; i++)
        out[i] = tolower((unsigned char)s[i]);
    out[i] = 0;
}

/* s without the trailing punctuation that ends a sentence or closes a bracket */
static void trim_tail(char *s)
{
    int n = strlen(s);
    while (n > 0 && strchr(".,;:)>]", s[n - 1]))
        s[--n] = 0;
}

/* w lower-cased, without leading and trailing punctuation */
static void bare(const char *w, char *out, int size)
{
    int n;
    while (*w && !isalnum((unsigned char)*w))
        w++;
    for (n = 0; *w && n < size - 1; w++)
        out[n++] = tolower((unsigned char)*w);
    while (n > 0 && !isalnum((unsigned char)out[n - 1]))
        n--;
    out[n] = 0;
}

static int word_in(const char *w, const char *const *list)
{
    char b[64];
    bare(w, b, sizeof b);
    return in_list(b, list);
}

static int count_digits(const char *s)
{
    int n = 0;
    for (; *s; s++)
        n += isdigit((unsigned char)*s) != 0;
    return n;
}

static int phoneish(const char *s)
{
    return *s && strspn(s, "0123456789+-().,/") == strlen(s) && count_digits(s) > 0;
}

static int all_digits(const char *s, int min, int max)
{
    int n = strlen(s);
    return n >= min && n <= max && strspn(s, "0123456789") == (size_t)n;
}

static void add_box(int *box, const int *b)
{
    if (box[2] <= box[0]) {
        memcpy(box, b, 4 * sizeof(int));
        return;
    }
    if (b[0] < box[0]) box[0] = b[0];
    if (b[1] < box[1]) box[1] = b[1];
    if (b[2] > box[2]) box[2] = b[2];
    if (b[3] > box[3]) box[3] = b[3];
}

static Item *add_item(Items *items, int style, const char *text, const int *box)
{
    Item *it;
    if (items->n >= MAX_ITEMS)
        return NULL;
    it = &items->it[items->n++];
    memset(it, 0, sizeof *it);
    it->style = style;
    snprintf(it->text, sizeof it->text, "%s", text);
    memcpy(it->box, box, sizeof it->box);
    return it;
}

/* the e-mail address in word w (after any "Label:"), or 0 */
static int email_of(const char *w, char *out, int size)
{
    const char *at = strchr(w, '@'), *s = w, *p, *dot;
    if (!at || at == w)
        return 0;
    for (p = w; p < at; p++)
        if (*p == ':')
            s = p + 1;
    snprintf(out, size, "%s", s);
    trim_tail(out);
    at = strchr(out, '@');
    dot = strrchr(out, '.');
    return at > out && dot > at + 1 && strlen(dot + 1) >= 2;
}

/* the web address in word w, or 0 */
static int web_of(const char *w, char *out, int size)
{
    char low[256], host[256], *p;
    const char *s = strstr(w, "://") ? w : (strchr(w, ':') ? strchr(w, ':') + 1 : w);
    if (strchr(w, '@'))
        return 0;
    snprintf(out, size, "%s", s);
    trim_tail(out);
    lower(out, low, sizeof low);
    if (!strncmp(low, "www.", 4) || !strncmp(low, "http://", 7) || !strncmp(low, "https://", 8))
        return 1;
    snprintf(host, sizeof host, "%s", low);
    if ((p = strchr(host, '/')))
        *p = 0;
    p = strrchr(host, '.');
    return p && p > host && strspn(host, "abcdefghijklmnopqrstuvwxyz0123456789.-") == strlen(host) && in_list(p + 1, TLDS);
}

static int label_style(const char *lab)
{
    char b[64];
    bare(lab, b, sizeof b);
    if (in_list(b, MOBILE_L)) return MOBILE;
    if (in_list(b, FAX_L)) return FAX;
    if (in_list(b, HOME_L)) return HOMETEL;
    if (in_list(b, WORK_L)) return WORKTEL;
    return 0;
}

/* phone numbers of one line: runs of number-like words, typed by the label before them; a run
   without a label counts only when the line holds nothing else */
static int phones(Word *w, int n, Items *items)
{
    struct { int style, digits, box[4]; char text[128]; } seg[8];
    int i, ns = 0, open = 0, pending = 0, other = 0, found = 0;
    for (i = 0; i < n; i++) {
        char lab[128] = "", num[128] = "", *c = strchr(w[i].text, ':');
        if (c) {
            snprintf(lab, sizeof lab, "%.*s", (int)(c - w[i].text), w[i].text);
            snprintf(num, sizeof num, "%s", c + 1);
        } else if (phoneish(w[i].text)) {
            snprintf(num, sizeof num, "%s", w[i].text);
        } else {
            snprintf(lab, sizeof lab, "%s", w[i].text);
        }
        if (lab[0]) {
            open = 0;
            pending = label_style(lab);
            other += pending == 0;
        }
        if (num[0] && phoneish(num)) {
            if (!open && ns < 8) {
                memset(&seg[ns], 0, sizeof seg[ns]);
                seg[ns++].style = pending;
                open = 1;
            }
            if (open) {
                size_t l = strlen(seg[ns - 1].text);
                snprintf(seg[ns - 1].text + l, sizeof seg[ns - 1].text - l, "%s%s", l ? " " : "", num);
                seg[ns - 1].digits += count_digits(num);
                add_box(seg[ns - 1].box, w[i].box);
            }
        } else if (num[0]) {
            open = 0;
            other++;
        }
    }
    for (i = 0; i < ns; i++)
        if (seg[i].digits >= 7 && seg[i].digits <= 16 && (seg[i].style || !other)) {
            add_item(items, seg[i].style ? seg[i].style : WORKTEL, seg[i].text, seg[i].box);
            found++;
        }
    return found;
}

static void trim(char *s)
{
    int n = strlen(s), i = 0;
    while (n > 0 && (isspace((unsigned char)s[n - 1]) || s[n - 1] == '.'))
        s[--n] = 0;
    while (isspace((unsigned char)s[i]))
        i++;
    memmove(s, s + i, n - i + 1);
}

static void append(char *dst, const char *s)
{
    size_t l = strlen(dst);
    if (*s)
        snprintf(dst + l, 96 - l, "%s%s", l ? " " : "", s);
}

/* address parts by comma: country, street (street word or a short house number first),
   postcode (4-6 digits), province (two capitals), the rest city */
static void address_parts(const char *line, Item *it)
{
    char buf[256], *part, *save = NULL, *c;
    snprintf(buf, sizeof buf, "%s", line);
    c = strchr(buf, ':');
    for (part = strtok_r(c ? c + 1 : buf, ",", &save); part; part = strtok_r(NULL, ",", &save)) {
        char low[128], tok[128], rest[96] = "", *t, *s2 = NULL;
        int street = 0, first = 1;
        trim(part);
        lower(part, low, sizeof low);
        if (in_list(low, COUNTRY_W)) {
            append(it->extra[0], part);
            continue;
        }
        snprintf(tok, sizeof tok, "%s", part);
        for (t = strtok_r(tok, " ", &s2); t; t = strtok_r(NULL, " ", &s2), first = 0)
            if (word_in(t, STREET_W) || (first && all_digits(t, 1, 3)))
                street = 1;
        if (street) {
            append(it->extra[3], part);
            continue;
        }
        snprintf(tok, sizeof tok, "%s", part);
        for (t = strtok_r(tok, " ", &s2); t; t = strtok_r(NULL, " ", &s2)) {
            if (all_digits(t, 4, 6) || (strlen(t) == 10 && t[5] == '-' && count_digits(t) == 9))
                append(it->extra[4], t);
            else if (strlen(t) == 2 && isupper((unsigned char)t[0]) && isupper((unsigned char)t[1]))
                append(it->extra[1], t);
            else
                append(rest, t);
        }
        append(it->extra[it->extra[2][0] ? 1 : 2], rest);
    }
}

static int is_address(Word *w, int n, const char *text)
{
    char low[256];
    int i, digits = count_digits(text);
    if (word_in(w[0].text, (const char *const[]){"address", "addr", "adr", NULL}))
        return 1;
    for (i = 0; i < n; i++) {
        if (digits && word_in(w[i].text, STREET_W))
            return 1;
        if (i + 1 < n && strlen(w[i].text) >= 2 && isupper((unsigned char)w[i].text[0]) && isupper((unsigned char)w[i].text[1])
                && strspn(w[i].text + 2, ",") == strlen(w[i].text + 2) && all_digits(w[i + 1].text, 5, 5))
            return 1;
    }
    lower(text, low, sizeof low);
    for (i = 0; COUNTRY_W[i]; i++) {
        const char *p = strstr(low, COUNTRY_W[i]);
        size_t l = strlen(COUNTRY_W[i]);
        if (p && (p == low || !isalpha((unsigned char)p[-1])) && !isalpha((unsigned char)p[l]) && (l > 2 || strchr(low, ',')))
            return 1;
    }
    return 0;
}

static int any_word(Word *w, int n, const char *const *list)
{
    int i;
    for (i = 0; i < n; i++)
        if (word_in(w[i].text, list))
            return 1;
    return 0;
}

/* 2-4 capitalised words of letters, no comma: may be a person's name */
static int name_like(Word *w, int n)
{
    int i;
    const char *p;
    if (n < 2 || n > 4)
        return 0;
    for (i = 0; i < n; i++) {
        if (!isupper((unsigned char)w[i].text[0]))
            return 0;
        for (p = w[i].text; *p; p++)
            if (!isalpha((unsigned char)*p) && !strchr(".'-", *p))
                return 0;
    }
    return 1;
}

typedef struct { int first, n, box[4], used; } Line;

static void line_text(Words *ws, Line *ln, char *text, int size)
{
    int i;
    text[0] = 0;
    for (i = 0; i < ln->n; i++) {
        size_t l = strlen(text);
        snprintf(text + l, size - l, "%s%s", l ? " " : "", ws->w[ln->first + i].text);
    }
}

/* the tallest line not yet typed (name-like ones only when name_only), or -1 */
static int tallest(Words *ws, Line *lines, int nl, int name_only)
{
    int i, best = -1;
    for (i = 0; i < nl; i++)
        if (!lines[i].used && (!name_only || name_like(ws->w + lines[i].first, lines[i].n))
                && (best < 0 || lines[i].box[3] - lines[i].box[1] > lines[best].box[3] - lines[best].box[1]))
            best = i;
    return best;
}

/* types every line: e-mail, web and phones by their words, a nickname by its label, then address, department, company
   (legal suffix), title, company (keyword); of the rest the tallest name-like line is the name,
   the tallest other line the company when none was found, and the others notes */
static void classify(Words *ws, Items *items)
{
    Line lines[MAX_ITEMS];
    int nl = 0, first = 0, i, k, company = 0;
    char text[256], out[256];
    for (i = 1; i <= ws->n; i++)
        if (i == ws->n || ws->w[i].line != ws->w[first].line) {
            int j, conf = 0, alnum = 0;
            const char *p;
            for (j = first; j < i; j++) {
                conf += ws->w[j].conf;
                for (p = ws->w[j].text; *p; p++)
                    alnum |= isalnum((unsigned char)*p);
            }
            if (alnum && conf >= 45 * (i - first) && nl < MAX_ITEMS) {
                memset(&lines[nl], 0, sizeof lines[nl]);
                lines[nl].first = first;
                lines[nl].n = i - first;
                for (j = first; j < i; j++)
                    add_box(lines[nl].box, ws->w[j].box);
                nl++;
            }
            first = i;
        }
    for (k = 0; k < nl; k++) {
        Word *w = ws->w + lines[k].first;
        int n = lines[k].n, hits = 0, style = 0;
        line_text(ws, &lines[k], text, sizeof text);
        for (i = 0; i < n; i++) {
            if (email_of(w[i].text, out, sizeof out))
                hits += add_item(items, EMAIL, out, w[i].box) != NULL;
            else if (web_of(w[i].text, out, sizeof out))
                hits += add_item(items, WEB, out, w[i].box) != NULL;
        }
        lines[k].used = 1;
        if (hits || phones(w, n, items))
            continue;
        if (n > 1 && word_in(w[0].text, NICK_W)) {
            add_item(items, OTHERNAME, strchr(text, ' ') + 1, lines[k].box);
            continue;
        }
        if (is_address(w, n, text)) {
            Item *it = add_item(items, ADDRESS, text, lines[k].box);
            if (it)
                address_parts(text, it);
            continue;
        }
        if (any_word(w, n, DEPT_W))
            style = DEPARTMENT;
        else if (n > 1 && word_in(w[n - 1].text, SUFFIX_W))
            style = COMPANY;
        else if (any_word(w, n, TITLE_W))
            style = JOBTITLE;
        else if (any_word(w, n, COMPANY_W))
            style = COMPANY;
        if (style) {
            company |= style == COMPANY;
            add_item(items, style, text, lines[k].box);
        } else {
            lines[k].used = 0;
        }
    }
    if ((k = tallest(ws, lines, nl, 1)) >= 0) {
        line_text(ws, &lines[k], text, sizeof text);
        add_item(items, NAME, text, lines[k].box);
        lines[k].used = 1;
    }
    while ((k = tallest(ws, lines, nl, 0)) >= 0) {
        line_text(ws, &lines[k], text, sizeof text);
        add_item(items, company ? NOTE : COMPANY, text, lines[k].box);
        lines[k].used = company = 1;
    }
}

/* tesseract with the English data, made once; the data from TESSDATA_PREFIX or /usr/share/tesseract-ocr/N/tessdata */
static TessBaseAPI *engine(void)
{
    static TessBaseAPI *api;
    static int failed;
    if (!api && !failed) {
        char dir[512] = "";
        glob_t g;
        if (!getenv("TESSDATA_PREFIX")) {
            if (glob("/usr/share/tesseract-ocr/*/tessdata/eng.traineddata", 0, NULL, &g) == 0) {
                snprintf(dir, sizeof dir, "%s", g.gl_pathv[g.gl_pathc - 1]);
                *strrchr(dir, '/') = 0;
            }
            globfree(&g);
        }
        api = TessBaseAPICreate();
        if (TessBaseAPIInit3(api, dir[0] ? dir : NULL, "eng") != 0) {
            TessBaseAPIDelete(api);
            api = NULL;
            failed = 1;
        } else {
            TessBaseAPISetVariable(api, "debug_file", "/dev/null");
        }
    }
    return api;
}

/* the words of pix with their boxes, confidences and line numbers; score = letters read with confidence >= 60 */
static void ocr(TessBaseAPI *api, PIX *pix, Words *ws)
{
    TessResultIterator *it;
    int line = -1;
    TessBaseAPISetImage2(api, pix);
    TessBaseAPISetSourceResolution(api, 300);
    if (TessBaseAPIRecognize(api, NULL) != 0 || !(it = TessBaseAPIGetIterator(api)))
        return;
    do {
        const TessPageIterator *pi = TessResultIteratorGetPageIterator(it);
        char *text = TessResultIteratorGetUTF8Text(it, RIL_WORD);
        Word *w;
        if (TessPageIteratorIsAtBeginningOf(pi, RIL_TEXTLINE))
            line++;
        if (!text || strcspn(text, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ&") == strlen(text)) {
            TessDeleteText(text);
            continue;
        }
        if (ws->n == ws->cap) {
            ws->cap = ws->cap ? 2 * ws->cap : 64;
            ws->w = realloc(ws->w, ws->cap * sizeof(Word));
        }
        w = &ws->w[ws->n++];
        w->text = strdup(text);
        TessDeleteText(text);
        TessPageIteratorBoundingBox(pi, RIL_WORD, &w->box[0], &w->box[1], &w->box[2], &w->box[3]);
        w->conf = (int)TessResultIteratorConfidence(it, RIL_WORD);
        w->line = line;
        ws->chars += strlen(w->text);
        if (w->conf >= 60)
            ws->score += strlen(w->text);
    } while (TessResultIteratorNext(it, RIL_WORD));
    TessResultIteratorDelete(it);
}

static void free_words(Words *ws)
{
    int i;
    for (i = 0; i < ws->n; i++)
        free(ws->w[i].text);
    free(ws->w);
    memset(ws, 0, sizeof *ws);
}

static jstring utf(JNIEnv *env, const char *s)
{
    char buf[256];
    int i, n = 0;
    for (i = 0; s[i] && n < 255; i++)   /* characters beyond the BMP are not modified UTF-8 */
        if ((unsigned char)s[i] >= 0xF0) {
            buf[n++] = '?';
            while ((s[i + 1] & 0xC0) == 0x80)
                i++;
        } else {
            buf[n++] = s[i];
        }
    buf[n] = 0;
    return (*env)->NewStringUTF(env, buf);
}

/* reads the card upright or turned by 180/90/270 degrees (whichever reads best), types its lines and
   fills result.items (corners in the upright image) and result.rotateAngle (the card's clockwise turn) */
JNIEXPORT jint JNICALL Java_com_pelrofen_nativelib_BCREngine_RecognizeCard(JNIEnv *env, jclass cls,
        jstring path, jobject result, jint headAngle)
{
    static const int angles[4] = {0, 180, 90, 270};
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    PIX *pix = bcr_read_file(p), *gray, *up;
    Words best = {0};
    Items *items;
    TessBaseAPI *api;
    int i, j, angle = 0, ret, m;
    float f;
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!pix)
        return OCR_ERROR_BADINPUTDATA;
    m = pixGetWidth(pix) > pixGetHeight(pix) ? pixGetWidth(pix) : pixGetHeight(pix);
    f = m < 1200 ? (1200.0f / m > 3 ? 3 : 1200.0f / m) : 1;
    gray = pixConvertRGBToLuminance(pix);
    up = f > 1 ? pixScale(gray, f, f) : pixClone(gray);
    pixDestroy(&gray);
    pixDestroy(&pix);
    pthread_mutex_lock(&lock);
    if (!(api = engine())) {
        pthread_mutex_unlock(&lock);
        pixDestroy(&up);
        return OCR_ERROR_INITIALIZE;
    }
    for (i = 0; i < 4; i++) {
        Words cur = {0};
        PIX *r = pixRotateOrth(up, (4 - angles[i] / 90) % 4);
        ocr(api, r, &cur);
        pixDestroy(&r);
        if (cur.score > best.score) {
            free_words(&best);
            best = cur;
            angle = angles[i];
        } else {
            free_words(&cur);
        }
        if (best.score >= 8 && best.score * 10 >= best.chars * 8)
            break;
    }
    TessBaseAPIClear(api);
    pthread_mutex_unlock(&lock);
    pixDestroy(&up);
    items = calloc(1, sizeof *items);
    classify(&best, items);
    ret = best.n == 0 ? OCR_NO_TEXT_LINE_IN_PAGE : OCR_NOT_RECOGNIZABLE;
    for (i = 0; i < items->n; i++)
        if (items->it[i].style != NOTE)
            ret = 0;
    if (ret == 0) {
        jclass ic = (*env)->FindClass(env, "com/pelrofen/nativelib/BCREngine$ResultItem");
        jclass rc = (*env)->GetObjectClass(env, result);
        jmethodID ctor = (*env)->GetMethodID(env, ic, "<init>", "()V");
        jfieldID fRect = (*env)->GetFieldID(env, ic, "Rect", "[I");
        jfieldID fContent = (*env)->GetFieldID(env, ic, "Content", "Ljava/lang/String;");
        jfieldID fStyle = (*env)->GetFieldID(env, ic, "AttrbStyle", "I");
        jfieldID fExtra = (*env)->GetFieldID(env, ic, "extraData", "[Ljava/lang/String;");
        jobjectArray arr = (*env)->NewObjectArray(env, items->n, ic, NULL);
        for (i = 0; i < items->n; i++) {
            Item *it = &items->it[i];
            int *b = it->box;
            jint rect[8] = {b[0], b[1], b[2], b[1], b[2], b[3], b[0], b[3]};
            jobject o = (*env)->NewObject(env, ic, ctor);
            jintArray ra = (*env)->NewIntArray(env, 8);
            jstring s = utf(env, it->text);
            for (j = 0; j < 8; j++)
                rect[j] = (jint)(rect[j] / f + 0.5f);
            (*env)->SetIntArrayRegion(env, ra, 0, 8, rect);
            (*env)->SetObjectField(env, o, fRect, ra);
            (*env)->SetObjectField(env, o, fContent, s);
            (*env)->SetIntField(env, o, fStyle, it->style);
            if (it->style == ADDRESS) {
                jobjectArray ex = (*env)->NewObjectArray(env, 5, (*env)->FindClass(env, "java/lang/String"), NULL);
                for (j = 0; j < 5; j++)
                    (*env)->SetObjectArrayElement(env, ex, j, utf(env, it->extra[j]));
                (*env)->SetObjectField(env, o, fExtra, ex);
            }
            (*env)->SetObjectArrayElement(env, arr, i, o);
            (*env)->DeleteLocalRef(env, o);
            (*env)->DeleteLocalRef(env, ra);
            (*env)->DeleteLocalRef(env, s);
        }
        (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, rc, "items", "[Lcom/pelrofen/nativelib/BCREngine$ResultItem;"), arr);
        (*env)->SetIntField(env, result, (*env)->GetFieldID(env, rc, "rotateAngle", "I"), angle);
    }
    free(items);
    free_words(&best);
    return ret;
}

/* every language is read with tesseract's English data */
JNIEXPORT jint JNICALL Java_com_pelrofen_nativelib_BCREngine_SetLanguage(JNIEnv *env, jclass cls, jintArray languages)
{
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_pelrofen_nativelib_BCREngine_GetVersion(JNIEnv *env, jclass cls)
{
    char v[64];
    snprintf(v, sizeof v, "stand-in 1.0 (tesseract %s)", TessVersion());
    return (*env)->NewStringUTF(env, v);
}

JNIEXPORT jstring JNICALL Java_com_pelrofen_nativelib_BCREngine_GetVendor(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "PelroFen");
}

/* the licence entry: this stand-in holds no key, so every key is refused (SDK_INIT_KEY_ERROR) */
JNIEXPORT jint JNICALL Java_com_pelrofen_nativelib_BCREngine_InitEngineByPath(JNIEnv *env, jclass cls, jobject context,
        jstring name, jstring applicationId, jstring phoneMd5, jstring model, jstring cloudAppid)
{
    return -1;
}
