/*
 * Checks offline provisioning. planChannels compares wanted channel keys with a radio's slots.
 * sealConfig encrypts a tracker config under an adoption key and a nonce from meshNonce.
 * PendingConfig carries one config write through the queued, waiting, confirmed and given-up
 * states, and withPending lays pending rows over device configs. Slots here hold raw psk, name and
 * field 5 bytes, so planned rewrites can be compared byte for byte.
 */
package net.torveto.lauma.domain.mesh

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import net.torveto.lauma.data.platformAes
import net.torveto.lauma.domain.Device
import net.torveto.lauma.domain.DeviceKind
import net.torveto.lauma.domain.OFFLINE_MAX_ATTEMPTS
import net.torveto.lauma.domain.PendingConfig
import net.torveto.lauma.domain.SyncState
import net.torveto.lauma.domain.withPending
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalEncodingApi::class)
class ProvisioningTest {
    private fun slot(index: Int, role: Int, name: String, psk: ByteArray) =
        MeshEvent.ChannelSlot(index, role, name, psk, wBytes(2, psk) + wString(3, name) + wBool(5, true))

    private fun radio(vararg slots: MeshEvent.ChannelSlot) = Radio(1, "r", null, null, null, null, slots.toList())

    /**
     * Keys are held as Base64 text, which is why the non-Base64 string ends up in unreadable.
     */
    private fun key(name: String, psk: ByteArray) = ChannelKey(name, Base64.encode(psk))

    @Test
    fun planChannelsWritesOnlyWhatDiffers() {
        val a = ByteArray(16) { 1 }
        val b = ByteArray(16) { 2 }
        val r = radio(
            slot(0, CHANNEL_ROLE_PRIMARY, "LongFast", byteArrayOf(1)),
            slot(1, CHANNEL_ROLE_SECONDARY, "alpha", a),
            slot(2, CHANNEL_ROLE_SECONDARY, "beta", b),
            slot(3, CHANNEL_ROLE_DISABLED, "old", a),
        )
        val plan = planChannels(r, listOf(
            key("LongFast", byteArrayOf(1)), // on the primary already
            key("alpha", b),                 // on slot 1 with another key
            key("beta", b),                  // on slot 2 as it is
            key("gamma", a),                 // new: the lowest free (disabled) slot
            key("äääääää", a),               // 14 bytes of UTF-8
            ChannelKey("bad", "*not base64*"),
        ))
        // LongFast and beta already sit on a slot with the same key, so nothing is written for
        // them.
        assertEquals(listOf("LongFast", "beta"), plan.alreadyOn)
        assertEquals(listOf("äääääää"), plan.tooLong)
        assertEquals(listOf("bad"), plan.unreadable)
        // alpha keeps slot 1 and gets key b; gamma takes slot 3, the disabled one, since slots 0
        // to 2 are in use.
        assertEquals(listOf(1 to "alpha", 3 to "gamma"), plan.writes.map { it.index to it.name })
        // A rewritten slot merges into its own bytes; a free one starts empty.
        assertArrayEquals(r.channels[1].raw, plan.writes[0].existing)
        assertArrayEquals(b, plan.writes[0].psk)
        assertEquals(0, plan.writes[1].existing.size)

        val full = radio(*(1..7).map { slot(it, CHANNEL_ROLE_SECONDARY, "c$it", a) }.toTypedArray())
        val none = planChannels(full, listOf(key("c3", a), key("new", a)))
        // isEmpty holds here even though alreadyOn and noRoom have entries.
        assertTrue(none.isEmpty)
        assertEquals(listOf("new"), none.noRoom)
    }

