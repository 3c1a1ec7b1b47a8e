/*
 * Drives MainActivity's login and logout buttons under Robolectric against a local AccountServer
 * that holds one account, alice with s3cret. The tests check which box shows, the config file and
 * the toasts. Each test starts from freshProcess with Consts.api pointed at the server, and the
 * server is stopped afterwards. Because login answers on a worker thread, results that depend on
 * the server are awaited with waitFor, which idles the main looper until the posted refresh has
 * run.
 */
package net.ralrerex.vpn

import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server on a free port.
     */
    private val server = AccountServer(0, mapOf("alice" to "s3cret"))

    @Before fun setUp() { freshProcess(); Consts.api = server.url }

    @After fun tearDown() = server.stop()

    /**
     * The click starts the login thread and returns at once; the screen changes only after that
     * thread posts its result.
     */
    private fun login(user: String, pass: String) = Robolectric.buildActivity(MainActivity::class.java).setup().get().apply {
        findViewById<EditText>(R.id.userEt)!!.setText(user)
        findViewById<EditText>(R.id.passEt)!!.setText(pass)
        findViewById<android.view.View>(R.id.loginBtn)!!.performClick()
    }

    @Test fun rightLoginShowsHomeAndLogoutShowsLoginAgain() {
        val a = login("alice", "s3cret")
        assertTrue(waitFor { a.shown(R.id.homeBox) })
        assertFalse(a.shown(R.id.loginBox))
        // The server's 200 body is written as it is, so the outbounds key of the account config
        // shows up in the file.
        assertTrue(Api.configFile(a).readText().contains("\"outbounds\""))
        // The uiLang preference is unset, so the Chinese strings are shown.
        assertEquals("未连接", a.text(R.id.statusTv))

        a.findViewById<android.view.View>(R.id.logoutBtn)!!.performClick()
        // Logout deletes the file and refreshes on the main thread, so nothing needs waiting for
        // here.
        assertFalse(Api.configFile(a).exists())
        assertTrue(a.shown(R.id.loginBox))
        assertFalse(a.shown(R.id.homeBox))
    }

    @Test fun wrongPasswordShowsTheServersReasonAndWritesNothing() {
        val a = login("alice", "wrong")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() != null })
        // The 403 body from the server is shown unchanged as the toast.
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(Api.configFile(a).exists())
        assertTrue(a.shown(R.id.loginBox))
    }

    @Test fun emptyFieldIsRefusedBeforeAnyRequest() {
        // A request would fail on this closed port with a network error instead.
        Consts.api = "http://127.0.0.1:1"
        for ((user, pass) in listOf("" to "s3cret", "alice" to "")) {
            val a = login(user, pass)
            // The empty-field check toasts before any thread starts, so the toast is already there
            // without waitFor.
            assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast())
            assertFalse(Api.configFile(a).exists())
        }
    }
}
