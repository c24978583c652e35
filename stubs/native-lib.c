/*
 * Stand-in for native-lib: MyService.querypro would run the hidden scripts in the WebView. This
 * library hands each call to the Java stand-in standin.QueryScripts, which plays the scripts'
 * part through MyService's own JavaScript interface.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_app_service_MyService_querypro(JNIEnv *env, jobject service, jobject webView, jstring queryFile) {
    jclass scripts = (*env)->FindClass(env, "standin/QueryScripts");
    if (scripts == NULL) return;
    jmethodID run = (*env)->GetStaticMethodID(env, scripts, "run", "(Lcom/app/service/MyService;Ljava/lang/String;)V");
    if (run == NULL) return;
    (*env)->CallStaticVoidMethod(env, scripts, run, service, queryFile);
}
