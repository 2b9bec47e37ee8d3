/*
 * Checks start-up identity and label scanning. A profile must survive encodeProfile then
 * decodeProfile unchanged, and each broken copy must decode to null. coldStart must choose among a
 * saved profile, a cached cloud account and a fetched one, each supplied by a lambda.
 * parseScannedLabel must turn fragments and bare codes into Adopt or Infra labels. The shared
 * profile has two channels and a tracker on one of them, so each copy below breaks exactly one
 * rule.
 */
package net.torveto.lauma.domain

import kotlinx.coroutines.runBlocking
import net.torveto.lauma.domain.standalone.DEFAULT_BASE
import net.torveto.lauma.domain.standalone.Identity
import net.torveto.lauma.domain.standalone.Origin
import net.torveto.lauma.domain.standalone.StandaloneChannel
import net.torveto.lauma.domain.standalone.StandaloneProfile
import net.torveto.lauma.domain.standalone.StandaloneTracker
import net.torveto.lauma.domain.standalone.coldStart
import net.torveto.lauma.domain.standalone.decodeProfile
import net.torveto.lauma.domain.standalone.encodeProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StartTest {
    private val profile = StandaloneProfile(
        username = "ann",
        channels = listOf(StandaloneChannel("alpha"), StandaloneChannel("beta")),
        trackers = listOf(StandaloneTracker(7, "alpha")),
        createdAt = 1_700_000_000,
        origin = Origin.MADE_HERE,
    )

    @Test
    fun standaloneProfileRoundTripsAndRejectsBadOnes() {
        assertEquals(profile, decodeProfile(encodeProfile(profile)))
        // Fields from a newer writer are skipped.
        val newer = encodeProfile(profile).replaceFirst("{", "{\"theme\":\"dark\",")
        assertEquals(profile, decodeProfile(newer))
        // Each copy breaks one rule: an unsupported version, a blank username, a negative creation
        // time, a repeated channel name, a name of seven two-byte characters, a repeated tracker
        // id, or a tracker with an empty channel; toString serves as the failure message.
        listOf(
            profile.copy(version = 2),
            profile.copy(username = " "),
            profile.copy(createdAt = -1),
            profile.copy(channels = listOf(StandaloneChannel("alpha"), StandaloneChannel("alpha"))),
            profile.copy(channels = listOf(StandaloneChannel("äääääää"))),
            profile.copy(trackers = listOf(StandaloneTracker(7, "alpha"), StandaloneTracker(7, "beta"))),
            profile.copy(trackers = listOf(StandaloneTracker(8, ""))),
        ).forEach { assertNull(it.toString(), decodeProfile(encodeProfile(it))) }
        assertNull(decodeProfile("{not json"))
        assertNull(decodeProfile(null))
    }

    @Test
    fun coldStartResolvesWhoWeAre() = runBlocking {
        val cloud = Account(1, "bob", "user", listOf("alpha"), base = LatLon(60.0, 25.0), tileLayers = emptyList(), defaultLayer = "osm")
        var fetched = 0
        // The fetch lambda counts its calls, so the test can tell whether the server would have
        // been asked.
        suspend fun start(p: StandaloneProfile?, token: Boolean, cached: Account?, fetch: Account?) =
            coldStart({ p }, { token }, { cached }, { fetched++; fetch })

        // A saved profile wins over a leftover token.
        val standalone = start(profile, true, cloud, cloud) as Identity.Standalone
        assertEquals("ann", standalone.account.username)
        assertEquals(listOf("alpha", "beta"), standalone.account.channels)
        // Shared channel ids follow the order of the profile's channels, starting at 0.
        assertEquals(listOf(0L, 1L), standalone.account.sharedChannels.map { it.id })
        assertEquals(DEFAULT_BASE, standalone.account.base)
        // With neither a profile nor a token there is no identity, even though an account is
        // cached and fetchable.
        assertNull(start(null, false, cloud, cloud))
        // The cached roster opens the map without asking the server.
        assertEquals(Identity.Cloud(cloud), start(null, true, cloud, null))
        // None of the three calls so far reached fetch, so the profile path and the no-token path
        // skip it as well.
        assertEquals(0, fetched)
        assertEquals(Identity.Cloud(cloud), start(null, true, null, cloud))
        assertNull(start(null, true, null, null))
    }

    @Test
    fun scannedLabelsResolveToCodesAndNodes() {
        val code = ScannedLabel.Adopt("0123-4567-89AB-CDEF")
        // A lowercase fragment code without hyphens comes back upper-cased and grouped in fours.
        assertEquals(code, parseScannedLabel("https://app.example/a#adopt=0123456789abcdef"))
        assertEquals(code, parseScannedLabel(" 0123-4567-89ab-cdef "))
        assertEquals(code, parseScannedLabel("0123456789ABCDEF"))
        // The fragment is percent-decoded, so %21 becomes the leading '!', and the hex is
        // lowercased; bare eight-digit hex gains the '!'.
        assertEquals(ScannedLabel.Infra("!a1b2c3d4"), parseScannedLabel("https://x/#infra=%21A1B2C3D4"))
        assertEquals(ScannedLabel.Infra("!a1b2c3d4"), parseScannedLabel("A1B2C3D4"))
        assertEquals(ScannedLabel.Infra("!a1b2c3d4"), parseScannedLabel("!a1b2c3d4"))
        // Partly hyphenated, a letter outside Crockford's alphabet, a blank fragment, noise.
        assertNull(parseScannedLabel("0123-456789ABCDEF"))
        assertNull(parseScannedLabel("0123456789ABCDEU"))
        assertNull(parseScannedLabel("x#adopt=%20 0123456789ABCDEF"))
        assertNull(parseScannedLabel("hello"))
        assertNull(parseScannedLabel("  "))
    }
}
