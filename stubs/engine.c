/*
 * Stand-in for the game's native engine (libgame.so): it is not rebuilt here.
 * It defines every native method of InvokeHelper; each prints its name and
 * arguments, space-separated, through Java's System.out.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define F(name, ...) JNIEXPORT void JNICALL Java_com_syvitia_galaxy2_InvokeHelper_##name(JNIEnv *e, jclass c, ##__VA_ARGS__)
#define B(name) char b[4096] = #name

static void obj(JNIEnv *e, char *b, jobject o)
{
	jclass s = (*e)->FindClass(e, "java/lang/String");
	jstring t = (*e)->CallStaticObjectMethod(e, s, (*e)->GetStaticMethodID(e, s, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;"), o);
	const char *u = (*e)->GetStringUTFChars(e, t, NULL);
	snprintf(b + strlen(b), 4096 - strlen(b), " %s", u);
	(*e)->ReleaseStringUTFChars(e, t, u);
}

static void num(char *b, long long v)
{
	snprintf(b + strlen(b), 4096 - strlen(b), " %lld", v);
}

static void out(JNIEnv *e, const char *b)
{
	jclass s = (*e)->FindClass(e, "java/lang/System");
	jobject o = (*e)->GetStaticObjectField(e, s, (*e)->GetStaticFieldID(e, s, "out", "Ljava/io/PrintStream;"));
	jclass p = (*e)->GetObjectClass(e, o);
	(*e)->CallVoidMethod(e, o, (*e)->GetMethodID(e, p, "println", "(Ljava/lang/String;)V"), (*e)->NewStringUTF(e, b));
}

F(initJVM) { B(initJVM); out(e, b); }
F(invokeGuestLoginSuccess, jstring token, jstring eid) { B(invokeGuestLoginSuccess); obj(e, b, token); obj(e, b, eid); out(e, b); }
F(invokeGuestLoginFailed) { B(invokeGuestLoginFailed); out(e, b); }
F(invokeInitLoginServer, jstring address, jint port) { B(invokeInitLoginServer); obj(e, b, address); num(b, port); out(e, b); }
F(invokeGoogleLoginSuccess, jstring id, jstring email, jstring picUrl) { B(invokeGoogleLoginSuccess); obj(e, b, id); obj(e, b, email); obj(e, b, picUrl); out(e, b); }
F(invokeGoogleLoginFailed, jint code) { B(invokeGoogleLoginFailed); num(b, code); out(e, b); }
F(invokeFacebookLoginSuccess, jstring id, jstring username, jstring picUrl) { B(invokeFacebookLoginSuccess); obj(e, b, id); obj(e, b, username); obj(e, b, picUrl); out(e, b); }
F(invokeFacebookLoginFailed, jint code) { B(invokeFacebookLoginFailed); num(b, code); out(e, b); }
F(invokeBindFacebookSuccess) { B(invokeBindFacebookSuccess); out(e, b); }
F(invokeBindFacebookError, jint code) { B(invokeBindFacebookError); num(b, code); out(e, b); }
F(invokeBindGoogleAccountSuccess) { B(invokeBindGoogleAccountSuccess); out(e, b); }
F(invokeBindGoogleAccountError, jint code) { B(invokeBindGoogleAccountError); num(b, code); out(e, b); }
F(invokeAddFriendsEnd) { B(invokeAddFriendsEnd); out(e, b); }
F(invokeAddFriend, jstring id, jstring username, jstring picUrl) { B(invokeAddFriend); obj(e, b, id); obj(e, b, username); obj(e, b, picUrl); out(e, b); }
F(invokeDownLoadFileing, jint total, jint loaded) { B(invokeDownLoadFileing); num(b, total); num(b, loaded); out(e, b); }
F(invokeDownLoadFileOver, jint code) { B(invokeDownLoadFileOver); num(b, code); out(e, b); }
F(invokeFinishRequest, jlong id) { B(invokeFinishRequest); num(b, id); out(e, b); }
F(invokeFinishRequestEnd) { B(invokeFinishRequestEnd); out(e, b); }
F(invokeLeaderImgLoadOver, jstring url, jstring path, jlong iggid) { B(invokeLeaderImgLoadOver); obj(e, b, url); obj(e, b, path); num(b, iggid); out(e, b); }
F(invokePromotionImgOver, jobject ok, jstring path) { B(invokePromotionImgOver); obj(e, b, ok); obj(e, b, path); out(e, b); }
F(invokeUsername, jstring username) { B(invokeUsername); obj(e, b, username); out(e, b); }
F(invokeImageLoadOver, jstring url, jstring path) { B(invokeImageLoadOver); obj(e, b, url); obj(e, b, path); out(e, b); }
