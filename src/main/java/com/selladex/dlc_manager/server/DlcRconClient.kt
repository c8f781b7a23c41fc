package com.selladex.dlc_manager.server

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets

/**
 * Client for the game server's RCON. Every call is self-contained: connect, log in, send one
 * command, read its reply, close. Packets are int32 LE length, request id and type, the payload,
 * then two NUL bytes; the login is type 3, a command type 2, and replies come back as type 0.
 */
object DlcRconClient {

    private const val TYPE_COMMAND = 2
    private const val TYPE_LOGIN = 3
    private const val LOGIN_ID = 1
    private const val COMMAND_ID = 2

    /**
     * The server splits long replies into packets of this payload size without an end marker.
     */
    private const val MAX_REPLY_CHUNK = 4096
    private const val CONTINUATION_WAIT_MS = 250

    /**
     * Returns the command's reply text (possibly empty), or null when the connection, the login or
     * the exchange fails or times out.
     */
    @JvmStatic
    fun execute(host: String, port: Int, password: String, command: String, timeoutMs: Int): String? {
        // The screens pass an empty host when they have no server entry; Java would resolve that to
        // this machine, so it is refused here.
        if (host.isBlank()) {
            return null
        }
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                // Connecting and each later read share this timeout until continuation reads
                // shorten it.
                socket.soTimeout = timeoutMs
                val input = DataInputStream(socket.getInputStream())
                val output = socket.getOutputStream()

                writePacket(output, LOGIN_ID, TYPE_LOGIN, password)
                // A refused login is answered with request id -1.
                if (readPacket(input).id != LOGIN_ID) {
                    return null
                }

                writePacket(output, COMMAND_ID, TYPE_COMMAND, command)
                // The chunks are joined before decoding, since a split may fall inside a character.
                val reply = ByteArrayOutputStream()
                var packet = readPacket(input)
                reply.write(packet.payload)
                // A full chunk may be followed by more; a short quiet period ends a reply that was
                // exactly a multiple of the chunk size.
                while (packet.payload.size >= MAX_REPLY_CHUNK) {
                    // Lowered for the wait and not restored, since only further continuation reads
                    // follow.
                    socket.soTimeout = CONTINUATION_WAIT_MS
                    packet = try {
                        readPacket(input)
                    } catch (ignored: SocketTimeoutException) {
                        break
                    }
                    reply.write(packet.payload)
                }
                String(reply.toByteArray(), StandardCharsets.UTF_8)
            }
        } catch (ignored: Exception) {
            // I/O errors, timeouts and unknown hosts alike mean failure to the screens.
            null
        }
    }

    private fun writePacket(output: OutputStream, id: Int, type: Int, payload: String) {
        val body = payload.toByteArray(StandardCharsets.UTF_8)
        // Layout is 4 bytes each of length, id and type, then the body and 2 NULs; the length
        // excludes its own field, so a 5-byte command gives length 15 in a 19-byte packet.
        val buffer = ByteBuffer.allocate(14 + body.size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(10 + body.size)
        buffer.putInt(id)
        buffer.putInt(type)
        buffer.put(body)
        buffer.put(0)
        buffer.put(0)
        // One write per packet, so header and body leave together.
        output.write(buffer.array())
        output.flush()
    }

    private fun readPacket(input: DataInputStream): Packet {
        val length = Integer.reverseBytes(input.readInt())
        // 10 is the smallest valid length: id, type and the two NULs around an empty payload.
        if (length < 10) {
            throw IOException("Bad RCON packet length $length")
        }
        val id = Integer.reverseBytes(input.readInt())
        // The type is not needed: a login reply is told by its id, and a command gets only replies.
        input.readInt()
        // The two trailing NUL bytes are not part of the payload.
        val payload = ByteArray(length - 10)
        // Blocks until the whole payload has arrived, so a packet split across TCP segments is
        // still read whole.
        input.readFully(payload)
        input.readShort()
        return Packet(id, payload)
    }

    private class Packet(val id: Int, val payload: ByteArray)
}
