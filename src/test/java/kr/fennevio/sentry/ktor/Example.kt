/*
 * Sample app for the tests: it installs the integration with a user taken from a header and
 * answers any path with the tags, HTTP parameters and user of the Sentry context.
 */
package kr.fennevio.sentry.ktor

import io.ktor.application.Application
import io.ktor.application.call
import io.ktor.application.install
import io.ktor.response.respondText
import io.ktor.routing.route
import io.ktor.routing.routing
import io.sentry.Sentry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun Application.example() {
    install(KtorSentryIntegration) {
        // A missing or non-numeric header yields null.
        userInfoProvider = { it.context.request.headers["X-User"]?.toIntOrNull()?.let { UserInfo(it) } }
    }
    routing {
        route("{...}") {
            handle {
                Sentry.capture("call")
                // The context is read on an IO thread, so the reply shows what travels with the
                // coroutine.
                val context = withContext(Dispatchers.IO) { Sentry.getContext() }
                call.respondText("${context.tags} ${context.http.parameters} ${context.user.id}@${context.user.ipAddress}")
            }
        }
    }
}
