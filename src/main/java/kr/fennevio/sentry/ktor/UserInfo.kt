/*
 * Holds user details for an app and turns them into a Sentry user with a given remote IP.
 */
package kr.fennevio.sentry.ktor

import io.sentry.event.User

data class UserInfo(
    val userId: Int,
    val userName: String = "",
    val email: String = "",
    val extra: Map<String, Any> = mapOf()
) {

    fun toSentryUser(remoteIp: String?): User = User(
        userId.toString(),
        userName,
        remoteIp,
        email,
        extra
    )

}