    @Test
    fun sealedConfigOpensWithTheAdoptionKeyAndNonce() {
        // The first value has a bit set above the low 32, and only its low 32 bits appear in the
        // nonce.
        val nonce = meshNonce(0x1_1223_3445L, 0xA1B2C3D4L)
        // Low 32 bits of each, little-endian, at 0 and 8.
        assertArrayEquals(byteArrayOf(0x45, 0x34, 0x23, 0x12, 0, 0, 0, 0,
            0xD4.toByte(), 0xC3.toByte(), 0xB2.toByte(), 0xA1.toByte(), 0, 0, 0, 0), nonce)

        val plain = encodeConfig(5, gpsAlwaysOn = true, debug = true)
        // Clamped to the firmware's 10 s floor; want-ack, GPS and debug flags set.
        assertArrayEquals(byteArrayOf(0x12, 10, 0, 7, 7, 22, 0, 0), plain)
        val adoptKey = ByteArray(ADOPT_KEY_LEN) { (it * 17).toByte() }
        val sealed = sealConfig(plain, adoptKey, nonce, platformAes)
        assertEquals(CONFIG_SIGNED_LEN, sealed.size)
        assertEquals(0x18.toByte(), sealed[0])
        // Decrypting all but the first sealed byte with the adoption key followed by the ASCII
        // LAUMA1 gives LCF1, then the plain config from its second byte on.
        val opened = platformAes.apply(adoptKey + "LAUMA1".encodeToByteArray(), nonce, sealed.copyOfRange(1, sealed.size))
        assertArrayEquals("LCF1".encodeToByteArray() + plain.copyOfRange(1, CONFIG_LEN), opened)
        // A tracker key kept as hex gives the same bytes.
        val hex = adoptKey.joinToString("") { "%02x".format(it) }
        assertArrayEquals(adoptKey, TrackerKey(5, hex).key())
        // One pair that is not hex makes key() return null.
        assertNull(TrackerKey(5, "zz" + hex.drop(2)).key())
        assertTrue(isLaumaAck(byteArrayOf(0x13)))
    }

    @Test
    fun pendingConfigClimbsTheLadder() {
        var p = PendingConfig(nodeId = 7, intervalS = 300, gpsAlwaysOn = false, debug = true, askedAt = 100)
        assertEquals(SyncState.QUEUED, p.asTrackerConfig(100).state)
        assertTrue(p.wants(100))
        p = p.sent(100, packetId = 11)
        assertEquals(SyncState.WAITING, p.asTrackerConfig(110).state)
        // lastTryAgeS counts from the last send: 110 minus 100.
        assertEquals(10L, p.asTrackerConfig(110).lastTryAgeS)
        // Resends are spaced; a failure does not reset the spacing and a new write clears it.
        assertFalse(p.wants(119))
        p = p.failed("radio refused: NO_CHANNEL")
        assertTrue(p.wants(120))
        assertEquals("radio refused: NO_CHANNEL", p.asRadioLeg(120).error)
        assertNull(p.sent(120).lastError)
        // acked is kept apart, so p continues with one send on record.
        val acked = p.acked(130)
        assertEquals(SyncState.CONFIRMED, acked.asTrackerConfig(130).state)
        assertFalse(acked.wants(500))

        // With the send at 100, these bring the count to OFFLINE_MAX_ATTEMPTS, and the row gives
        // up.
        repeat(OFFLINE_MAX_ATTEMPTS - 1) { p = p.sent(200L + it * 20) }
        assertTrue(p.givenUp)
        assertFalse(p.wants(10_000))
        assertEquals(SyncState.GAVE_UP, p.asTrackerConfig(10_000).state)
    }

    @Test
    fun pendingRowsLieOverTheDevicesConfigs() {
        // The cloud config has interval 300 and is unsynced; the device itself shows 600.
        val cloud = PendingConfig(7, 300, false, true, 0).asTrackerConfig(0).copy(synced = false)
        val dev = Device(7, "!00000007", "Rex", DeviceKind.DOG, "#fff", true, null, true, null, null, null, null, null,
            config = cloud.copy(intervalS = 600))
        val mirrored = PendingConfig(7, 300, false, true, 0, mirrored = true).sent(50)
        val shown = listOf(dev).withPending(mapOf(7L to mirrored), now = 60).single().config!!
        // A mirrored, unacked row keeps the cloud config and adds only its radio leg.
        assertEquals(600, shown.intervalS)
        assertEquals(1, shown.radio!!.attempts)
        // The send was at 50 and now is 60.
        assertEquals(10L, shown.radio!!.lastTryAgeS)
        val own = listOf(dev).withPending(mapOf(7L to mirrored.copy(mirrored = false)), now = 60).single().config!!
        assertEquals(300, own.intervalS)
        // Mirrored rows settle only once the cloud shows the config synced.
        assertFalse(mirrored.settled(cloud))
        assertTrue(mirrored.settled(cloud.copy(synced = true)))
        // Synced, but with interval 600 against the row's 300, the row does not settle.
        assertFalse(mirrored.settled(cloud.copy(intervalS = 600, synced = true)))
    }
}
