/*
 * Stand-in for the product's native library (EltaBex.dll): implements the two
 * native methods of eltabex.EltaBex. It keeps the install folder and the extra
 * resource folders it is given and reports them on stdout.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include "eltabex_EltaBex.h"

static char s_installDir[4096];

JNIEXPORT void JNICALL Java_eltabex_EltaBex_setNativeInstallDir(JNIEnv *env, jclass cls, jstring dir)
{
    const char *s = dir ? (*env)->GetStringUTFChars(env, dir, NULL) : NULL;
    snprintf(s_installDir, sizeof s_installDir, "%s", s ? s : "");
    if (s)
        (*env)->ReleaseStringUTFChars(env, dir, s);
    printf("native: install folder %s\n", s_installDir);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_eltabex_EltaBex_addNativeResourceDir(JNIEnv *env, jclass cls, jstring dir)
{
    const char *s = (*env)->GetStringUTFChars(env, dir, NULL);
    printf("native: resource folder %s/%s\n", s_installDir, s);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, dir, s);
}
