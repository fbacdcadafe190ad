/* opus_jni.c - JNI library "native-lib" for com.drariro.mirrorclient.deps.Opus.
 * A thin wrapper of libopus: create/destroy a decoder and decode one packet
 * into interleaved 16-bit little-endian PCM bytes. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus/opus.h>

typedef struct { OpusDecoder *dec; int channels; } Dec;

JNIEXPORT jlong JNICALL Java_com_drariro_mirrorclient_deps_Opus_opus_1decoder_1create(
        JNIEnv *env, jclass cls, jint rate, jint channels) {
    int err;
    Dec *d = malloc(sizeof *d);
    if (!d) return 0;
    d->dec = opus_decoder_create(rate, channels, &err);
    if (err != OPUS_OK || !d->dec) { free(d); return 0; }
    d->channels = channels;
    return (jlong)(intptr_t)d;
}

JNIEXPORT void JNICALL Java_com_drariro_mirrorclient_deps_Opus_opus_1decoder_1destroy(
        JNIEnv *env, jclass cls, jlong h) {
    Dec *d = (Dec *)(intptr_t)h;
    if (!d) return;
    opus_decoder_destroy(d->dec);
    free(d);
}

JNIEXPORT jint JNICALL Java_com_drariro_mirrorclient_deps_Opus_opus_1decode(
        JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint off, jint len,
        jbyteArray pcm, jint pcmOff, jint frameSize, jint fec) {
    Dec *d = (Dec *)(intptr_t)h;
    if (!d || !data || !pcm || frameSize <= 0) return OPUS_BAD_ARG;
    jsize dlen = (*env)->GetArrayLength(env, data), plen = (*env)->GetArrayLength(env, pcm);
    if (off < 0 || len < 0 || off > dlen - len) return OPUS_BAD_ARG;
    if (pcmOff < 0 || pcmOff > plen || (long long)frameSize * d->channels * 2 > plen - pcmOff)
        return OPUS_BUFFER_TOO_SMALL;
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    if (!in) return OPUS_ALLOC_FAIL;
    opus_int16 *out = malloc((size_t)frameSize * d->channels * sizeof *out);
    if (!out) { (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT); return OPUS_ALLOC_FAIL; }
    int n = opus_decode(d->dec, (const unsigned char *)in + off, len, out, frameSize, fec);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    if (n > 0) (*env)->SetByteArrayRegion(env, pcm, pcmOff, n * d->channels * 2, (const jbyte *)out);
    free(out);
    return n;
}
