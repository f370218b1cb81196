package org.pellenia.mcx.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pellenia.mcx.core.AudioInput
import org.pellenia.mcx.core.AudioOutput
import org.pellenia.mcx.core.McxClient
import org.pellenia.mcx.core.Registration
import org.pellenia.mcx.stubs.AndroidKeyStoreStub
import org.pellenia.mcx.stubs.HttpStubs
import org.pellenia.mcx.stubs.McxServerStub
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Sign-in, renewal, password change, the group list and files against the stand-ins, through the app's clients. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HttpServicesTest {
    private val stubs = HttpStubs()
    private val mcx = McxServerStub(verify = stubs::verify).also { it.start() }
    private val setupCode = SetupCode.encode(stubs.setupJson(mcx.sipPort).toString())
    private val prov = Provisioning.preview(setupCode)

    @After fun stop() {
        mcx.close()
        stubs.close()
    }

    private fun failure(block: suspend () -> Unit): Throwable =
        assertThrows(Throwable::class.java) { runBlocking { block() } }

    @Test fun renewalGivesANewSessionAndARefusedRefreshTokenEndsIt() = runBlocking {
        val login = IdmsLogin(prov)
        val first = login.login("bob", "bob-secret")
        val renewed = login.refresh(first)
        assertEquals("sip:bob@mcx.test", renewed.mcpttId)
        assertNotEquals(first.refreshToken, renewed.refreshToken)
        // The refresh token was used up by the renewal: the IdMS answers 400 invalid_grant.
        assertEquals(IdmsRenewalRefused::class.java, failure { login.refresh(first) }.javaClass)
        assertEquals(IdmsRenewalRefused::class.java, failure { login.refresh(renewed.copy(refreshToken = null)) }.javaClass)
        // A renewal answer without a refresh token keeps the one in use, so the next renewal still works.
        stubs.idms.rotateRefreshTokens = false
        val kept = login.refresh(renewed)
        assertEquals(renewed.refreshToken, kept.refreshToken)
        assertEquals("sip:bob@mcx.test", login.refresh(kept).mcpttId)
    }

    @Test fun passwordChangeThenSignInWithTheNewPassword() = runBlocking {
        val login = IdmsLogin(prov)
        val session = login.login("carol", "carol-secret")
        // A wrong current password is refused: 401 access_denied. (The JDK's connection drops the body of a 401 to a
        // streamed POST, so under Robolectric the client cannot read access_denied and shows its signed-out text.)
        assertEquals(IdmsException::class.java, failure { login.changePassword(session, "carol", "carol-new-secret") }.javaClass)
        assertEquals("The new password needs at least 8 characters", failure { login.changePassword(session, "carol-secret", "short") }.message)
        login.changePassword(session, "carol-secret", "carol-new-secret")
        assertEquals("sip:carol@mcx.test", login.login("carol", "carol-new-secret").mcpttId)
        assertEquals("Wrong username or password.", failure { login.login("carol", "carol-secret") }.message)
    }

    @Test fun groupListThenNotModified() = runBlocking {
        val session = IdmsLogin(prov).login("bob", "bob-secret")
        val gms = GmsClient(prov)
        val list = gms.fetch(session, null)!!
        assertEquals(listOf("sip:fire-ops@mcx.test", "sip:rescue@mcx.test"), list.groups.map { it.uri })
        assertEquals("Rescue", list.groups[1].name)
        assertNull(gms.fetch(session, list.etag))
    }

    @Test fun aFileSentFromAUriReachesASecondClientAndIsSavedToAUriWithTheSameBytes() {
        AndroidKeyStoreStub.install()
        val ctx: Context = ApplicationProvider.getApplicationContext()
        Provisioning.save(ctx, setupCode)
        TokenVault(ctx).save(runBlocking { IdmsLogin(prov).login("alice", "alice-secret") })
        // The second client: bob, on the core client alone.
        val bobScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val bob = McxClient(prov.clientConfig(), TlsConnector(prov.sslContext), AndroidUdpFactory(listOf(prov.sipHost)),
            Silence, Silence, bobScope)
        val bobSession = runBlocking { IdmsLogin(prov).login("bob", "bob-secret") }
        runBlocking { bob.register(bobSession.accessToken, bobSession.mcpttId) }

        val start = Intent(ctx, McxService::class.java).setAction(McxService.ACTION_START)
        val controller = Robolectric.buildService(McxService::class.java, start).create().startCommand(0, 1)
        val service = controller.get()
        waitFor("registration") { service.state.value.registration == Registration.Registered }
        val bytes = ByteArray(200_000) { (it * 31 + it / 7).toByte() }
        val picked = Uri.parse("content://org.pellenia.test/picked")
        shadowOf(ctx.contentResolver).registerInputStream(picked, bytes.inputStream())
        service.sendFile("sip:bob@mcx.test", false, picked)

        waitFor("the file message at bob") { bob.state.value.messages.any { it.file != null } }
        val received = bob.state.value.messages.single()
        assertEquals("sip:alice@mcx.test", received.from)
        assertEquals(bytes.size.toLong(), received.file!!.size)
        val atBob = ByteArrayOutputStream()
        runBlocking { FilesClient(prov).download(bobSession, received.file!!.url, atBob) }
        assertArrayEquals(bytes, atBob.toByteArray())

        val saved = ByteArrayOutputStream()
        val dest = Uri.parse("content://org.pellenia.test/saved")
        shadowOf(ctx.contentResolver).registerOutputStream(dest, saved)
        val sent = service.state.value.messages.single { it.file?.url == received.file!!.url }
        service.download(sent.id, dest)
        waitFor("the download") { service.state.value.status?.startsWith("Saved") == true }
        assertArrayEquals(bytes, saved.toByteArray())
        controller.destroy()
        bob.close()
        bobScope.cancel()
    }

    private object Silence : AudioInput, AudioOutput {
        override fun start() {}
        override fun stop() {}
        override fun read(frame: ShortArray): Int = -1
        override fun write(frame: ShortArray, count: Int) {}
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!check()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            Thread.sleep(50)
        }
    }
}
