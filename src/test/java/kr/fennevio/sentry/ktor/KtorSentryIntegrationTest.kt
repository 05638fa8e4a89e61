/*
 * Runs the example app in Ktor's test engine and checks its text reply for form and JSON bodies
 * and for a GET whose body is not read, and checks that a bound Context does not outlive its
 * coroutine.
 */
package kr.fennevio.sentry.ktor

import io.ktor.http.HttpMethod
import io.ktor.server.testing.handleRequest
import io.ktor.server.testing.setBody
import io.ktor.server.testing.withTestApplication
import io.sentry.context.Context
import kotlinx.coroutines.runBlocking
import kr.fennevio.sentry.coroutine.SentryContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test

class KtorSentryIntegrationTest {

    /**
     * Each request starts a fresh test application, and it sends a JSON content type and user 7
     * unless told otherwise.
     */
    private fun call(method: HttpMethod, uri: String, body: String, type: String = "application/json", user: String = "7") =
        withTestApplication({ example() }) {
            handleRequest(method, uri) {
                addHeader("Content-Type", type)
                addHeader("Host", "example.com")
                addHeader("X-User", user)
                setBody(body)
            }.response.content
        }

    @Test
    fun formFieldsAndUser() = assertEquals(
        "{path=/(method:POST)} {q=[x], a=[1]} 7@localhost",
        call(HttpMethod.Post, "/?q=x", "a=1", "application/x-www-form-urlencoded")
    )

    @Test
    fun jsonFields() = assertEquals(
        "{path=/(method:PUT)} {k=[v], n=[3]} 7@localhost",
        call(HttpMethod.Put, "/", """{"k":"v","n":3}""")
    )

    /**
     * The "{" body is not valid JSON yet the reply succeeds, and the empty X-User header gives a
     * null id.
     */
    @Test
    fun getReadsNoBodyAndTakesTheCallersAddress() = assertEquals(
        "{path=/(method:GET)} {q=[1]} null@localhost",
        call(HttpMethod.Get, "/?q=1", "{", user = "")
    )

    @Test
    fun contextStaysWithItsCoroutine() {
        // Leaving runBlocking restores the thread's earlier value.
        runBlocking(SentryContext(Context())) {}
        // With no Context bound, each getContext call returns a new instance, so the two differ.
        assertNotSame(SentryContext.getContext(), SentryContext.getContext())
    }
}
