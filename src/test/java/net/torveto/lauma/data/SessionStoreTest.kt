/*
 * Checks which SessionStore values survive clear(), a change of server and forgetAll(), and which
 * input the secret setters reject. Where persistence matters, a second SessionStore on the same
 * context reads the values back, so the asserts see what was written to storage and not what one
 * instance holds in memory.
 */
package net.torveto.lauma.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import net.torveto.lauma.domain.mesh.ChannelKey
import net.torveto.lauma.domain.mesh.TrackerKey
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.keystore.SoftKeyStore

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionStoreTest {
    /**
     * Runs before each test so the store can keep secrets under Robolectric.
     */
    @Before
    fun keystore() = SoftKeyStore.install()

    @Test
    fun logoutClearsTheSessionButKeepsSecretsAndSettings() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val store = SessionStore(context)
        store.save("tok")
        store.offline = true
        store.putPsk("c1", byteArrayOf(1, 2, 3))
        // clear() drops the token but leaves the offline flag and the PSKs in place.
        store.clear()

        // A fresh instance reads only what was persisted.
        val again = SessionStore(context)
        assertNull(again.token())
        assertEquals(true, again.offline)
        assertArrayEquals(byteArrayOf(1, 2, 3), again.psk("c1"))
    }

    @Test
    fun anotherServerDropsTheSessionAndItsKeys() {
        val store = SessionStore(ApplicationProvider.getApplicationContext<Application>())
        store.save("tok")
        store.channelKeys = listOf(ChannelKey("alpha", "AQID"))
        store.trackerKeys = listOf(TrackerKey(7, "00112233445566778899"))
        // Worked number: the 20 hex digits decode to 10 bytes 0x00, 0x11, …, 0x99, which is it *
        // 0x11.
        assertArrayEquals(ByteArray(10) { (it * 0x11).toByte() }, store.adoptionKeys().single().key())

        // The spaces and trailing slash are trimmed. The server differs from the one before, so
        // the token and all keys are dropped.
        store.baseUrl = " http://127.0.0.1:8080/ "
        assertEquals("http://127.0.0.1:8080", store.baseUrl)
        assertNull(store.token())
        assertTrue(store.channelKeys.isEmpty() && store.adoptionKeys().isEmpty())
        // The same server again (trailing slash aside) keeps the session.
        store.save("tok2")
        // After trimming, this equals the stored URL, so the token stays.
        store.baseUrl = "http://127.0.0.1:8080/"
        assertEquals("tok2", store.token())
    }

    @Test
    fun secretsAreCheckedAndForgottenTogether() {
        val store = SessionStore(ApplicationProvider.getApplicationContext<Application>())
        store.save("tok")
        // An activation key must be 10 bytes long, so 9 is rejected.
        assertThrows(IllegalArgumentException::class.java) { store.putActivationKey(5, ByteArray(9)) }
        // A PSK of 0 or 33 bytes is rejected, while 32 is accepted below.
        assertThrows(IllegalArgumentException::class.java) { store.putPsk("c", ByteArray(0)) }
        assertThrows(IllegalArgumentException::class.java) { store.putPsk("c", ByteArray(33)) }
        // Negative ids are accepted. Id 5 has nothing stored and reads back as null.
        store.putActivationKey(-5, ByteArray(10) { 3 })
        store.putPsk("c", ByteArray(32) { 4 })
        assertArrayEquals(ByteArray(10) { 3 }, store.activationKey(-5))
        assertNull(store.activationKey(5))

        store.forgetAll()
        assertNull(store.activationKey(-5))
        assertNull(store.psk("c"))
        // forgetAll() removes secrets but leaves the session token.
        assertEquals("tok", store.token())
    }
}
