/*
 * Multicasts a fixed ASCII tag from a background thread, about once a second while enabled is
 * true. The enabled setter opens or closes a ConditionVariable that the send loop waits on, so
 * sending pauses without stopping the thread. start() must be called before anything is sent.
 */
package com.drariro.mirrorclient.transports

import android.os.ConditionVariable
import android.util.Log
import com.drariro.mirrorclient.TAG
import java.io.IOException
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.nio.charset.StandardCharsets

private const val SERVICE_TAG = "superdisplay\u0000"

class UDPDiscovery {
    private val thread: Thread

    init {
        thread = Thread { runThread() }
    }

    var enabled: Boolean = false
    set(value) {
        if (value) {
            condition.open()
        } else {
            condition.close()
        }
        field = value
    }

    private val condition = ConditionVariable()

    private fun runThread() {
        val socket = MulticastSocket()
        socket.setTimeToLive( 0xff)
        val inetAddress = InetAddress.getByAddress(byteArrayOf(0xef.toByte(), 0xff.toByte(), 0xff.toByte(), 0xfa.toByte()))
        val keyBuffer = StandardCharsets.US_ASCII.encode( SERVICE_TAG)
        val pkt = DatagramPacket(keyBuffer.array(), keyBuffer.arrayOffset(), keyBuffer.array().size - keyBuffer.arrayOffset(),
                inetAddress, 26816)
        while (true) {
            try {
                // Blocks here while disabled; returns at once while the condition is open.
                condition.block()
                socket.send(pkt)
            } catch (e: IOException) {
                Log.e(TAG, "$e")
            }
            try {
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                // close() ends the loop
                socket.close()
                return
            }
        }
    }

    fun close() {
        thread.interrupt()
        // Waits at most one second, so close() can return while the thread is still running.
        thread.join(1000)
    }

    fun start() {
        thread.start()
    }


}
