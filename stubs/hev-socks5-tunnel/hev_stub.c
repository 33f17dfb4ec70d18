/*
 * Stand-in for libhev-socks5-tunnel.so (the native tun2socks library), built by the build so that
 * com.mad.app.vpn.TProxyService's natives load under Robolectric. Written from TProxyService's
 * declarations only: it keeps the config path and tun fd it is given and moves no traffic.
 */
#include <jni.h>
#include <string.h>

static int running;
static int tun_fd = -1;
static char config_path[4096];

JNIEXPORT jboolean JNICALL
Java_com_mad_app_vpn_TProxyService_TProxyStartService(JNIEnv *env, jobject thiz, jstring cfg, jint fd)
{
    const char *path;

    if (cfg == NULL || fd < 0)
        return JNI_FALSE;
    path = (*env)->GetStringUTFChars(env, cfg, NULL);
    if (path == NULL)
        return JNI_FALSE;
    strncpy(config_path, path, sizeof(config_path) - 1);
    config_path[sizeof(config_path) - 1] = '\0';
    (*env)->ReleaseStringUTFChars(env, cfg, path);
    tun_fd = fd;
    running = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_mad_app_vpn_TProxyService_TProxyStopService(JNIEnv *env, jobject thiz)
{
    int was_running = running;

    running = 0;
    tun_fd = -1;
    return was_running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_mad_app_vpn_TProxyService_TProxyIsRunning(JNIEnv *env, jobject thiz)
{
    return running ? JNI_TRUE : JNI_FALSE;
}

/* tx packets, tx bytes, rx packets, rx bytes: nothing moves through the stand-in. */
JNIEXPORT jlongArray JNICALL
Java_com_mad_app_vpn_TProxyService_TProxyGetStats(JNIEnv *env, jobject thiz)
{
    jlong values[4] = { 0, 0, 0, 0 };
    jlongArray stats = (*env)->NewLongArray(env, 4);

    if (stats != NULL)
        (*env)->SetLongArrayRegion(env, stats, 0, 4, values);
    return stats;
}
