/*
 * Declares native Opus decoder calls whose long handle, returned by create, is passed to decode
 * and destroy.
 */
package com.drariro.mirrorclient.deps;

public class Opus
{
    static
    {
        // Runs once when the class is loaded, before any native method here can be called.
        System.loadLibrary("native-lib");
    }
    public static native long opus_decoder_create(int sampleRate, int channels);
    public static native void opus_decoder_destroy(long decoder);
    
    public static native int opus_decode(long decoder, byte[] data, int dataOffset, int dataLength, byte[] pcm, int pcmOffset, int frameSize, int decodeFec);
}
