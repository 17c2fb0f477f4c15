/*
 * STAND-IN for the Windows side of the connector: not the Windows implementation.
 *
 * These machines have no COM, OLE Automation or MAPI, so this library implements every
 * native method of the Java classes over an in-memory model of them (shared/STANDIN.md):
 * VARIANTs and SAFEARRAYs with the OLE Automation conversions, reference-counted objects
 * with one registered automation class (Scripting.Dictionary), a running object table,
 * and MAPI sessions with named property IDs and property tables on every object.
 * Errors go back to Java as ComponentObjectModelException with the HRESULT.
 */
#include <jni.h>
#include <float.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "com_garrelio_connector_com_ComDebug.h"
#include "com_garrelio_connector_com_ComUtil.h"
#include "com_garrelio_connector_com_DispatchImpl.h"
#include "com_garrelio_connector_com_MapiManager.h"
#include "com_garrelio_connector_com_MapiPropImpl.h"
#include "com_garrelio_connector_com_MapiPropertyValueImpl.h"
#include "com_garrelio_connector_com_SafeArrayImpl.h"
#include "com_garrelio_connector_com_VariantImpl.h"

/* ---------------------------------------------------------------------------------------
 * Types, HRESULTs and errors
 * ------------------------------------------------------------------------------------- */

typedef uint16_t VARTYPE;

enum {
    VT_EMPTY = 0, VT_NULL = 1, VT_I2 = 2, VT_I4 = 3, VT_R4 = 4, VT_R8 = 5, VT_CY = 6,
    VT_DATE = 7, VT_BSTR = 8, VT_DISPATCH = 9, VT_ERROR = 10, VT_BOOL = 11, VT_VARIANT = 12,
    VT_UNKNOWN = 13, VT_UI1 = 17, VT_ARRAY = 0x2000, VT_BYREF = 0x4000
};

enum { DISPATCH_METHOD = 1, DISPATCH_PROPERTYGET = 2, DISPATCH_PROPERTYPUT = 4,
       DISPATCH_PROPERTYPUTREF = 8 };

enum { PT_UNSPECIFIED = 0, PT_LONG = 0x3, PT_UNICODE = 0x1F };

#define S_OK                     ((jint) 0)
#define E_POINTER                ((jint) 0x80004003)
#define E_INVALIDARG             ((jint) 0x80070057)
#define CO_E_CLASSSTRING         ((jint) 0x800401F3)
#define DISP_E_MEMBERNOTFOUND    ((jint) 0x80020003)
#define DISP_E_TYPEMISMATCH      ((jint) 0x80020005)
#define DISP_E_EXCEPTION         ((jint) 0x80020009)
#define DISP_E_OVERFLOW          ((jint) 0x8002000A)
#define DISP_E_BADINDEX          ((jint) 0x8002000B)
#define DISP_E_BADPARAMCOUNT     ((jint) 0x8002000E)
#define MAPI_E_INVALID_TYPE      ((jint) 0x80040302)
#define MAPI_E_INVALID_PARAMETER E_INVALIDARG

/* Description of the last DISP_E_EXCEPTION raised by an automation member on this thread. */
static __thread const char *exceptionText;

static jint raise(const char *text)
{
    exceptionText = text;
    return DISP_E_EXCEPTION;
}

static const char *describe(jint hr)
{
    switch (hr) {
    case E_POINTER: return "Invalid pointer";
    case E_INVALIDARG: return "The parameter is incorrect.";
    case CO_E_CLASSSTRING: return "Invalid class string";
    case DISP_E_MEMBERNOTFOUND: return "Member not found.";
    case DISP_E_TYPEMISMATCH: return "Type mismatch.";
    case DISP_E_EXCEPTION: return exceptionText;
    case DISP_E_OVERFLOW: return "Out of present range.";
    case DISP_E_BADINDEX: return "Invalid index.";
    case DISP_E_BADPARAMCOUNT: return "Invalid number of parameters.";
    case MAPI_E_INVALID_TYPE: return "Invalid type";
    default: return "Unspecified error";
    }
}

/* Throws ComponentObjectModelException(message, hr) for a failed HRESULT; returns it. */
static jint check(JNIEnv *env, jint hr)
{
    if (hr != S_OK) {
        jclass type = (*env)->FindClass(env, "com/garrelio/connector/com/ComponentObjectModelException");
        jmethodID init = (*env)->GetMethodID(env, type, "<init>", "(Ljava/lang/String;I)V");
        jstring message = (*env)->NewStringUTF(env, describe(hr));
        (*env)->Throw(env, (jthrowable) (*env)->NewObject(env, type, init, message, hr));
    }
    return hr;
}

/* One lock keeps the in-memory model consistent across the JVM's threads. */
static pthread_mutex_t modelLock;
static pthread_once_t modelLockOnce = PTHREAD_ONCE_INIT;

static void createLock(void)
{
    pthread_mutexattr_t attributes;
    pthread_mutexattr_init(&attributes);
    pthread_mutexattr_settype(&attributes, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&modelLock, &attributes);
}

static void lock(void)
{
    pthread_once(&modelLockOnce, createLock);
    pthread_mutex_lock(&modelLock);
}

static void unlock(void)
{
    pthread_mutex_unlock(&modelLock);
}

/* ---------------------------------------------------------------------------------------
 * BSTR: length and UTF-16 characters; a NULL BSTR is the empty string
 * ------------------------------------------------------------------------------------- */

typedef struct Bstr {
    jsize length;
    jchar chars[];
} Bstr;

static Bstr *newBstr(const jchar *chars, jsize length)
{
    Bstr *b = malloc(sizeof(Bstr) + (length + 1) * sizeof(jchar));
    b->length = length;
    if (chars != NULL && length > 0) {
        memcpy(b->chars, chars, length * sizeof(jchar));
    }
    return b;
}

static Bstr *asciiBstr(const char *text)
{
    jsize i, length = (jsize) strlen(text);
    Bstr *b = newBstr(NULL, length);
    for (i = 0; i < length; i++) {
        b->chars[i] = (unsigned char) text[i];
    }
    return b;
}

static Bstr *javaBstr(JNIEnv *env, jstring text)
{
    Bstr *b;
    if (text == NULL) {
        return NULL;
    }
    b = newBstr(NULL, (*env)->GetStringLength(env, text));
    (*env)->GetStringRegion(env, text, 0, b->length, b->chars);
    return b;
}

static jstring javaString(JNIEnv *env, const Bstr *b)
{
    return (*env)->NewString(env, b ? b->chars : NULL, b ? b->length : 0);
}

static Bstr *copyBstr(const Bstr *b)
{
    return b ? newBstr(b->chars, b->length) : NULL;
}

/* Folds the case of ASCII and Latin-1 letters. */
static jchar fold(jchar c)
{
    if ((c >= 'A' && c <= 'Z') || (c >= 0xC0 && c <= 0xDE && c != 0xD7)) {
        return c + 32;
    }
    return c;
}

static int sameBstr(const Bstr *a, const Bstr *b, int ignoreCase)
{
    jsize i, length = a ? a->length : 0;
    if (length != (b ? b->length : 0)) {
        return 0;
    }
    for (i = 0; i < length; i++) {
        jchar x = a->chars[i], y = b->chars[i];
        if (x != y && (!ignoreCase || fold(x) != fold(y))) {
            return 0;
        }
    }
    return 1;
}

