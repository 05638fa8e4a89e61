/*
 * Shared Ktor helpers: a path attribute key, a test for the methods that carry a body (POST, PUT
 * and PATCH), and a reader that parses the call's body text as a Jackson tree.
 */
package kr.fennevio.server.ktor

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ktor.application.ApplicationCall
import io.ktor.application.call
import io.ktor.http.HttpMethod
import io.ktor.request.receiveText
import io.ktor.util.AttributeKey
import io.ktor.util.pipeline.PipelineContext

val PATH = AttributeKey<String>("path")

val HttpMethod.canReadBody get() = this == HttpMethod.Post || this == HttpMethod.Put || this == HttpMethod.Patch

private val objectMapper = ObjectMapper()

/**
 * A body that is not valid JSON makes readTree throw.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.jsonBody(): JsonNode = objectMapper.readTree(call.receiveText())
