/*
 * Checks a contact string against regex patterns read from ConfigRepository, trying phone first
 * and then email, and rejecting the contact when a pattern is empty.
 */
package ralbenor.com.au.ralbenor.ui.tickets.share

import ralbenor.com.au.ralbenor.repository.ConfigRepository
import java.util.regex.Pattern

fun isValidPhoneNumber(configRepository: ConfigRepository, contact: String): Boolean {
    val phoneRegex = configRepository.getConfigValue("phones.number")
    if (phoneRegex.isEmpty()) return false

    val pattern = Pattern.compile(phoneRegex)
    val matcher = pattern.matcher(contact)

    // matches() needs the whole contact to fit the pattern; a match on part of the string is not
    // enough.
    return matcher.matches()
}

fun isValidPhoneOrEmail(configRepository: ConfigRepository, contact: String): Boolean {
    // A valid phone number returns at once, so the email pattern is only read for contacts that
    // are not phone numbers.
    if (isValidPhoneNumber(configRepository, contact)) return true

    val emailRegex = configRepository.getConfigValue("emailAddress")
    if (emailRegex.isEmpty()) return false

    val pattern = Pattern.compile(emailRegex)
    val matcher = pattern.matcher(contact)

    return matcher.matches()
}