static int sameText(const Bstr *b, const char *text)
{
    Bstr *t = asciiBstr(text);
    int same = sameBstr(b, t, 1);
    free(t);
    return same;
}

/* Copies an ASCII BSTR into buffer; 0 when it holds other characters or is too long. */
static int asciiText(const Bstr *b, char *buffer, size_t size)
{
    jsize i, length = b ? b->length : 0;
    if ((size_t) length >= size) {
        return 0;
    }
    for (i = 0; i < length; i++) {
        if (b->chars[i] == 0 || b->chars[i] > 127) {
            return 0;
        }
        buffer[i] = (char) b->chars[i];
    }
    buffer[length] = 0;
    return 1;
}

/* ---------------------------------------------------------------------------------------
 * VARIANT, SAFEARRAY and objects
 * ------------------------------------------------------------------------------------- */

typedef struct Object Object;
typedef struct SafeArray SafeArray;

typedef struct Variant {
    VARTYPE vt;
    union {
        int64_t integer;        /* I2, I4, UI1, BOOL (-1 or 0), ERROR and CY */
        double real;            /* R4, R8 and DATE */
        Bstr *bstr;
        Object *object;         /* DISPATCH and UNKNOWN */
        SafeArray *array;       /* ARRAY: the variant owns it */
        struct Variant *ref;    /* BYREF: the referenced value, kept by this variant */
    } u;
} Variant;

struct SafeArray {
    VARTYPE vt;                 /* element type */
    int dimensions;
    int bounds[2];
    int count;
    Variant *elements;          /* (i, j) is at i * bounds[1] + j */
};

typedef struct Entry {
    Variant key;
    Variant item;
} Entry;

typedef struct PropValue {
    int type;
    jint integer;
    Bstr *text;
} PropValue;

typedef struct Property {
    jint id;
    PropValue value;
} Property;

typedef struct ClassInfo {
    const char *progId;
    int typeValue;
} ClassInfo;

static const ClassInfo dictionaryClass = { "Scripting.Dictionary", 1 };

struct Object {
    long references;
    const ClassInfo *type;
    Object *older, *newer;      /* the running object table, in creation order */
    Entry *entries;             /* the dictionary, in the order keys were added */
    int count, capacity, compareMode;
    Property *properties;       /* the MAPI property table */
    int propertyCount;
};

static Object *oldestObject, *newestObject;
static int objectCount, variantCount;

#define POINTER(p) ((jlong) (intptr_t) (p))
#define VARIANT(p) ((Variant *) (intptr_t) (p))
#define ARRAY(p) ((SafeArray *) (intptr_t) (p))
#define OBJECT(p) ((Object *) (intptr_t) (p))

static void clearVariant(Variant *v);

static Object *newObject(const ClassInfo *type)
{
    Object *o = calloc(1, sizeof(Object));
    o->references = 1;
    o->type = type;
    o->older = newestObject;
    if (newestObject) {
        newestObject->newer = o;
    } else {
        oldestObject = o;
    }
    newestObject = o;
    objectCount++;
    return o;
}

static void addRef(Object *o)
{
    if (o) {
        o->references++;
    }
}

static void releaseObject(Object *o)
{
    int i;
    if (o == NULL || --o->references > 0) {
        return;
    }
    if (o->older) o->older->newer = o->newer; else oldestObject = o->newer;
    if (o->newer) o->newer->older = o->older; else newestObject = o->older;
    objectCount--;
    for (i = 0; i < o->count; i++) {
        clearVariant(&o->entries[i].key);
        clearVariant(&o->entries[i].item);
    }
    for (i = 0; i < o->propertyCount; i++) {
        free(o->properties[i].value.text);
    }
    free(o->entries);
    free(o->properties);
    free(o);
}

static SafeArray *newArray(VARTYPE vt, int dimensions, const int *bounds)
{
    int i;
    SafeArray *a = calloc(1, sizeof(SafeArray));
    a->vt = vt;
    a->dimensions = dimensions;
    a->count = 1;
    for (i = 0; i < dimensions; i++) {
        a->bounds[i] = bounds[i];
        a->count *= bounds[i];
    }
    a->elements = calloc(a->count > 0 ? a->count : 1, sizeof(Variant));
    for (i = 0; i < a->count; i++) {
        a->elements[i].vt = (vt == VT_VARIANT) ? VT_EMPTY : vt;
    }
    return a;
}

static void destroyArray(SafeArray *a)
{
    int i;
    for (i = 0; i < a->count; i++) {
        clearVariant(&a->elements[i]);
    }
    free(a->elements);
    free(a);
}

static void clearVariant(Variant *v)
{
    if (v->vt & VT_BYREF) {
        clearVariant(v->u.ref);
        free(v->u.ref);
    } else if (v->vt & VT_ARRAY) {
        destroyArray(v->u.array);
    } else if (v->vt == VT_BSTR) {
        free(v->u.bstr);
    } else if (v->vt == VT_DISPATCH || v->vt == VT_UNKNOWN) {
        releaseObject(v->u.object);
    }
    v->vt = VT_EMPTY;
    v->u.integer = 0;
}

static const Variant *deref(const Variant *v)
{
    return (v->vt & VT_BYREF) ? v->u.ref : v;
}

/* Copies the value a variant holds, read through a reference, into an unset variant. */
static void copyValue(Variant *to, const Variant *from)
{
    int i;
    from = deref(from);
    *to = *from;
    if (from->vt & VT_ARRAY) {
        SafeArray *a = from->u.array;
        to->u.array = newArray(a->vt, a->dimensions, a->bounds);
        for (i = 0; i < a->count; i++) {
            copyValue(&to->u.array->elements[i], &a->elements[i]);
        }
    } else if (from->vt == VT_BSTR) {
        to->u.bstr = copyBstr(from->u.bstr);
    } else if (from->vt == VT_DISPATCH || from->vt == VT_UNKNOWN) {
        addRef(from->u.object);
    }
}

/* ---------------------------------------------------------------------------------------
 * Conversions, as VariantChangeType makes them
 * ------------------------------------------------------------------------------------- */

static int isNumber(VARTYPE vt)
{
    return vt == VT_I2 || vt == VT_I4 || vt == VT_R4 || vt == VT_R8 || vt == VT_CY
        || vt == VT_DATE || vt == VT_BOOL || vt == VT_UI1;
}

/* The numeric value of a number variant, currency unscaled. */
static double numberOf(const Variant *v)
{
    if (v->vt == VT_R4 || v->vt == VT_R8 || v->vt == VT_DATE) {
        return v->u.real;
    }
    return (v->vt == VT_CY) ? v->u.integer / 10000.0 : (double) v->u.integer;
}

/* Days from 1970-01-01 to a civil date, and back. */
static int64_t daysFromCivil(int64_t y, int m, int d)
{
    int64_t era, yoe, doy, doe;
    y -= m <= 2;
    era = (y >= 0 ? y : y - 399) / 400;
    yoe = y - era * 400;
    doy = (153 * (m > 2 ? m - 3 : m + 9) + 2) / 5 + d - 1;
    doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
    return era * 146097 + doe - 719468;
}

static void civilFromDays(int64_t z, int64_t *y, int *m, int *d)
{
    int64_t era, doe, yoe, doy, mp;
    z += 719468;
    era = (z >= 0 ? z : z - 146096) / 146097;
    doe = z - era * 146097;
    yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
    doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    mp = (5 * doy + 2) / 153;
    *d = (int) (doy - (153 * mp + 2) / 5 + 1);
    *m = (int) (mp < 10 ? mp + 3 : mp - 9);
    *y = yoe + era * 400 + (*m <= 2);
}

