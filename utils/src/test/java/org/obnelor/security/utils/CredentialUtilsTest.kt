/*
 * Checks that CredentialUtils tells a masked credential from a missing one: a client without a
 * secret and a user with an erased password read as not hidden, and the results of hideSecret and
 * hidePassword read as hidden.
 */
package org.obnelor.security.utils

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.security.core.userdetails.User
import org.springframework.security.oauth2.provider.client.BaseClientDetails

class CredentialUtilsTest {

    @Test
    fun `a missing secret or password reads as not hidden and a masked one as hidden`() {
        val client = BaseClientDetails()
        assertFalse(CredentialUtils.isSecretHidden(client))
        assertTrue(CredentialUtils.isSecretHidden(CredentialUtils.hideSecret(client)))

        val user = User("alice", "alice-password", emptyList())
        // eraseCredentials sets the password to null, which gives the missing case.
        user.eraseCredentials()
        assertFalse(CredentialUtils.isPasswordHidden(user))
        assertTrue(CredentialUtils.isPasswordHidden(CredentialUtils.hidePassword(user)))
    }
}
