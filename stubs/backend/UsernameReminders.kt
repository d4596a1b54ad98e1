// Stand-in for the backend's user-name reminder: the e-mail it would send is kept in an outbox.
package stubs.backend

/** A reminder goes to the account whose user name or e-mail address the request names. */
class UsernameReminders(backend: Backend) {
    /** The addresses a reminder was sent to, oldest first. */
    val outbox = mutableListOf<String>()

    init {
        backend.route("POST", backend.configPath("forgotUsername")) { call ->
            if (!backend.accounts.isAuthorized(call)) return@route failure(401, "Unauthorized")
            val name = call.field("username").orEmpty()
            val user = backend.accounts.users.firstOrNull { user ->
                listOf("userName", "emailAddress").any { user[it]?.asString.equals(name, ignoreCase = true) }
            } ?: return@route errorIn200("No account has the e-mail address $name")
            outbox += user["emailAddress"].asString
            noContent()
        }
    }
}
