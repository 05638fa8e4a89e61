/*
 * Ktor feature that, on install, applies the caller's configuration to a new instance, sets Sentry
 * up with a client factory whose context manager is SentryContext, and adds a
 * SentryCallInterceptor carrying that instance at the Monitoring phase.
 */
package kr.fennevio.sentry.ktor

import io.ktor.application.Application
import io.ktor.application.ApplicationCall
import io.ktor.application.ApplicationCallPipeline
import io.ktor.application.ApplicationFeature
import io.ktor.util.AttributeKey
import io.ktor.util.pipeline.PipelineContext
import io.sentry.DefaultSentryClientFactory
import io.sentry.Sentry
import io.sentry.dsn.Dsn
import kr.fennevio.sentry.coroutine.SentryContext
import java.net.InetAddress

class KtorSentryIntegration {

    /**
     * Looked up when the instance is built, before the configure block can replace it.
     */
    var localHostname: String = InetAddress.getLocalHost().hostName

    /**
     * By default the provider always returns null.
     */
    var userInfoProvider: (PipelineContext<Unit, ApplicationCall>) -> UserInfo? = { null }

    companion object : ApplicationFeature<Application, KtorSentryIntegration, KtorSentryIntegration> {

        override val key = AttributeKey<KtorSentryIntegration>("KtorSentryIntegration")

        override fun install(pipeline: Application, configure: KtorSentryIntegration.() -> Unit) =
            KtorSentryIntegration().apply(configure).also {
                // This makes Sentry read its Context from whatever SentryContext has bound to the
                // current thread.
                Sentry.init(object : DefaultSentryClientFactory() {
                    override fun getContextManager(dsn: Dsn) = SentryContext
                })
                // Monitoring runs ahead of the Call phase where routing handles the request.
                pipeline.intercept(ApplicationCallPipeline.Monitoring, SentryCallInterceptor(it))
            }
    }
}
