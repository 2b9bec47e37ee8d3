package net.torveto.lauma.domain.standalone

import net.torveto.lauma.domain.Account

/**
 * Resolves who we are at cold start. A standalone profile wins over a leftover token; without a
 * profile or a token there is no identity, otherwise the cached account is tried before a fetch.
 */
suspend fun coldStart(
    profile: suspend () -> StandaloneProfile?,
    hasToken: () -> Boolean,
    cached: suspend () -> Account?,
    fetch: suspend () -> Account?,
): Identity? {
    // Checked before the token so a leftover token never overrides the profile.
    profile()?.let { return Identity.Standalone(it.standaloneAccount(), it) }
    if (!hasToken()) return null
    // Cache first; a null fetch means no identity.
    cached()?.let { return Identity.Cloud(it) }
    return fetch()?.let { Identity.Cloud(it) }
}
