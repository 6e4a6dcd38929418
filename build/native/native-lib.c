/*
 * Stand-in for the app's libnative-lib.so: it exports the one native method the app declares,
 * LuckyApi.safetyNetKeyPair (the hidden key of the lucky wheel's claim signature). The real key is
 * not known here, so it gives an empty one: the app signs its claims with it, and the lucky-server
 * stand-in does not check the signature. Written without jni.h: NewStringUTF is entry 167 of the
 * JNIEnv function table.
 */
typedef void *jobject;
typedef void *(*const *JNIEnv)(void);

jobject Java_com_fenbefen_wallet_service_luckywheel_LuckyApi_safetyNetKeyPair(JNIEnv *env, jobject self) {
    jobject (*newStringUTF)(JNIEnv *, const char *) = (jobject (*)(JNIEnv *, const char *)) (*env)[167];
    return newStringUTF(env, "");
}
