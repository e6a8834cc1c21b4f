/* The JNI entry points of the dwl proxies: each hands its name and arguments to goCall. */
#include <string.h>
#include "_cgo_export.h"

int refnum(JNIEnv *e, jobject o) {
	jobject r = (*e)->GetObjectField(e, o, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "ref", "Lgo/Seq$Ref;"));
	return (*e)->GetIntField(e, r, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, r), "refnum", "I"));
}

jobject proxy(JNIEnv *e, char *cls, int n) {
	jclass c = (*e)->FindClass(e, "go/Seq$Ref");
	jobject r = (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(I)V"), n);
	if (!cls) return r;
	c = (*e)->FindClass(e, cls);
	return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(Lgo/Seq$Ref;)V"), r);
}

char *jstr(JNIEnv *e, jstring s) {
	if (!s) return NULL;
	const char *c = (*e)->GetStringUTFChars(e, s, NULL);
	char *d = strdup(c);
	(*e)->ReleaseStringUTFChars(e, s, c);
	return d;
}

jstring nstr(JNIEnv *e, char *s) { return (*e)->NewStringUTF(e, s); }

/* By JNI signature letters (S a String, V void, L a proxy): parameters P_ and their jvalues A_,
   return types T_ and values R_. */
#define P_
#define A_
#define P_J , jlong x
#define A_J , {.j = x}
#define P_D , jdouble x
#define A_D , {.d = x}
#define P_Z , jboolean x
#define A_Z , {.z = x}
#define P_S , jstring x
#define A_S , {.l = x}
#define P_JS , jlong x, jstring y
#define A_JS , {.j = x}, {.l = y}
#define P_JJ , jlong x, jlong y
#define A_JJ , {.j = x}, {.j = y}
#define P_JJJ , jlong x, jlong y, jlong z
#define A_JJJ , {.j = x}, {.j = y}, {.j = z}
#define P_SSSS , jstring x, jstring y, jstring z, jstring w
#define A_SSSS , {.l = x}, {.l = y}, {.l = z}, {.l = w}
#define T_V void
#define T_J jlong
#define T_D jdouble
#define T_Z jboolean
#define T_S jstring
#define T_L jobject
#define R_V
#define R_J return r.j;
#define R_D return r.d;
#define R_Z return r.z;
#define R_S return r.l;
#define R_L return r.l;
#define F(T, C, M, S) JNIEXPORT T_##T JNICALL Java_dwl_##C##_##M(JNIEnv *e, jobject o P_##S) { \
	jvalue a[] = {{0} A_##S}, r = {0}; goCall(e, o, #C "." #M, a + 1, &r); R_##T }
#define FIELD(C, N, T) F(T, C, get##N, ) F(V, C, set##N, T)
#define INFO(N, T) FIELD(LoaderInfo, N, T)
#define SETTINGS(N, T) FIELD(Settings, N, T)
#define MANAGER(T, M, S) F(T, Manager, M, S)

F(V, Dwl, _1init, )
F(J, Dwl, getNumbersStr, S)
F(L, Dwl, openManager, S)

F(L, LoaderInfo, _1_1New, )
INFO(Url, S) INFO(Name, S) INFO(Threads, J) INFO(Speed, J)
INFO(LoadedBytes, J) INFO(LoadedDuration, D) INFO(Duration, D)
INFO(Completed, J) INFO(LoadingCount, J) INFO(All, J) INFO(Size, J)
INFO(Status, J) INFO(Error, S)

F(L, Settings, _1_1New, )
SETTINGS(Threads, J) SETTINGS(ErrorRepeat, J) SETTINGS(DownloadPath, S)
SETTINGS(DynamicSize, Z) SETTINGS(LoadItemsSize, Z)
SETTINGS(Useragent, S) SETTINGS(Cookies, S)

MANAGER(L, _1_1New, )
MANAGER(V, load, J) MANAGER(V, stop, J) MANAGER(J, len, ) MANAGER(L, getLoaderInfo, J)
MANAGER(V, add, SSSS) MANAGER(Z, waitLoader, JJ)
MANAGER(S, getLoaderUserAgent, J) MANAGER(V, setLoaderUserAgent, JS)
MANAGER(S, getLoaderCookies, J) MANAGER(V, setLoaderCookies, JS)
MANAGER(V, setLoaderRange, JJJ) MANAGER(V, setLoaderUrl, SSSS)
MANAGER(V, setSubtitles, JS) MANAGER(V, loadSubtitles, J)
MANAGER(S, getSubtitlesUrl, J) MANAGER(S, getSubtitlesFile, J)
MANAGER(J, getLoaderRangeFrom, J) MANAGER(J, getLoaderRangeTo, J)
MANAGER(V, clean, J) MANAGER(V, rem, J) MANAGER(S, getLoaderFileName, J)
MANAGER(S, saveSettings, ) MANAGER(L, getSettings, )
MANAGER(V, setSettingsDownloadPath, S) MANAGER(V, setSettingsErrorRepeat, J)
MANAGER(V, setSettingsLoadItemsSize, Z) MANAGER(V, setSettingsDynamicSize, Z)
MANAGER(V, setSettingsThreads, J) MANAGER(V, setSettingsUseragent, S)
MANAGER(V, setSettingsCookies, S)
