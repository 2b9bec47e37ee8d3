/*
 * Checks the protobuf layer of the radio link. decodeFromRadio turns each FromRadio frame, built
 * here with the w* writers, into one MeshEvent. meshPacket and the Admin builders produce bytes
 * that parse, bytes and uint read back. replaceFields edits a record in place. The admin test
 * feeds Admin output back through decodeFromRadio, so each writer is checked against its reader.
 */
package net.torveto.lauma.domain.mesh

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MeshWireTest {
    /**
     * A float goes on the wire as its raw IEEE bits in a fixed32 field.
     */
    private fun float(field: Int, v: Float) = wFixed32(field, v.toRawBits().toLong())

    // Each FromRadio frame carries its id (field 1) beside the variant, as a radio sends it.
    private fun frame(id: Int, variant: ByteArray) = wVarint(1, id) + variant

    @Test
    fun configStreamDecodesIntoEvents() {
        val psk = ByteArray(16) { it.toByte() }
        // Each item is one variant under its FromRadio field number, and frame gives it id i + 1.
        val stream = listOf(
            wBytes(3, wVarint(1, 0xA1B2C3D4L) + wString(13, "tbeam") + wVarint(15, 12)),
            wBytes(13, wString(1, "2.5.6") + wVarint(7, 0) + wVarint(9, 4)),
            wBytes(4, wVarint(1, 0x1234L) + wBytes(2, wString(2, "Rex collar") + wString(3, "REX")) +
                float(4, 6.5f) + wFixed32(5, 1_700_000_000L) + wBytes(6, wVarint(1, 101) + float(2, 4.2f)) + wVarint(9, 2)),
            wBytes(10, wVarint(1, 1) + wBytes(2, wBytes(2, psk) + wString(3, "alpha")) + wVarint(3, 2)),
            wBytes(5, wBytes(6, wBool(1, false) + wVarint(3, 62) + wVarint(4, 8) + wVarint(5, 5) + wVarint(7, 3) +
                wVarint(8, 3) + wVarint(10, 27) + wVarint(11, 1))),
            wBytes(5, wBytes(4, wBool(1, true) + wString(3, "camp"))),
            wVarint(7, NONCE_CONFIG_ONLY),
            wBool(8, true),
        ).mapIndexed { i, v -> decodeFromRadio(frame(i + 1, v)) }

        assertEquals(MeshEvent.MyInfo(0xA1B2C3D4L, "tbeam", 12), stream[0])
        assertEquals(MeshEvent.Metadata("2.5.6", 4, 0), stream[1])
        val node = stream[2] as MeshEvent.NodeSeen
        assertEquals(0x1234L, node.nodeNum)
        assertEquals("Rex collar" to "REX", node.longName to node.shortName)
        assertEquals(1_700_000_000L, node.lastHeard)
        assertEquals(6.5f, node.snr)
        assertEquals(2, node.hopsAway)
        // A level above 100 is external power, not a percentage.
        assertNull(node.batteryPercent)
        assertTrue(node.charging)
        assertEquals(4.2f, node.volts)
        val slot = stream[3] as MeshEvent.ChannelSlot
        assertEquals(1, slot.index)
        assertFalse(slot.disabled || slot.primary)
        assertTrue(slot.holds("alpha", psk))
        val lora = stream[4] as MeshEvent.LoRa
        // mismatches() is empty here, the same result the admin test gets after setLora writes
        // LoraProfile.LAUMA.
        assertEquals(listOf<LoraSetting>(), lora.mismatches())
        assertEquals(27, lora.txPower)
        // describe() shows fields 3, 4 and 5 as BW, SF and CR, and field 11 as the channel.
        assertEquals("EU_868 BW62 SF8 CR5 ch1", lora.describe())
        assertEquals("camp", (stream[5] as MeshEvent.Network).ssid)
        assertEquals(MeshEvent.ConfigComplete(NONCE_CONFIG_ONLY), stream[6])
        assertEquals(MeshEvent.Rebooted, stream[7])
        // An empty frame gives null rather than throwing.
        assertNull(decodeFromRadio(ByteArray(0)))
        // A config Lauma does not read (device config) is reported, not dropped silently.
        assertEquals(MeshEvent.Unhandled(5), decodeFromRadio(wBytes(5, wBytes(1, wVarint(1, 1)))))
    }

    @Test
    fun packetCarriesItsRadioDetails() {
        // The sent bytes become the start of the heard packet, so the fields the phone sets and
        // the fields the radio adds are decoded together.
        val sent = meshPacket(BROADCAST, PORT_TEXT, "hi".encodeToByteArray(), id = 77, channel = 2, wantAck = true)
        // What the radio adds on receipt: sender, rx time, snr, hop limit, rssi (12) and hop start (15).
        val heard = sent + wFixed32(1, 0xCAFE0001L) + wFixed32(7, 1_700_000_100L) + float(8, -3.25f) +
            wVarint(9, 1) + wVarint(12, -90) + wVarint(15, 3)
        val p = decodeFromRadio(frame(9, wBytes(2, heard))) as MeshEvent.Packet
        assertEquals(0xCAFE0001L, p.from)
        assertEquals(BROADCAST, p.to)
        assertEquals(2, p.channel)
        assertEquals(77L, p.id)
        assertEquals(PORT_TEXT, p.portnum)
        assertEquals("hi", p.payload.decodeToString())
        assertEquals(1_700_000_100L, p.rxTime)
        assertEquals(-3.25f, p.rxSnr)
        assertEquals(-90, p.rxRssi)
        // hopsAway is hop start 3 minus hop limit 1.
        assertEquals(2, p.hopsAway)
        // A packet without a decoded payload (still encrypted) gives nothing.
        assertNull(decodeFromRadio(wBytes(2, wFixed32(1, 5) + wBytes(5, byteArrayOf(1, 2)))))
    }

    @Test(expected = ProtobufException::class)
    fun truncatedFrameIsMalformed() {
        // A truncated frame throws ProtobufException, whereas an empty one gives null.
        decodeFromRadio(byteArrayOf(0x12, 0x05, 0x01))
    }

    @Test
    fun replaceFieldsKeepsEverythingElseByteForByte() {
        val record = wVarint(1, 5) + wFixed32(2, 7) + wVarint(1, 6) + wString(3, "x") + wVarint(9, 9)
        // Trace: the first field 1 (5) becomes 8 where it stood, the second field 1 (6) is
        // dropped, field 3 maps to null and is removed, and field 4, absent before, is appended;
        // fields 2 and 9 keep their bytes and order.
        val out = record.replaceFields(mapOf(1 to wVarint(1, 8), 3 to null, 4 to wVarint(4, 1)))
        assertArrayEquals(wVarint(1, 8) + wFixed32(2, 7) + wVarint(9, 9) + wVarint(4, 1), out)
    }

    @Test
    fun adminWritesMergeIntoExistingBytes() {
        // LoRa: the managed fields take Lauma's profile, preset, hop limit and tx power survive.
        val existing = wBool(1, true) + wVarint(2, 3) + wVarint(7, 1) + wVarint(8, 3) + wVarint(10, 27)
        // setLora's field 34 holds a config message whose field 6 is the LoRa record, which is
        // rewrapped as a config frame.
        val wrapped = bytes(parse(Admin.setLora(existing, LoraProfile.LAUMA)), 34)!!
        val lora = decodeFromRadio(wBytes(5, wBytes(6, bytes(parse(wrapped), 6)!!))) as MeshEvent.LoRa
        assertEquals(listOf<LoraSetting>(), lora.mismatches())
        // Preset 3, hop limit 3 and tx power 27 come from the existing bytes, not from the
        // profile.
        assertEquals(listOf(3, 3, 27), listOf(lora.modemPreset, lora.hopLimit, lora.txPower))

        // Channel: psk and name replaced, the channel id dropped, uplink (5) kept.
        val settings = wBytes(2, byteArrayOf(1)) + wString(3, "old") + wFixed32(4, 99) + wBool(5, true)
        val newPsk = ByteArray(32) { 7 }
        val channel = bytes(parse(Admin.setChannel(2, CHANNEL_ROLE_SECONDARY, "beta", newPsk, settings)), 33)!!
        // channelResponse reads the channel from field 2 of a reply, the same bytes setChannel
        // wrapped under field 33.
        val slot = Admin.channelResponse(wBytes(2, channel))!!
        assertEquals(2, slot.index)
        assertEquals(CHANNEL_ROLE_SECONDARY, slot.role)
        assertTrue(slot.holds("beta", newPsk))
        assertEquals(setOf(2, 3, 5), parse(slot.raw).keys)
        // The read request carries the index plus one.
        assertEquals(3L, uint(parse(Admin.getChannel(2)), 1))

        // Network: a blank SSID turns Wi-Fi off; fields not managed survive.
        val net = bytes(parse(Admin.setNetwork(wBool(1, true) + wString(3, "camp") + wVarint(9, 2), " ", "")), 34)!!
        val n = decodeFromRadio(wBytes(5, wBytes(4, bytes(parse(net), 4)!!))) as MeshEvent.Network
        assertFalse(n.wifiEnabled)
        // Field 9 of the existing network record, value 2, is carried through untouched.
        assertEquals(2L, uint(parse(n.raw), 9))
    }
}
