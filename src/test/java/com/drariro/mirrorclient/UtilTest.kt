/*
 * Checks parseAddress: a bare host gets port 1444 when no default is passed, and the passed
 * default otherwise, while a port written in the text wins over the default; empty text, a port
 * with no host, or a space throws URISyntaxException.
 */
package com.drariro.mirrorclient

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.net.InetSocketAddress
import java.net.URISyntaxException

class UtilTest {
    @Test
    fun parseAddressTakesAHostAndAnOptionalPort() {
        assertEquals(InetSocketAddress.createUnresolved("desk.local", 1444), parseAddress("desk.local"))
        assertEquals(InetSocketAddress.createUnresolved("desk.local", 26796), parseAddress("desk.local", 26796))
        assertEquals(InetSocketAddress.createUnresolved("desk.local", 5555), parseAddress("desk.local:5555", 26796))
        for (text in listOf("", ":5555", "two words")) {
            assertThrows(URISyntaxException::class.java) { parseAddress(text) }
        }
    }
}
