/*
 * Checks the audio path against real host output. opusPacket() sends the hello to a StandInHost
 * and returns the payload of the first audio packet it streams; the Opus test decodes that
 * payload, while the other test feeds hand-made packets to Audio and watches its buffer pool.
 */
package com.drariro.mirrorclient

import androidx.preference.PreferenceManager
import com.drariro.mirrorclient.deps.Opus
import com.drariro.mirrorclient.transports.Transport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.DataInputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    /** The first audio packet that the stand-in host streams. */
    private fun opusPacket(): ByteArray = StandInHost().use { host ->
        Socket("127.0.0.1", host.port).use { socket ->
            val hello = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN).putInt(8).putShort(1)
                .put("MIRR".toByteArray()).putShort(1).put(80).put(0)
            socket.getOutputStream().write(hello.array())
            val input = DataInputStream(socket.getInputStream())
            var header: ByteBuffer
            var payload: ByteArray
            // Reads whole packets, header then payload, and skips every type except 4, the audio
            // packet.
            do {
                header = ByteBuffer.wrap(ByteArray(6).also { input.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
                payload = ByteArray(header.int).also { input.readFully(it) }
            } while (header.short.toInt() != 4)
            payload
        }
    }

    @Test
    fun opusDecodesHostPacketsAndRejectsOtherBytes() {
        // 48 kHz and 2 channels; the test treats a 0 handle as failure.
        val decoder = Opus.opus_decoder_create(48000, 2)
        assertTrue(decoder != 0L)
        val pcm = ByteArray(OPUS_FRAME_BYTES)
        val packet = opusPacket()
        // 480 samples per channel at 48 kHz is 10 ms of sound, and the output must not be silence.
        assertEquals(480, Opus.opus_decode(decoder, packet, 0, packet.size, pcm, 0, OPUS_FRAME_SAMPLES, 0))
        assertTrue(pcm.any { it != 0.toByte() })
        val garbage = byteArrayOf(-1, -1, -1)
        // libopus returns a negative error code for bytes it cannot parse.
        assertTrue(Opus.opus_decode(decoder, garbage, 0, garbage.size, pcm, 0, OPUS_FRAME_SAMPLES, 0) < 0)
        Opus.opus_decoder_destroy(decoder)
    }

    @Test
    fun bufferPoolFollowsThePrefAndDropsEmptyAndOversizedPackets() {
        val context = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the value is stored before Audio is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("audio_buffer", "2").commit()
        val audio = Audio(context)
        // With "2", the pool starts with six free buffers.
        assertEquals(6, audio.freeBuffers.size)
        // Built like Transport's Data: the payload follows a 6-byte header, and length counts
        // both.
        fun packet(size: Int) = Transport.Data(4, ByteBuffer.allocate(6 + size).position(6), 6 + size)
        audio.onData(packet(0))
        audio.onData(packet(MAX_PACKET_SIZE + 1))
        // An empty packet and one a byte over MAX_PACKET_SIZE take no buffer from the pool.
        assertEquals(6, audio.freeBuffers.size)
        audio.onData(packet(100))
        // A 100-byte packet is queued with its payload length.
        assertEquals(100, audio.nextBuffers.peek()!!.length)
    }
}
