/*
 * Stand-in for libcyrodor_p2p, the app's native peer-to-peer engine, which is not part of this
 * project. It has only the native methods that the Java files call: it keeps what it is given and
 * prints one line for each call on stderr. getIfconfig reads this machine's real interfaces.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <ifaddrs.h>
#include <arpa/inet.h>

static char cache_dir[4096];
static int tun_fd = -1;

JNIEXPORT void JNICALL
Java_com_cyrodor_weintekp2p_VpnServiceController_nativeInitP2P(JNIEnv *env, jobject self, jstring path)
{
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(cache_dir, sizeof cache_dir, "%s", s);
    (*env)->ReleaseStringUTFChars(env, path, s);
    fprintf(stderr, "engine: nativeInitP2P, cache dir: %s\n", cache_dir);
}

JNIEXPORT void JNICALL
Java_com_cyrodor_weintekp2p_VpnServiceController_nativeQuitApp(JNIEnv *env, jobject self)
{
    fprintf(stderr, "engine: nativeQuitApp, tun fd %d, cache dir %s\n", tun_fd, cache_dir);
}

JNIEXPORT void JNICALL
Java_com_cyrodor_weintekp2p_CyrodorVpnService_nativeSetTunFd(JNIEnv *env, jobject self, jint fd)
{
    tun_fd = fd;
    fprintf(stderr, "engine: nativeSetTunFd %d\n", tun_fd);
}

/* Name, address and netmask of each IPv4 interface, one flat array. */
JNIEXPORT jobjectArray JNICALL
Java_com_cyrodor_weintekp2p_CyrodorVpnService_getIfconfig(JNIEnv *env, jobject self)
{
    struct ifaddrs *list, *ifa;
    char buf[INET_ADDRSTRLEN];
    int n = 0, i = 0;

    if (getifaddrs(&list) != 0)
        list = NULL;
    for (ifa = list; ifa; ifa = ifa->ifa_next)
        if (ifa->ifa_addr && ifa->ifa_addr->sa_family == AF_INET)
            n++;

    jobjectArray out = (*env)->NewObjectArray(env, 3 * n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (ifa = list; ifa; ifa = ifa->ifa_next) {
        if (!ifa->ifa_addr || ifa->ifa_addr->sa_family != AF_INET)
            continue;
        (*env)->SetObjectArrayElement(env, out, i++, (*env)->NewStringUTF(env, ifa->ifa_name));
        inet_ntop(AF_INET, &((struct sockaddr_in *) ifa->ifa_addr)->sin_addr, buf, sizeof buf);
        (*env)->SetObjectArrayElement(env, out, i++, (*env)->NewStringUTF(env, buf));
        if (ifa->ifa_netmask) {
            inet_ntop(AF_INET, &((struct sockaddr_in *) ifa->ifa_netmask)->sin_addr, buf, sizeof buf);
            (*env)->SetObjectArrayElement(env, out, i, (*env)->NewStringUTF(env, buf));
        }
        i++;
    }
    if (list)
        freeifaddrs(list);
    fprintf(stderr, "engine: getIfconfig, %d interfaces\n", n);
    return out;
}