/* OLE dates count days from 1899-12-30, 25569 days before 1970-01-01; before that day the
 * whole days are negative and the fraction still counts the time forward. */
static void formatDate(char *buffer, size_t size, double date)
{
    double whole = (date < 0) ? ceil(date) : floor(date);
    int64_t days = (int64_t) whole, y;
    long seconds = lround(fabs(date - whole) * 86400.0);
    int m, d;
    if (seconds >= 86400) {
        seconds -= 86400;
        days++;
    }
    civilFromDays(days - 25569, &y, &m, &d);
    if (seconds == 0) {
        snprintf(buffer, size, "%04lld-%02d-%02d", (long long) y, m, d);
    } else {
        snprintf(buffer, size, "%04lld-%02d-%02d %02ld:%02ld:%02ld", (long long) y, m, d,
                 seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}

/* Reads "YYYY-MM-DD" with an optional " hh:mm:ss" as an OLE date. */
static int parseDate(const char *text, double *date)
{
    int y, m, d, h = 0, min = 0, s = 0, n = 0, end = 0;
    double days, time;
    if (sscanf(text, " %d-%d-%d%n", &y, &m, &d, &n) != 3) {
        return 0;
    }
    if (text[n] != 0 && sscanf(text + n, " %d:%d:%d %n", &h, &min, &s, &end) == 3) {
        n += end;
    }
    if (text[n] != 0 || m < 1 || m > 12 || d < 1 || d > 31 || h > 23 || min > 59 || s > 59
        || h < 0 || min < 0 || s < 0) {
        return 0;
    }
    days = (double) (daysFromCivil(y, m, d) + 25569);
    time = (h * 3600 + min * 60 + s) / 86400.0;
    *date = (days < 0) ? days - time : days + time;
    return 1;
}

/* Reads a decimal number, with optional sign, point and exponent, and spaces around it. */
static int parseNumber(const char *text, double *value)
{
    char *end;
    if (text[strspn(text, "0123456789+-.eE ")] != 0) {
        return 0;
    }
    *value = strtod(text, &end);
    if (end == text) {
        return 0;
    }
    end += strspn(end, " ");
    return *end == 0;
}

/* Stores a number as the numeric type vt, rounding half to even for the integral types. */
static jint fromNumber(Variant *to, VARTYPE vt, double value)
{
    double r = rint(value);
    if (isnan(value) || isinf(value)) {
        return DISP_E_OVERFLOW;
    }
    switch (vt) {
    case VT_BOOL:
        to->u.integer = (value != 0) ? -1 : 0;
        break;
    case VT_UI1:
        if (r < 0 || r > 255) return DISP_E_OVERFLOW;
        to->u.integer = (int64_t) r;
        break;
    case VT_I2:
        if (r < -32768 || r > 32767) return DISP_E_OVERFLOW;
        to->u.integer = (int64_t) r;
        break;
    case VT_I4:
    case VT_ERROR:
        if (r < -2147483648.0 || r > 2147483647.0) return DISP_E_OVERFLOW;
        to->u.integer = (int64_t) r;
        break;
    case VT_CY:
        r = rint(value * 10000.0);
        if (r < -9.2233720368547758e18 || r >= 9.2233720368547758e18) return DISP_E_OVERFLOW;
        to->u.integer = (int64_t) r;
        break;
    case VT_R4:
        if (fabs(value) > FLT_MAX) return DISP_E_OVERFLOW;
        to->u.real = (float) value;
        break;
    case VT_R8:
        to->u.real = value;
        break;
    case VT_DATE:
        if (value < -657434.0 || value >= 2958466.0) return DISP_E_OVERFLOW;
        to->u.real = value;
        break;
    default:
        return DISP_E_TYPEMISMATCH;
    }
    to->vt = vt;
    return S_OK;
}

static jint toText(Variant *to, const Variant *from)
{
    char buffer[64];
    uint64_t magnitude;
    switch (from->vt) {
    case VT_EMPTY:
        buffer[0] = 0;
        break;
    case VT_I2:
    case VT_I4:
    case VT_UI1:
        snprintf(buffer, sizeof buffer, "%lld", (long long) from->u.integer);
        break;
    case VT_BOOL:
        strcpy(buffer, from->u.integer ? "True" : "False");
        break;
    case VT_R4:
        snprintf(buffer, sizeof buffer, "%.7G", from->u.real);
        break;
    case VT_R8:
        snprintf(buffer, sizeof buffer, "%.15G", from->u.real);
        break;
    case VT_CY:
        /* Four decimals, exactly, without trailing zeros. */
        magnitude = (from->u.integer < 0) ? -(uint64_t) from->u.integer : (uint64_t) from->u.integer;
        snprintf(buffer, sizeof buffer, "%s%llu.%04llu", from->u.integer < 0 ? "-" : "",
                 (unsigned long long) (magnitude / 10000), (unsigned long long) (magnitude % 10000));
        while (buffer[strlen(buffer) - 1] == '0') buffer[strlen(buffer) - 1] = 0;
        if (buffer[strlen(buffer) - 1] == '.') buffer[strlen(buffer) - 1] = 0;
        break;
    case VT_DATE:
        formatDate(buffer, sizeof buffer, from->u.real);
        break;
    default:
        return DISP_E_TYPEMISMATCH;
    }
    to->vt = VT_BSTR;
    to->u.bstr = asciiBstr(buffer);
    return S_OK;
}

/* Converts a value, read through a reference, to the type vt into an unset variant. */
static jint changeType(Variant *to, const Variant *from, VARTYPE vt)
{
    char text[128];
    double value;
    from = deref(from);
    to->vt = VT_EMPTY;
    if (from->vt == vt) {
        copyValue(to, from);
        return S_OK;
    }
    if (vt == VT_BSTR) {
        return toText(to, from);
    }
    if (from->vt == VT_EMPTY) {
        return fromNumber(to, vt, 0);
    }
    if (isNumber(from->vt)) {
        return fromNumber(to, vt, numberOf(from));
    }
    if (from->vt != VT_BSTR || !asciiText(from->u.bstr, text, sizeof text)) {
        return DISP_E_TYPEMISMATCH;
    }
    if (vt == VT_BOOL && (sameText(from->u.bstr, "True") || sameText(from->u.bstr, "False"))) {
        return fromNumber(to, vt, sameText(from->u.bstr, "True") ? -1 : 0);
    }
    if (vt == VT_DATE && parseDate(text, &value)) {
        return fromNumber(to, vt, value);
    }
    if (vt != VT_DATE && parseNumber(text, &value)) {
        return fromNumber(to, vt, value);
    }
    return DISP_E_TYPEMISMATCH;
}

/* ---------------------------------------------------------------------------------------
 * Threads (ComUtil) and counts (ComDebug)
 * ------------------------------------------------------------------------------------- */

static __thread int initializeCount;

JNIEXPORT void JNICALL Java_com_garrelio_connector_com_ComUtil_initializeImpl_11(JNIEnv *env, jclass type,
                                                                                 jint concurrencyModel)
{
    initializeCount++;
}

JNIEXPORT void JNICALL Java_com_garrelio_connector_com_ComUtil_uninitializeImpl(JNIEnv *env, jclass type)
{
    if (initializeCount > 0) {
        initializeCount--;
    }
}

JNIEXPORT jint JNICALL Java_com_garrelio_connector_com_ComDebug_getDispatchActiveCountImpl(JNIEnv *env,
                                                                                            jclass type)
{
    jint count;
    lock();
    count = objectCount;
    unlock();
    return count;
}

JNIEXPORT jint JNICALL Java_com_garrelio_connector_com_ComDebug_getVariantActiveCountImpl(JNIEnv *env,
                                                                                           jclass type)
{
    jint count;
    lock();
    count = variantCount;
    unlock();
    return count;
}

/* ---------------------------------------------------------------------------------------
 * VariantImpl
 * ------------------------------------------------------------------------------------- */

/* A VARIANT handed to Java, counted until it is released. */
static Variant *newJavaVariant(void)
{
    variantCount++;
    return calloc(1, sizeof(Variant));
}

JNIEXPORT jlong JNICALL Java_com_garrelio_connector_com_VariantImpl_createImpl(JNIEnv *env, jclass type)
{
    jlong p;
    lock();
    p = POINTER(newJavaVariant());
    unlock();
    return p;
}

JNIEXPORT void JNICALL Java_com_garrelio_connector_com_VariantImpl_releaseImpl(JNIEnv *env, jclass type,
                                                                              jlong p)
{
    lock();
    if (p) {
        clearVariant(VARIANT(p));
        free(VARIANT(p));
        variantCount--;
    }
    unlock();
    check(env, p ? S_OK : E_POINTER);
}

/* Sets a value of type vt, by reference when vt has VT_BYREF. */
static jint setValue(jlong p, jint vt, const Variant *value)
{
    Variant *v = VARIANT(p);
    if (v == NULL) {
        return E_POINTER;
    }
    lock();
    clearVariant(v);
    if (vt & VT_BYREF) {
        v->u.ref = malloc(sizeof(Variant));
        *v->u.ref = *value;
        v->u.ref->vt = vt & ~VT_BYREF;
    } else {
        v->u = value->u;
    }
    v->vt = vt;
    if (vt == VT_DISPATCH) {
        addRef(v->u.object);
    }
    unlock();
    return S_OK;
}

/* Reads a value of exactly the type vt, or converted to it, into an unset variant. */
static jint getValue(jlong p, jint vt, jboolean convert, Variant *value)
{
    Variant *v = VARIANT(p);
    jint hr = S_OK;
    value->vt = VT_EMPTY;
    value->u.integer = 0;
    if (v == NULL) {
        return E_POINTER;
    }
    lock();
    if (convert) {
        hr = changeType(value, v, vt & ~VT_BYREF);
    } else if (v->vt != vt) {
        hr = DISP_E_TYPEMISMATCH;
    } else {
        copyValue(value, v);
    }
    unlock();
    return hr;
}

JNIEXPORT void JNICALL Java_com_garrelio_connector_com_VariantImpl_setLongImpl(JNIEnv *env, jclass type,
                                                                              jlong p, jint vt, jlong value)
{
    Variant v;
    v.u.integer = value;
    check(env, setValue(p, vt, &v));
}

JNIEXPORT jlong JNICALL Java_com_garrelio_connector_com_VariantImpl_getLongImpl(JNIEnv *env, jclass type,
                                                                               jlong p, jint vt,
                                                                               jboolean convert)
{
    Variant v;
    check(env, getValue(p, vt, convert, &v));
    return v.u.integer;
}

JNIEXPORT void JNICALL Java_com_garrelio_connector_com_VariantImpl_setDoubleImpl(JNIEnv *env, jclass type,
                                                                                jlong p, jint vt,
                                                                                jdouble value)
{
    Variant v;
    v.u.real = ((vt & ~VT_BYREF) == VT_R4) ? (float) value : value;
    check(env, setValue(p, vt, &v));
}

JNIEXPORT jdouble JNICALL Java_com_garrelio_connector_com_VariantImpl_getDoubleImpl(JNIEnv *env, jclass type,
                                                                                   jlong p, jint vt,
                                                                                   jboolean convert)
{
    Variant v;
    check(env, getValue(p, vt, convert, &v));
    return v.u.real;
}

JNIEXPORT void JNICALL Java_com_garrelio_connector_com_VariantImpl_setStringImpl(JNIEnv *env, jclass type,
                                                                                jlong p, jint vt,
                                                                                jstring value)
{
    Variant v;
    v.u.bstr = javaBstr(env, value);
    if (check(env, setValue(p, vt, &v))) {
        free(v.u.bstr);
    }
}

JNIEXPORT jstring JNICALL Java_com_garrelio_connector_com_VariantImpl_getStringImpl(JNIEnv *env, jclass type,
                                                                                   jlong p, jint vt,
                                                                                   jboolean convert)
{
    Variant v;
    jstring result = NULL;
    if (check(env, getValue(p, vt, convert, &v)) == S_OK) {
        result = javaString(env, v.u.bstr);
        free(v.u.bstr);
    }
    return result;
}

/* Hands out the object a VT_DISPATCH (or, when unknown is set, VT_UNKNOWN) variant holds, with a
 * reference of its own. */
static jlong heldObject(JNIEnv *env, jlong p, int unknown)
{
    Object *o = NULL;
    jint hr = E_POINTER;
    lock();
    if (p) {
        VARTYPE vt = VARIANT(p)->vt;
        hr = (vt == VT_DISPATCH || (unknown && vt == VT_UNKNOWN)) ? S_OK : DISP_E_TYPEMISMATCH;
        if (hr == S_OK) {
            addRef(o = VARIANT(p)->u.object);
        }
    }
    unlock();
    check(env, hr);
    return POINTER(o);
}

JNIEXPORT jlong JNICALL Java_com_garrelio_connector_com_VariantImpl_getDispatchImpl(JNIEnv *env, jclass type,
                                                                                   jlong p)
{
    return heldObject(env, p, 0);
}

JNIEXPORT void JNICALL Java_com_garrelio_connector_com_VariantImpl_setDispatchImpl(JNIEnv *env, jclass type,
                                                                                  jlong p, jlong dispatch)
{
    Variant v;
    v.u.object = OBJECT(dispatch);
    check(env, setValue(p, VT_DISPATCH, &v));
}

JNIEXPORT jlong JNICALL Java_com_garrelio_connector_com_VariantImpl_getUnknownImpl(JNIEnv *env, jclass type,
                                                                                  jlong p)
{
    return heldObject(env, p, 1);
}

JNIEXPORT jlong JNICALL Java_com_garrelio_connector_com_VariantImpl_getSafeArrayImpl(JNIEnv *env, jclass type,
                                                                                    jlong p)
{
    jlong array = 0;
    jint hr = E_POINTER;
    lock();
    if (p) {
        hr = (VARIANT(p)->vt & VT_ARRAY) ? S_OK : DISP_E_TYPEMISMATCH;
        if (hr == S_OK) {
            array = POINTER(VARIANT(p)->u.array);
        }
    }
    unlock();
    check(env, hr);
    return array;
}

JNIEXPORT void JNICALL Java_com_garrelio_connector_com_VariantImpl_setSafeArrayImpl(JNIEnv *env, jclass type,
                                                                                   jlong p, jlong array)
{
    Variant v;
    v.u.array = ARRAY(array);
    check(env, array ? setValue(p, VT_ARRAY | ARRAY(array)->vt, &v) : E_POINTER);
}

JNIEXPORT jint JNICALL Java_com_garrelio_connector_com_VariantImpl_getVariantTypeImpl(JNIEnv *env, jclass type,
                                                                                     jlong p)
{
    jint vt = 0;
    lock();
    if (p) {
        vt = VARIANT(p)->vt;
    }
    unlock();
    check(env, p ? S_OK : E_POINTER);
    return vt;
}

/* ---------------------------------------------------------------------------------------
 * SafeArrayImpl
 * ------------------------------------------------------------------------------------- */

JNIEXPORT jlong JNICALL Java_com_garrelio_connector_com_SafeArrayImpl_createImpl(JNIEnv *env, jclass type,
                                                                                jint vt, jintArray bounds,
                                                                                jobject values)
{
    jint size[2] = { 0, 0 }, dimensions = (*env)->GetArrayLength(env, bounds);
    int i, b[2];
    SafeArray *a;
    void *data;
    (*env)->GetIntArrayRegion(env, bounds, 0, dimensions < 2 ? dimensions : 2, size);
    b[0] = size[0];
    b[1] = size[1];
    if (dimensions < 1 || dimensions > 2 || (*env)->GetArrayLength(env, values) != b[0] * (dimensions == 2 ? b[1] : 1)) {
        check(env, E_INVALIDARG);
        return 0;
    }
    a = newArray((VARTYPE) vt, dimensions, b);
    if (vt == VT_BSTR) {
        for (i = 0; i < a->count; i++) {
            jstring s = (jstring) (*env)->GetObjectArrayElement(env, values, i);
            a->elements[i].u.bstr = javaBstr(env, s);
            (*env)->DeleteLocalRef(env, s);
        }
        return POINTER(a);
    }
    data = (*env)->GetPrimitiveArrayCritical(env, values, NULL);
    for (i = 0; i < a->count; i++) {
        Variant *e = &a->elements[i];
        switch (vt) {
        case VT_BOOL: e->u.integer = ((jboolean *) data)[i] ? -1 : 0; break;
        case VT_UI1: e->u.integer = (uint8_t) ((jbyte *) data)[i]; break;
        case VT_I4: e->u.integer = ((jint *) data)[i]; break;
        case VT_CY: e->u.integer = ((jlong *) data)[i]; break;
        default: e->u.real = ((jdouble *) data)[i]; break;  /* VT_R8 and VT_DATE */
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, values, data, JNI_ABORT);
    return POINTER(a);
}

JNIEXPORT jobject JNICALL Java_com_garrelio_connector_com_SafeArrayImpl_getValuesImpl(JNIEnv *env, jclass type,
                                                                                     jlong p, jint vt,
                                                                                     jint dimensions)
{
    SafeArray *a = ARRAY(p);
    Variant *converted;
    jobject result = NULL;
    jint hr = S_OK;
    int i, count = 0;
    if (a == NULL) {
        check(env, E_POINTER);
        return NULL;
    }
    lock();
    if (a->dimensions != dimensions) {
        hr = DISP_E_BADINDEX;
    }
    count = a->count;
    converted = calloc(count > 0 ? count : 1, sizeof(Variant));
    for (i = 0; i < count && hr == S_OK; i++) {
        hr = changeType(&converted[i], &a->elements[i], (VARTYPE) vt);
    }
    unlock();
    if (hr == S_OK) {
        switch (vt) {
        case VT_BSTR:
            result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
            for (i = 0; i < count; i++) {
                jstring s = javaString(env, converted[i].u.bstr);
                (*env)->SetObjectArrayElement(env, result, i, s);
                (*env)->DeleteLocalRef(env, s);
            }
            break;
        case VT_BOOL:
            result = (*env)->NewBooleanArray(env, count);
            for (i = 0; i < count; i++) {
                jboolean b = converted[i].u.integer != 0;
                (*env)->SetBooleanArrayRegion(env, result, i, 1, &b);
            }
            break;
        case VT_UI1:
            result = (*env)->NewByteArray(env, count);
            for (i = 0; i < count; i++) {
                jbyte b = (jbyte) converted[i].u.integer;
                (*env)->SetByteArrayRegion(env, result, i, 1, &b);
            }
            break;
        case VT_I4:
            result = (*env)->NewIntArray(env, count);
            for (i = 0; i < count; i++) {
                jint n = (jint) converted[i].u.integer;
                (*env)->SetIntArrayRegion(env, result, i, 1, &n);
            }
            break;
        case VT_CY:
            result = (*env)->NewLongArray(env, count);
            for (i = 0; i < count; i++) {
                jlong n = converted[i].u.integer;
                (*env)->SetLongArrayRegion(env, result, i, 1, &n);
            }
            break;
        default:
            result = (*env)->NewDoubleArray(env, count);
            for (i = 0; i < count; i++) {
                (*env)->SetDoubleArrayRegion(env, result, i, 1, &converted[i].u.real);
            }
            break;
        }
    }
    lock();
    for (i = 0; i < count; i++) {
        clearVariant(&converted[i]);
    }
    unlock();
    free(converted);
    check(env, hr);
    return result;
}

JNIEXPORT jintArray JNICALL Java_com_garrelio_connector_com_SafeArrayImpl_getBoundsImpl(JNIEnv *env, jclass type,
                                                                                       jlong p)
{
    jintArray bounds;
    if (check(env, p ? S_OK : E_POINTER)) {
        return NULL;
    }
    bounds = (*env)->NewIntArray(env, ARRAY(p)->dimensions);
    (*env)->SetIntArrayRegion(env, bounds, 0, ARRAY(p)->dimensions, ARRAY(p)->bounds);
    return bounds;
}

JNIEXPORT jint JNICALL Java_com_garrelio_connector_com_SafeArrayImpl_getVariantTypeImpl(JNIEnv *env,
                                                                                       jclass type, jlong p)
{
    return check(env, p ? S_OK : E_POINTER) ? 0 : ARRAY(p)->vt;
}

/* ---------------------------------------------------------------------------------------
 * The automation server: Scripting.Dictionary
 * ------------------------------------------------------------------------------------- */

enum { ID_ITEM = 0, ID_ADD = 1, ID_COUNT = 2, ID_EXISTS = 3, ID_KEYS = 4, ID_REMOVE = 5,
       ID_COMPAREMODE = 6 };

typedef struct Member {
    const char *name;
    jint id;
    int flags;                  /* the DISPATCH_ flags it supports */
} Member;

static const Member members[] = {
    { "Item", ID_ITEM, DISPATCH_METHOD | DISPATCH_PROPERTYGET | DISPATCH_PROPERTYPUT | DISPATCH_PROPERTYPUTREF },
    { "Add", ID_ADD, DISPATCH_METHOD },
    { "Count", ID_COUNT, DISPATCH_PROPERTYGET },
    { "Exists", ID_EXISTS, DISPATCH_METHOD },
    { "Keys", ID_KEYS, DISPATCH_METHOD },
    { "Remove", ID_REMOVE, DISPATCH_METHOD },
    { "CompareMode", ID_COMPAREMODE, DISPATCH_PROPERTYGET | DISPATCH_PROPERTYPUT },
};

#define MEMBER_COUNT ((int) (sizeof members / sizeof members[0]))

/* Keys are equal when they are equal strings, by the compare mode, or equal numbers. */
static int sameKey(const Variant *a, const Variant *b, int compareMode)
{
    a = deref(a);
    b = deref(b);
    if (a->vt == VT_BSTR && b->vt == VT_BSTR) {
        return sameBstr(a->u.bstr, b->u.bstr, compareMode == 1);
    }
    if (isNumber(a->vt) && isNumber(b->vt)) {
        return numberOf(a) == numberOf(b);
    }
    if ((a->vt == VT_DISPATCH || a->vt == VT_UNKNOWN) && (b->vt == VT_DISPATCH || b->vt == VT_UNKNOWN)) {
        return a->u.object == b->u.object;
    }
    return a->vt == b->vt && (a->vt == VT_EMPTY || a->vt == VT_NULL);
}

static int findKey(const Object *o, const Variant *key)
{
    int i;
    for (i = 0; i < o->count; i++) {
        if (sameKey(&o->entries[i].key, key, o->compareMode)) {
            return i;
        }
    }
    return -1;
}

static void addEntry(Object *o, const Variant *key, const Variant *item)
{
    if (o->count == o->capacity) {
        o->capacity = o->capacity ? o->capacity * 2 : 8;
        o->entries = realloc(o->entries, o->capacity * sizeof(Entry));
    }
    copyValue(&o->entries[o->count].key, key);
    copyValue(&o->entries[o->count].item, item);
    o->count++;
}

/* Runs a member of a dictionary; the arguments come in the member's parameter order. */
static jint invokeMember(Object *o, jint id, int flags, Variant **args, int argc, Variant *result)
{
    const Member *member = NULL;
    int i, index, put = flags & (DISPATCH_PROPERTYPUT | DISPATCH_PROPERTYPUTREF);
    int expected[] = { put ? 2 : 1, 2, 0, 1, 0, 1, put ? 1 : 0 };
    for (i = 0; i < MEMBER_COUNT; i++) {
        if (members[i].id == id) {
            member = &members[i];
        }
    }
    if (member == NULL || (flags & member->flags) == 0) {
        return DISP_E_MEMBERNOTFOUND;
    }
    if (argc != expected[id]) {
        return DISP_E_BADPARAMCOUNT;
    }
    index = (argc > 0 && id != ID_COMPAREMODE) ? findKey(o, args[0]) : -1;
    switch (id) {
    case ID_ADD:
        if (index >= 0) {
            return raise("This key is already associated with an element of this collection");
        }
        addEntry(o, args[0], args[1]);
        return S_OK;
    case ID_ITEM:
        if (put && index >= 0) {
            clearVariant(&o->entries[index].item);
            copyValue(&o->entries[index].item, args[1]);
        } else if (put) {
            addEntry(o, args[0], args[1]);
        } else if (index >= 0) {
            copyValue(result, &o->entries[index].item);
        }
        return S_OK;
    case ID_COUNT:
        result->vt = VT_I4;
        result->u.integer = o->count;
        return S_OK;
    case ID_EXISTS:
        result->vt = VT_BOOL;
        result->u.integer = (index >= 0) ? -1 : 0;
        return S_OK;
    case ID_KEYS:
        result->vt = VT_ARRAY | VT_VARIANT;
        result->u.array = newArray(VT_VARIANT, 1, &o->count);
        for (i = 0; i < o->count; i++) {
            copyValue(&result->u.array->elements[i], &o->entries[i].key);
        }
        return S_OK;
    case ID_REMOVE:
        if (index < 0) {
            return raise("Element not found");
        }
        clearVariant(&o->entries[index].key);
        clearVariant(&o->entries[index].item);
        memmove(&o->entries[index], &o->entries[index + 1], (o->count - index - 1) * sizeof(Entry));
        o->count--;
        return S_OK;
    default: /* ID_COMPAREMODE */
        if (put) {
            Variant mode;
            jint hr;
            if (o->count > 0) {
                return raise("Invalid procedure call or argument");
            }
            if ((hr = changeType(&mode, args[0], VT_I4)) == S_OK) {
                o->compareMode = (int) mode.u.integer;
            }
            return hr;
        }
        result->vt = VT_I4;
        result->u.integer = o->compareMode;
        return S_OK;
    }
}

/* ---------------------------------------------------------------------------------------
 * DispatchImpl
 * ------------------------------------------------------------------------------------- */

JNIEXPORT jlong JNICALL Java_com_garrelio_connector_com_DispatchImpl_createDispatch(JNIEnv *env, jobject self,
                                                                                   jstring progId)
{
    Bstr *name = javaBstr(env, progId);
    jlong p = 0;
    if (progId != NULL && sameText(name, dictionaryClass.progId)) {
        lock();
        p = POINTER(newObject(&dictionaryClass));
        unlock();
    }
    free(name);
    check(env, p ? S_OK : CO_E_CLASSSTRING);
    return p;
}

/* The interfaces every object answers to, by IID and by the first 32 bits of the IID. */
static const char *const interfaceIds[] = {
    "{00000000-0000-0000-C000-000000000046}",   /* IUnknown */
    "{00020400-0000-0000-C000-000000000046}",   /* IDispatch */
    "{00020303-0000-0000-C000-000000000046}",   /* IMAPIProp */
};

static const jint interfaceNumbers[] = { 0x00000000, 0x00020400, 0x00020303 };

static int knowsInterface(JNIEnv *env, jstring iid, jint number)
{
    int i, known = 0;
    Bstr *text = iid ? javaBstr(env, iid) : NULL;
    for (i = 0; i < 3; i++) {
        known |= text ? sameText(text, interfaceIds[i]) : (number == interfaceNumbers[i]);
    }
    free(text);
    return known;
}

static jlong queryInterface(JNIEnv *env, jlong p, jstring iid, jint number)
{
    int known;
    if (check(env, p ? S_OK : E_POINTER)) {
        return 0;
    }
    if ((known = knowsInterface(env, iid, number))) {
        lock();
        addRef(OBJECT(p));
        unlock();
    }
    return known ? p : 0;
}

JNIEXPORT jlong JNICALL Java_com_garrelio_connector_com_DispatchImpl_queryInterfaceImpl__JLjava_lang_String_2(
    JNIEnv *env, jobject self, jlong p, jstring iid)
{
    return iid ? queryInterface(env, p, iid, 0) : 0;
}

JNIEXPORT jlong JNICALL Java_com_garrelio_connector_com_DispatchImpl_queryInterfaceImpl__JI(JNIEnv *env,
                                                                                           jobject self,
                                                                                           jlong p, jint iid)
{
    return queryInterface(env, p, NULL, iid);
}

JNIEXPORT jboolean JNICALL Java_com_garrelio_connector_com_DispatchImpl_isInstanceOfImpl__JLjava_lang_String_2(
    JNIEnv *env, jobject self, jlong p, jstring iid)
{
    return !check(env, p ? S_OK : E_POINTER) && iid && knowsInterface(env, iid, 0);
}

JNIEXPORT jboolean JNICALL Java_com_garrelio_connector_com_DispatchImpl_isInstanceOfImpl__JI(JNIEnv *env,
                                                                                            jobject self,
                                                                                            jlong p, jint iid)
{
    return !check(env, p ? S_OK : E_POINTER) && knowsInterface(env, NULL, iid);
}

JNIEXPORT jintArray JNICALL Java_com_garrelio_connector_com_DispatchImpl_getIdsOfNamesImpl(JNIEnv *env,
                                                                                          jobject self,
                                                                                          jlong p,
                                                                                          jint localeId,
                                                                                          jobjectArray names)
{
    jsize i, count;
    jintArray ids;
    if (check(env, p ? S_OK : E_POINTER) || check(env, names ? S_OK : E_INVALIDARG)) {
        return NULL;
    }
    count = (*env)->GetArrayLength(env, names);
    ids = (*env)->NewIntArray(env, count);
    for (i = 0; i < count; i++) {
        jstring name = (jstring) (*env)->GetObjectArrayElement(env, names, i);
        Bstr *text = javaBstr(env, name);
        jint id = -1, m;
        for (m = 0; m < MEMBER_COUNT && name; m++) {
            if (sameText(text, members[m].name)) {
                id = members[m].id;
            }
        }
        free(text);
        (*env)->DeleteLocalRef(env, name);
        if (id < 0) {
            return NULL;
        }
        (*env)->SetIntArrayRegion(env, ids, i, 1, &id);
    }
    return ids;
}

JNIEXPORT jlong JNICALL Java_com_garrelio_connector_com_DispatchImpl_invokeImpl(JNIEnv *env, jobject self,
                                                                               jlong p, jint memberId,
                                                                               jint localeId, jint flag,
                                                                               jobjectArray args)
{
    int i, argc = args ? (*env)->GetArrayLength(env, args) : 0;
    Variant **argv = calloc(argc > 0 ? argc : 1, sizeof(Variant *));
    Variant result = { VT_EMPTY };
    jint hr = p ? S_OK : E_POINTER;
    jlong out = 0;
    /* The arguments' VARIANT pointers are read before the lock: getPointer is Java code. */
    jmethodID getPointer = (*env)->GetMethodID(env, (*env)->FindClass(env, "com/garrelio/connector/com/Variant"),
                                               "getPointer", "()J");
    for (i = 0; i < argc && !(*env)->ExceptionCheck(env); i++) {
        jobject arg = (*env)->GetObjectArrayElement(env, args, i);
        argv[i] = arg ? VARIANT((*env)->CallLongMethod(env, arg, getPointer)) : NULL;
        (*env)->DeleteLocalRef(env, arg);
        if (argv[i] == NULL && hr == S_OK) {
            hr = E_POINTER;
        }
    }
    if ((*env)->ExceptionCheck(env)) {
        free(argv);
        return 0;
    }
    lock();
    if (hr == S_OK && (hr = invokeMember(OBJECT(p), memberId, flag, argv, argc, &result)) == S_OK
        && result.vt != VT_EMPTY) {
        Variant *v = newJavaVariant();
        *v = result;
        out = POINTER(v);
    }
    unlock();
    free(argv);
    check(env, hr);
    return out;
}

JNIEXPORT void JNICALL Java_com_garrelio_connector_com_DispatchImpl_releaseImpl(JNIEnv *env, jclass type, jlong p)
{
    lock();
    releaseObject(OBJECT(p));
    unlock();
    check(env, p ? S_OK : E_POINTER);
}

/* ---------------------------------------------------------------------------------------
 * The running object table (ComUtil)
 * ------------------------------------------------------------------------------------- */

/* Collects, with a new reference each, the live objects of a progID or a type value, oldest
 * first; at most limit of them. */
static int runningObjects(JNIEnv *env, jstring name, jint typeValue, jlong *found, int limit)
{
    Bstr *text = name ? javaBstr(env, name) : NULL;
    Object *o;
    int count = 0;
    lock();
    for (o = oldestObject; o != NULL && count < limit; o = o->newer) {
        if (name ? sameText(text, o->type->progId) : (o->type->typeValue == typeValue)) {
            addRef(o);
            found[count++] = POINTER(o);
        }
    }
    unlock();
    free(text);
    return count;
}

static jlong firstRunningObject(JNIEnv *env, jstring name, jint typeValue)
{
    jlong found = 0;
    runningObjects(env, name, typeValue, &found, 1);
    return found;
}

static jlongArray allRunningObjects(JNIEnv *env, jstring name, jint typeValue)
{
    jlong *found;
    jlongArray result = NULL;
    int count;
    lock();
    found = calloc(objectCount + 1, sizeof(jlong));
    count = runningObjects(env, name, typeValue, found, objectCount);
    unlock();
    if (count > 0) {
        result = (*env)->NewLongArray(env, count);
        (*env)->SetLongArrayRegion(env, result, 0, count, found);
    }
    free(found);
    return result;
}

JNIEXPORT jlong JNICALL Java_com_garrelio_connector_com_ComUtil_getFirstRunningObjectImpl__Ljava_lang_String_2(
    JNIEnv *env, jclass type, jstring itemName)
{
    return itemName ? firstRunningObject(env, itemName, 0) : 0;
}

JNIEXPORT jlong JNICALL Java_com_garrelio_connector_com_ComUtil_getFirstRunningObjectImpl__I(JNIEnv *env,
                                                                                            jclass type,
                                                                                            jint typeValue)
{
    return firstRunningObject(env, NULL, typeValue);
}

JNIEXPORT jlongArray JNICALL Java_com_garrelio_connector_com_ComUtil_getRunningObjectsImpl__Ljava_lang_String_2(
    JNIEnv *env, jclass type, jstring itemName)
{
    return itemName ? allRunningObjects(env, itemName, 0) : NULL;
}

JNIEXPORT jlongArray JNICALL Java_com_garrelio_connector_com_ComUtil_getRunningObjectsImpl__I(JNIEnv *env,
                                                                                             jclass type,
                                                                                             jint typeValue)
{
    return allRunningObjects(env, NULL, typeValue);
}

/* ---------------------------------------------------------------------------------------
 * MAPI: sessions with named property IDs, property tables and property values
 * ------------------------------------------------------------------------------------- */

typedef struct Name {
    char *bytes;
    jsize length;
} Name;

typedef struct Session {
    Name *names;                /* names[i] has the ID 0x8000 + i */
    int count;
} Session;

#define SESSION(p) ((Session *) (intptr_t) (p))
#define VALUE(p) ((PropValue *) (intptr_t) (p))
#define FIRST_NAMED_ID 0x8000

JNIEXPORT jlong JNICALL Java_com_garrelio_connector_com_MapiManager_initializeImpl(JNIEnv *env, jobject self)
{
    return POINTER(calloc(1, sizeof(Session)));
}

JNIEXPORT void JNICALL Java_com_garrelio_connector_com_MapiManager_uninitializeImpl(JNIEnv *env, jobject self,
                                                                                  jlong pointer)
{
    int i;
    Session *s = SESSION(pointer);
    if (check(env, s ? S_OK : E_POINTER)) {
        return;
    }
    for (i = 0; i < s->count; i++) {
        free(s->names[i].bytes);
    }
    free(s->names);
    free(s);
}

/* Gives the ID of a name, in UTF-8, adding the name to the session when it is new. */
static jint idFromName(JNIEnv *env, jlong manager, jlong prop, const char *bytes, jsize length)
{
    Session *s = SESSION(manager);
    jint id = 0;
    int i;
    if (check(env, (manager && prop) ? S_OK : E_POINTER)) {
        return 0;
    }
    lock();
    for (i = 0; i < s->count && id == 0; i++) {
        if (s->names[i].length == length && memcmp(s->names[i].bytes, bytes, length) == 0) {
            id = FIRST_NAMED_ID + i;
        }
    }
    if (id == 0) {
        s->names = realloc(s->names, (s->count + 1) * sizeof(Name));
        s->names[s->count].bytes = malloc(length > 0 ? length : 1);
        memcpy(s->names[s->count].bytes, bytes, length);
        s->names[s->count].length = length;
        id = FIRST_NAMED_ID + s->count++;
    }
    unlock();
    return id;
}

JNIEXPORT jint JNICALL Java_com_garrelio_connector_com_MapiPropImpl_getIdFromNameImpl__JJLjava_lang_String_2(
    JNIEnv *env, jobject self, jlong manager, jlong prop, jstring name)
{
    jbyteArray bytes;
    jbyte *data;
    jint id;
    if (check(env, name ? S_OK : MAPI_E_INVALID_PARAMETER)) {
        return 0;
    }
    bytes = (jbyteArray) (*env)->CallObjectMethod(env, name,
        (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/String"), "getBytes", "(Ljava/lang/String;)[B"),
        (*env)->NewStringUTF(env, "UTF-8"));
    data = (*env)->GetByteArrayElements(env, bytes, NULL);
    id = idFromName(env, manager, prop, (const char *) data, (*env)->GetArrayLength(env, bytes));
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    return id;
}

JNIEXPORT jint JNICALL Java_com_garrelio_connector_com_MapiPropImpl_getIdFromNameImpl__JJ_3BI(
    JNIEnv *env, jobject self, jlong manager, jlong prop, jbyteArray name, jint size)
{
    jbyte *data;
    jint id;
    if (check(env, (name && size >= 0 && size <= (*env)->GetArrayLength(env, name)) ? S_OK
                   : MAPI_E_INVALID_PARAMETER)) {
        return 0;
    }
    data = (*env)->GetByteArrayElements(env, name, NULL);
    id = idFromName(env, manager, prop, (const char *) data, size);
    (*env)->ReleaseByteArrayElements(env, name, data, JNI_ABORT);
    return id;
}

JNIEXPORT jstring JNICALL Java_com_garrelio_connector_com_MapiPropImpl_getNameFromIdImpl(JNIEnv *env,
                                                                                        jobject self,
                                                                                        jlong manager,
                                                                                        jlong prop,
                                                                                        jint identifier)
{
    Session *s = SESSION(manager);
    jbyteArray bytes = NULL;
    jclass string;
    if (check(env, (manager && prop) ? S_OK : E_POINTER)) {
        return NULL;
    }
    lock();
    if (identifier >= FIRST_NAMED_ID && identifier < FIRST_NAMED_ID + s->count) {
        Name *name = &s->names[identifier - FIRST_NAMED_ID];
        bytes = (*env)->NewByteArray(env, name->length);
        (*env)->SetByteArrayRegion(env, bytes, 0, name->length, (const jbyte *) name->bytes);
    }
    unlock();
    if (bytes == NULL) {
        return NULL;
    }
    string = (*env)->FindClass(env, "java/lang/String");
    return (jstring) (*env)->NewObject(env, string,
        (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V"), bytes,
        (*env)->NewStringUTF(env, "UTF-8"));
}

static void copyPropValue(PropValue *to, const PropValue *from)
{
    *to = *from;
    to->text = copyBstr(from->text);
}

JNIEXPORT void JNICALL Java_com_garrelio_connector_com_MapiPropImpl_setPropertyImpl(JNIEnv *env, jobject self,
                                                                                   jlong manager, jlong prop,
                                                                                   jint identifier,
                                                                                   jlong value)
{
    Object *o = OBJECT(prop);
    int i;
    if (check(env, (manager && prop) ? S_OK : E_POINTER) || check(env, value ? S_OK : MAPI_E_INVALID_PARAMETER)) {
        return;
    }
    lock();
    for (i = 0; i < o->propertyCount && o->properties[i].id != identifier; i++) {
    }
    if (i == o->propertyCount) {
        o->properties = realloc(o->properties, (o->propertyCount + 1) * sizeof(Property));
        o->properties[o->propertyCount++].value.text = NULL;
    }
    free(o->properties[i].value.text);
    o->properties[i].id = identifier;
    copyPropValue(&o->properties[i].value, VALUE(value));
    unlock();
}

JNIEXPORT jlong JNICALL Java_com_garrelio_connector_com_MapiPropImpl_getPropertyImpl(JNIEnv *env, jobject self,
                                                                                    jlong manager, jlong prop,
                                                                                    jint identifier)
{
    Object *o = OBJECT(prop);
    PropValue *copy = NULL;
    int i;
    if (check(env, (manager && prop) ? S_OK : E_POINTER)) {
        return 0;
    }
    lock();
    for (i = 0; i < o->propertyCount; i++) {
        if (o->properties[i].id == identifier) {
            copyPropValue(copy = malloc(sizeof(PropValue)), &o->properties[i].value);
        }
    }
    unlock();
    return POINTER(copy);
}

JNIEXPORT void JNICALL Java_com_garrelio_connector_com_MapiPropImpl_releaseImpl(JNIEnv *env, jobject self,
                                                                               jlong manager, jlong prop)
{
    lock();
    releaseObject(OBJECT(prop));
    unlock();
    check(env, prop ? S_OK : E_POINTER);
}

JNIEXPORT jlong JNICALL Java_com_garrelio_connector_com_MapiPropertyValueImpl_createPropertyValue(JNIEnv *env,
                                                                                                 jobject self)
{
    return POINTER(calloc(1, sizeof(PropValue)));
}

/* Checks that a property value exists and holds the given type. */
static jint valueOfType(JNIEnv *env, jlong p, int type)
{
    return check(env, p == 0 ? E_POINTER : VALUE(p)->type != type ? MAPI_E_INVALID_TYPE : S_OK);
}

JNIEXPORT jstring JNICALL Java_com_garrelio_connector_com_MapiPropertyValueImpl_getStringImpl(JNIEnv *env,
                                                                                             jobject self,
                                                                                             jlong p)
{
    return valueOfType(env, p, PT_UNICODE) ? NULL : javaString(env, VALUE(p)->text);
}

JNIEXPORT void JNICALL Java_com_garrelio_connector_com_MapiPropertyValueImpl_setStringImpl(JNIEnv *env,
                                                                                          jobject self,
                                                                                          jlong p,
                                                                                          jstring value)
{
    if (check(env, p ? (value ? S_OK : MAPI_E_INVALID_PARAMETER) : E_POINTER) == S_OK) {
        free(VALUE(p)->text);
        VALUE(p)->type = PT_UNICODE;
        VALUE(p)->text = javaBstr(env, value);
    }
}

JNIEXPORT jint JNICALL Java_com_garrelio_connector_com_MapiPropertyValueImpl_getIntImpl(JNIEnv *env,
                                                                                       jobject self, jlong p)
{
    return valueOfType(env, p, PT_LONG) ? 0 : VALUE(p)->integer;
}

JNIEXPORT void JNICALL Java_com_garrelio_connector_com_MapiPropertyValueImpl_setIntImpl(JNIEnv *env,
                                                                                       jobject self, jlong p,
                                                                                       jint value)
{
    if (check(env, p ? S_OK : E_POINTER) == S_OK) {
        free(VALUE(p)->text);
        VALUE(p)->text = NULL;
        VALUE(p)->type = PT_LONG;
        VALUE(p)->integer = value;
    }
}

JNIEXPORT void JNICALL Java_com_garrelio_connector_com_MapiPropertyValueImpl_releaseImpl(JNIEnv *env,
                                                                                        jobject self,
                                                                                        jlong manager,
                                                                                        jlong value)
{
    if (check(env, value ? S_OK : E_POINTER) == S_OK) {
        free(VALUE(value)->text);
        free(VALUE(value));
    }
}
