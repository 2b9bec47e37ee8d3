package net.torveto.lauma.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.keystore.SoftKeyStore

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionStoreTest {
    @Before
    fun keystore() = SoftKeyStore.install()

    @Test
    fun logoutClearsTheSessionButKeepsSecretsAndSettings() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val store = SessionStore(context)
        store.save("tok")
        store.offline = true
        store.putPsk("c1", byteArrayOf(1, 2, 3))
        store.clear()

        val again = SessionStore(context)
        assertNull(again.token())
        assertEquals(true, again.offline)
        assertArrayEquals(byteArrayOf(1, 2, 3), again.psk("c1"))
    }
}
