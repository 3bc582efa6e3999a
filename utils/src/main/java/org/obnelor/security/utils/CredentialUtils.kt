/*
 * Replaces client secrets and user passwords with a fixed marker and later checks for it.
 * MutableClient, MutableUser and BaseClientDetails instances are changed in place; other types get
 * a masked copy.
 */
package org.obnelor.security.utils

import org.springframework.security.core.userdetails.User
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.security.oauth2.provider.ClientDetails
import org.springframework.security.oauth2.provider.client.BaseClientDetails

object CredentialUtils {

    /**
     * Marker written over credentials; isHidden matches it exactly, so null gives false.
     */
    private const val NOT_ALLOWED = "_NOT_ALLOWED_"

    fun hideSecret(client: ClientDetails): ClientDetails {
        // Mutates the caller's object, so every holder of this reference sees the masked secret.
        if (client is MutableClient) {
            client.setClientSecret(NOT_ALLOWED)
            return client
        } else if (client is BaseClientDetails) {
            client.clientSecret = NOT_ALLOWED
            return client
        } else {
            val result = BaseClientDetails(client)
            result.clientSecret = NOT_ALLOWED
            return result
        }
    }

    fun hidePassword(user: UserDetails): UserDetails {
        if (user is MutableUser) {
            user.setPassword(NOT_ALLOWED)
            return user
        }
        // Copies the account flags and authorities into a new User carrying the marker.
        return User(user.username, NOT_ALLOWED, user.isEnabled, user.isAccountNonExpired,
                user.isCredentialsNonExpired, user.isAccountNonLocked, user.authorities)
    }

    fun isSecretHidden(clientDetails: ClientDetails): Boolean {
        return isHidden(clientDetails.clientSecret)
    }

    fun isPasswordHidden(userDetails: UserDetails): Boolean {
        return isHidden(userDetails.password)
    }

    fun isHidden(value: String?): Boolean {
        return NOT_ALLOWED == value
    }
}
