/*
 * Fills the Sentry context for each Ktor call, then lets the call go on. The interceptor gets the
 * Sentry context and tags it with a route path. It merges route, query and form or JSON body
 * parameters, and stores them with headers and connection details as an HttpInterface, plus a
 * user. ReceiveFormParameters and ProceedPipeline run under withContext with a SentryContext
 * element. The first writes into the interceptor's mutable parameter map; the second calls
 * proceed, which comes only after the context is filled.
 */
package kr.fennevio.sentry.ktor

import io.ktor.application.ApplicationCall
import io.ktor.features.UnsupportedMediaTypeException
import io.ktor.features.origin
import io.ktor.http.ContentType
import io.ktor.request.contentType
import io.ktor.request.httpMethod
import io.ktor.request.path
import io.ktor.request.port
import io.ktor.request.queryString
import io.ktor.request.receiveParameters
import io.ktor.request.uri
import io.ktor.util.pipeline.PipelineContext
import io.ktor.util.toMap
import io.sentry.Sentry
import io.sentry.context.Context
import io.sentry.event.UserBuilder
import io.sentry.event.interfaces.HttpInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kr.fennevio.sentry.coroutine.SentryContext
import kr.fennevio.server.ktor.PATH
import kr.fennevio.server.ktor.canReadBody
import kr.fennevio.server.ktor.jsonBody

internal class SentryCallInterceptor(
    private val feature: KtorSentryIntegration
) : suspend (PipelineContext<Unit, ApplicationCall>, Unit) -> Unit {

    override suspend fun invoke(pipeline: PipelineContext<Unit, ApplicationCall>, subject: Unit) {
        val sentryContext: Context = Sentry.getContext()

        val call = pipeline.context
        // Without the PATH attribute the tag joins path and method, e.g. "/users(method:GET)".
        val path = call.attributes.getOrNull(PATH) ?: "${call.request.path()}(method:${call.request.httpMethod.value})"
        sentryContext.addTag("path", path)

        val parameters = call.request.httpMethod.run {
            // Map plus lets later keys win, so query id=[2] replaces route id=[1].
            val parameters = (call.parameters.toMap() + call.request.queryParameters.toMap()).toMutableMap()

            if (canReadBody) {
                when (call.request.contentType()) {
                    // A form body that cannot be read as parameters is skipped, so the call still
                    // goes on with the route and query values.
                    ContentType.Application.FormUrlEncoded -> try {
                        // collects the form fields into parameters
                        withContext(
                            SentryContext(sentryContext),
                            ReceiveFormParameters(pipeline, parameters)
                        )
                    } catch (e: UnsupportedMediaTypeException) {
                        //ignore
                    }

                    // Each top-level JSON field becomes a one-element list of its text value and
                    // overwrites any route or query value with the same key.
                    ContentType.Application.Json -> pipeline.jsonBody().fields().forEach { (key, value) ->
                        parameters[key] = listOf(value.asText())
                    }
                }
            }

            parameters
        }

        val sentryHttp = call.request.run {
            val requestUri = uri
            val method = httpMethod.value
            val data = parameters.toMap()
            val query = queryString()
            val remoteAddress = origin.remoteHost
            val serverName = feature.localHostname
            val serverPort = port()

            val localPoint = local
            val protocol = "${localPoint.scheme} ${localPoint.version}"

            val requestHeaders = headers.toMap()
            val secure = false
            val asyncStarted = false
            val authType = ""
            val remoteUser = ""
            val body = ""

            HttpInterface(
                requestUri, method, data, query, emptyMap(), remoteAddress, serverName, serverPort,
                localPoint.host, localPoint.host, localPoint.port, protocol, secure, asyncStarted,
                authType, remoteUser, requestHeaders, body
            )
        }

        sentryContext.http = sentryHttp

        // The provider's user gets the remote host as its IP; with no user, the Sentry user
        // carries only that IP.
        val user = feature.userInfoProvider(pipeline)?.toSentryUser(call.request.origin.remoteHost)
            ?: UserBuilder().setIpAddress(call.request.origin.remoteHost).build()
        sentryContext.user = user

        // Proceeding inside this context runs the rest of the pipeline with the Sentry context
        // attached.
        withContext(SentryContext(sentryContext), ProceedPipeline(pipeline))
    }
}

/**
 * Writes into the map the caller passes in, so it must finish before that map is read.
 */
internal class ReceiveFormParameters(
    private val pipeline: PipelineContext<Unit, ApplicationCall>,
    private val parameters: MutableMap<String, List<String>>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = parameters.putAll(pipeline.context.receiveParameters().toMap())
}

internal class ProceedPipeline(
    private val pipeline: PipelineContext<Unit, ApplicationCall>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = pipeline.proceed()
}
