/*
 * Holds a socket address and an optional display name.
 */
package com.drariro.mirrorclient.discovery

import java.net.InetSocketAddress

class Host(val address: InetSocketAddress, val name: String?);
