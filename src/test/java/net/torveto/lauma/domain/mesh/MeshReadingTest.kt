/*
 * Checks how received packets become sightings and contacts, and how RadioClock maps radio
 * timestamps onto phone time. toSighting and toContact take the heard time and weigh the packet's
 * rxTime, or its claimed fix time, against it. RadioClock keeps per-radio offsets in a
 * ClockOffsets store, which a second clock later reads back.
 */
package net.torveto.lauma.domain.mesh

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import net.torveto.lauma.domain.Battery
import net.torveto.lauma.domain.radio.ClockOffset
import net.torveto.lauma.domain.radio.ClockOffsets
import net.torveto.lauma.domain.radio.RadioClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MeshReadingTest {
    /**
     * Lat and lon are written as degrees times 1e7, after a header byte and before a 16-bit
     * altitude; the single bytes that follow read back as battery 87, 4.2 V from 84, the flags, 9
     * sats, 36 km/h, and a course of 90 from the final 45.
     */
    private fun posrep(lat: Double, lon: Double, flags: Int, header: Int = 0x11): ByteArray =
        ByteBuffer.allocate(POSREP_LEN).order(ByteOrder.LITTLE_ENDIAN)
            .put(header.toByte()).putInt((lat * 1e7).roundToInt()).putInt((lon * 1e7).roundToInt())
            .putShort((-12).toShort()).put(87).put(84).put(flags.toByte()).put(9).put(1).put(36).put(45)
            .array()

    /**
     * Every packet comes from one sender with hop start 3 and hop limit 1.
     */
    private fun packet(portnum: Int, payload: ByteArray, rxTime: Long) = MeshEvent.Packet(
        from = 0x1234, to = BROADCAST, channel = 1, id = 55, rxTime = rxTime, rxSnr = 5f, rxRssi = -80,
        hopLimit = 1, hopStart = 3, portnum = portnum, payload = payload,
    )

    @Test
    fun posrepBecomesALaumaSightingOnTheRadioClock() {
        val p = decodePosrep(posrep(65.5, -25.25, FLAG_FIX or FLAG_CHARGING))
        assertEquals(65.5, p.lat, 1e-7)
        assertEquals(-25.25, p.lon, 1e-7)
        assertEquals(-12, p.altM)
        assertEquals(87, p.batteryPercent)
        assertEquals(4.2, p.volts!!, 1e-9)
        assertEquals(listOf(9, 36, 90), listOf(p.sats, p.speedKmh, p.courseDeg))
        assertTrue(p.hasFix && p.charging && !p.moving)

        // rxTime within the hour of our heard time is used; beyond it, our heard time is.
        val s = packet(PORT_LAUMA, posrep(65.5, -25.25, FLAG_FIX), rxTime = 12_000).toSighting(10_000, "alpha")!!
        assertEquals(12_000L, s.timestamp)
        assertEquals(listOf<Any?>(0x1234L, 55L, 2, "alpha", true), listOf(s.nodeId, s.packetId, s.hops, s.channel, s.lauma))
        // Here rxTime 15_000 is 5_000 s past the heard time, more than 3_600, so the heard time is
        // kept.
        assertEquals(10_000L, packet(PORT_LAUMA, posrep(65.5, 25.0, 1), 15_000).toSighting(10_000)!!.timestamp)
        // Null island, a wrong version and a short payload give no sighting.
        assertNull(packet(PORT_LAUMA, posrep(0.0, 0.0, 1), 0).toSighting(10_000))
        assertNull(packet(PORT_LAUMA, posrep(65.0, 25.0, 1, header = 0x21), 0).toSighting(10_000))
        assertNull(packet(PORT_LAUMA, byteArrayOf(0x11, 1, 2), 0).toSighting(10_000))
    }

    @Test
    fun positionSightingTrustsTheFixTimeNearTheBase() {
        val payload = wFixed32(1, -338_000_000L) + wFixed32(2, 1_512_000_000L) + wVarint(3, 40) +
            wFixed32(4, 17_200) + wVarint(15, 10) + wVarint(16, 9_000_000) + wVarint(19, 7)
        // The claimed time is measured against the base (rxTime 13600), not our heard time.
        val s = packet(PORT_POSITION, payload, rxTime = 13_600).toSighting(10_000)!!
        assertEquals(17_200L, s.timestamp)
        assertEquals(-33.8, s.lat, 1e-9)
        assertEquals(151.2, s.lon, 1e-9)
        assertEquals(listOf(40, 36, 90, 7), listOf(s.altM, s.speedKmh, s.courseDeg, s.sats))
        assertFalse(s.lauma)
        // A claim beyond the hour falls back to the base.
        val late = wFixed32(1, 10) + wFixed32(2, 10) + wFixed32(4, 30_000)
        // rxTime 0 leaves the heard time 10_000 as the base; the claim of 30_000 is 20_000 s past
        // it, so the base is used.
        assertEquals(10_000L, packet(PORT_POSITION, late, rxTime = 0).toSighting(10_000)!!.timestamp)
        assertNull(packet(PORT_POSITION, wFixed32(1, 0) + wFixed32(2, 0), 0).toSighting(10_000))
        assertNull(packet(PORT_TEXT, payload, 0).toSighting(10_000))
    }

    @Test
    fun contactsTakeBatteryFromPosrepOrTelemetryAndNeverThrow() {
        // A posrep with no flags set gives hasFix false rather than null, and the battery is taken
        // from the posrep bytes.
        val lauma = packet(PORT_LAUMA, posrep(65.0, 25.0, 0), rxTime = 10_500).toContact(10_000, "alpha")
        assertEquals(10_500L, lauma.timestamp)
        assertEquals(false, lauma.hasFix)
        assertEquals(Battery(87, 4.2, false), lauma.battery)
        assertTrue(lauma.lauma)
        assertEquals(2, lauma.hops)

        // Telemetry field 2 holds level 101 and 4.0 V; the contact gets no percentage and charging
        // true.
        val telemetry = wBytes(2, wVarint(1, 101) + wFixed32(2, 4.0f.toRawBits().toLong()))
        val plain = packet(PORT_TELEMETRY, telemetry, rxTime = 0).toContact(10_000)
        assertEquals(10_000L, plain.timestamp)
        assertEquals(Battery(null, 4.0, true), plain.battery)
        assertFalse(plain.lauma)
        assertNull(plain.hasFix)

        // A malformed body still yields a plain contact.
        val broken = packet(PORT_TELEMETRY, byteArrayOf(0x12, 0x09), rxTime = 0).toContact(10_000)
        assertNull(broken.battery)
    }

    @Test
    fun radioClockReadsTheOffsetAndRemembersIt() {
        var t = 1_000_000L
        val store = object : ClockOffsets { override var clockOffsets: List<ClockOffset> = emptyList() }
        // The lambda supplies the clock's now, so moving t forward later ages the stored offsets.
        val clock = RadioClock(store) { t }
        clock.bind("AA")
        // Without an offset: the radio's time when within the hour, else ours.
        assertEquals(t + 1_800, clock.timeOf(t + 1_800, at = t))
        assertEquals(t, clock.timeOf(t + 7_200, at = t))

        // A radio time of 0 is ignored and sets no offset.
        clock.observe(0)
        assertNull(clock.offset)
        clock.observe(t + 100)
        clock.observe(t + 95)
        assertEquals(100L, clock.offset)
        // With the offset at 100, radio time t + 90 maps to t - 10.
        assertEquals(t - 10, clock.timeOf(t + 90, at = t))
        // Never later than when it was heard.
        assertEquals(t, clock.timeOf(t + 150, at = t))
        // Never back-dated by more than a day.
        assertEquals(t, clock.timeOf(t - 2 * 86_400, at = t))
        // Each learnt offset is stored with the bound id and the time it was learnt.
        assertEquals(listOf(ClockOffset("AA", 100, t)), store.clockOffsets)

        // A fresh clock on the same store restores the offset once the same id is bound again.
        val again = RadioClock(store) { t }
        again.bind("AA")
        assertEquals(100L, again.offset)
        again.bind("BB")
        assertNull(again.offset)
        // After 31 days, the stored entry for AA is no longer restored.
        t += 31 * 86_400L
        again.bind("AA")
        assertNull(again.offset)
    }
}
