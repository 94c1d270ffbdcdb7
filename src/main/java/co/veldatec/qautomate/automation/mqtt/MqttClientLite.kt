/*
 * Speaks a small subset of MQTT 3.1.1 over one blocking socket, plain or TLS. connect opens the
 * socket, sends CONNECT and requires a CONNACK with return code 0. publish, subscribe and ping
 * then write framed packets through writePacket, while readPublish loops on readPacket until a
 * PUBLISH arrives. The socket and its two streams are shared state that connect sets and
 * disconnect clears. Before connect, publish, subscribe and ping throw "not connected" and
 * readPublish returns null.
 */
package co.veldatec.qautomate.automation.mqtt

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Minimal MQTT 3.1.1 client over a raw (optionally TLS) socket. Implements just CONNECT,
 * CONNACK, PUBLISH, SUBSCRIBE, PINGREQ and DISCONNECT.
 */
class MqttClientLite(
    private val host: String,
    private val port: Int,
    private val useTls: Boolean = false,
    private val username: String? = null,
    private val password: String? = null,
    private val clientId: String = "qautomate-${System.currentTimeMillis() % 100_000}",
) {
    private var socket: Socket? = null
    private var input: DataInputStream? = null
    private var output: DataOutputStream? = null
    /**
     * Shared by publish (only for QoS above 0) and subscribe, so their ids never repeat until the
     * counter passes 16 bits, where each use masks it with 0xFFFF.
     */
    private val packetId = AtomicInteger(1)

    fun connect(timeoutMs: Int = 10_000) {
        val s = if (useTls) (SSLSocketFactory.getDefault().createSocket() as SSLSocket).apply {
            // The broker's certificate must name the host connected to.
            sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        } else Socket()
        // Bounds the CONNACK read below as well as the connect; readPublish later replaces this
        // timeout.
        s.soTimeout = timeoutMs
        s.connect(InetSocketAddress(host, port), timeoutMs)
        socket = s
        input = DataInputStream(s.getInputStream())
        output = DataOutputStream(s.getOutputStream())
        writeConnect()
        val handshake = readPacket()
        // Packet type 2 is CONNACK; a 0 here means readPacket hit end of stream.
        if (handshake.first != 2) error("expected CONNACK, got ${handshake.first}")
        // The second byte is the return code; anything but 0 means the broker refused the login.
        val code = handshake.second.getOrNull(1)?.toInt()
        if (code != 0) error("broker refused the connection, CONNACK return code $code")
    }

    fun publish(topic: String, payload: String, qos: Int = 0, retain: Boolean = false) {
        val out = output ?: error("not connected")
        val topicBytes = topic.toByteArray(Charsets.UTF_8)
        val payloadBytes = payload.toByteArray(Charsets.UTF_8)
        val body = mutableListOf<Byte>()
        // The topic length is a big-endian 16-bit prefix, e.g. 300 bytes becomes 0x01 0x2C.
        body += ((topicBytes.size shr 8) and 0xFF).toByte()
        body += (topicBytes.size and 0xFF).toByte()
        body += topicBytes.toList()
        // Only QoS 1 and 2 carry a packet id between the topic and the payload.
        if (qos > 0) {
            val id = packetId.getAndIncrement() and 0xFFFF
            body += ((id shr 8) and 0xFF).toByte()
            body += (id and 0xFF).toByte()
        }
        body += payloadBytes.toList()
        // Type 3 sits in the high nibble, with QoS in bits 1–2 and retain in bit 0, e.g. qos 1
        // with retain gives 0x30|0x02|0x01 = 0x33.
        val fixedHeader = (0x30 or ((qos and 0x03) shl 1) or (if (retain) 0x01 else 0x00))
        writePacket(fixedHeader, body.toByteArray())
        out.flush()
    }

    fun subscribe(topic: String, qos: Int = 0) {
        val out = output ?: error("not connected")
        val topicBytes = topic.toByteArray(Charsets.UTF_8)
        val id = packetId.getAndIncrement() and 0xFFFF
        val body = mutableListOf<Byte>()
        body += ((id shr 8) and 0xFF).toByte()
        body += (id and 0xFF).toByte()
        body += ((topicBytes.size shr 8) and 0xFF).toByte()
        body += (topicBytes.size and 0xFF).toByte()
        body += topicBytes.toList()
        body += qos.toByte()
        // 0x82 is SUBSCRIBE with the reserved flag bits 0010.
        writePacket(0x82, body.toByteArray())
        out.flush()
        // One reply packet is read and dropped without checking its type or granted QoS.
        readPacket() // SUBACK
    }

    /**
     * Blocks until a PUBLISH message arrives or [timeoutMs] elapses. Returns (topic, payload) or
     * null on timeout/disconnect.
     */
    fun readPublish(timeoutMs: Int = 30_000): Pair<String, String>? {
        val s = socket ?: return null
        // A read that outlasts this raises an exception, which the catch below turns into null.
        // The timeout stays set on the socket for later reads.
        s.soTimeout = timeoutMs
        while (true) {
            val packet = try {
                readPacket()
            } catch (e: Exception) {
                return null
            }
            val type = packet.first
            val body = packet.second
            when (type) {
                3 -> { // PUBLISH
                    // A PUBLISH too short to hold its own topic is skipped rather than returned.
                    if (body.size < 2) continue
                    val topicLen = ((body[0].toInt() and 0xFF) shl 8) or (body[1].toInt() and 0xFF)
                    if (body.size < 2 + topicLen) continue
                    val topic = String(body, 2, topicLen, Charsets.UTF_8)
                    val payload = String(body, 2 + topicLen, body.size - 2 - topicLen, Charsets.UTF_8)
                    return topic to payload
                }
                // readPacket reports end of stream as type 0.
                0 -> return null // closed
                else -> { /* ignore PINGRESP / others */ }
            }
        }
    }

    fun ping() {
        writePacket(0xC0, ByteArray(0))
        output?.flush()
    }

    fun disconnect() {
        // Each step is wrapped so the socket is still closed and the fields cleared even when
        // writing fails or there was no connection.
        runCatching { writePacket(0xE0, ByteArray(0)); output?.flush() }
        runCatching { socket?.close() }
        socket = null
        input = null
        output = null
    }

    private fun writeConnect() {
        val protocolName = "MQTT".toByteArray(Charsets.UTF_8)
        val body = mutableListOf<Byte>()
        body += ((protocolName.size shr 8) and 0xFF).toByte()
        body += (protocolName.size and 0xFF).toByte()
        body += protocolName.toList()
        body += 0x04 // protocol level 3.1.1
        // Bit 1 asks the broker to discard any earlier session state for this client id.
        var flags = 0x02 // clean session
        if (!username.isNullOrBlank()) flags = flags or 0x80
        if (!password.isNullOrBlank()) flags = flags or 0x40
        body += flags.toByte()
        body += 0x00; body += 0x3C // keepalive 60s
        // Writes a string as a 2-byte length plus UTF-8 bytes. The call order clientId, username,
        // password matches the order of the flag bits set above.
        fun put(s: String) {
            val b = s.toByteArray(Charsets.UTF_8)
            body += ((b.size shr 8) and 0xFF).toByte(); body += (b.size and 0xFF).toByte()
            body += b.toList()
        }
        put(clientId)
        if (!username.isNullOrBlank()) put(username)
        if (!password.isNullOrBlank()) put(password)
        writePacket(0x10, body.toByteArray())
        output?.flush()
    }

    private fun writePacket(fixedHeader: Int, body: ByteArray) {
        val out = output ?: error("not connected")
        out.write(fixedHeader and 0xFF)
        var remaining = body.size
        // Remaining length uses 7 bits per byte, with the high bit meaning more follows, e.g. 321
        // becomes 0xC1 0x02.
        do {
            var digit = remaining % 128
            remaining /= 128
            if (remaining > 0) digit = digit or 128
            out.write(digit)
        } while (remaining > 0)
        out.write(body)
    }

    /** Reads one MQTT packet; returns (packetType, body). packetType 0 on EOF. */
    private fun readPacket(): Pair<Int, ByteArray> {
        val inp = input ?: error("not connected")
        val first = inp.read()
        // read() returns -1 at end of stream.
        if (first < 0) return 0 to ByteArray(0)
        // The low nibble of flags is dropped, so callers see only the type.
        val type = (first shr 4) and 0x0F
        var multiplier = 1
        var length = 0
        var lengthBytes = 0
        while (true) {
            val b = inp.read()
            if (b < 0) return 0 to ByteArray(0)
            lengthBytes++
            if (lengthBytes > 4) error("malformed remaining length")
            // Decodes the same scheme, e.g. 0xC1 0x02 gives 65 + 2*128 = 321.
            length += (b and 127) * multiplier
            multiplier *= 128
            if ((b and 128) == 0) break
        }
        val body = ByteArray(length)
        // Blocks until the whole body arrives, or throws if the stream ends or the socket timeout
        // passes.
        inp.readFully(body)
        return type to body
    }
}
