package org.pellenia.mcx.android

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pellenia.mcx.core.Registration
import org.pellenia.mcx.stubs.AndroidKeyStoreStub
import org.pellenia.mcx.stubs.HttpStubs
import org.pellenia.mcx.stubs.McxServerStub
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The foreground service with a stored setup and session, against the MCX and HTTPS stand-ins. */
@RunWith(RobolectricTestRunner::class)
class McxServiceTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val http = HttpStubs()
    private val mcx = McxServerStub(verify = http::verify).also { it.start() }
    private val start = Intent(ctx, McxService::class.java).setAction(McxService.ACTION_START)
    /**
     * Built with the ACTION_START intent, so each later startCommand delivers that action to the
     * service.
     */
    private val controller = Robolectric.buildService(McxService::class.java, start)

    @After fun stop() {
        controller.destroy()
        mcx.close()
        http.close()
    }

    /**
     * Service state changes arrive asynchronously, so they are polled every 50 ms. Once 15 s pass,
     * assertTrue fails and names the awaited condition.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!check()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            Thread.sleep(50)
        }
    }

    @Test fun goesOnlineWithItsNotificationAndOfflineAndBackWithTheGroups() {
        // Installed before TokenVault saves, because the vault encrypts the session with the
        // keystore.
        AndroidKeyStoreStub.install()
        val prov = Provisioning.save(ctx, SetupCode.encode(http.setupJson(mcx.sipPort).toString()))
        TokenVault(ctx).save(runBlocking { IdmsLogin(prov).login("alice", "alice-secret") })

        // Creates the service, then delivers the start intent with flags 0 and startId 1.
        val service = controller.create().startCommand(0, 1).get()
        // A lambda, so each call reads the notification with id 1001 as it is at that moment.
        val notification = { shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(1001) }
        val text = { notification()?.extras?.getCharSequence("android.text")?.toString() }
        // Read from the foreground call before any connection completes, so it must show the first
        // state.
        assertEquals("Connecting…", shadowOf(service).lastForegroundNotification.extras.getCharSequence("android.text").toString())

        waitFor("the groups") { service.state.value.groups.isNotEmpty() }
        assertEquals(Registration.Registered, service.state.value.registration)
        assertEquals("sip:alice@mcx.test", service.state.value.mcpttId)
        assertEquals(listOf("Fire operations", "Rescue", "Command"), service.state.value.groups.map { it.name })
        waitFor("the online notification") { text() == "Online: ready for calls" }
        assertEquals(listOf("PTT", "Go offline"), notification()!!.actions.map { it.title.toString() })

        service.goOffline()
        // Waits on the phase and not on registration, since the other checks expect the shutdown
        // to be complete.
        waitFor("offline") { service.state.value.phase == ServicePhase.Stopped }
        assertEquals(Registration.Unregistered, service.state.value.registration)
        assertTrue(service.state.value.groups.isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)

        // Online again in the same instance: the group list is read again, not taken as unchanged.
        controller.startCommand(0, 2)
        // startId 2 follows the first start's 1.
        waitFor("the groups again") { service.state.value.groups.isNotEmpty() }
        assertEquals(ServicePhase.Running, service.state.value.phase)
    }
}
