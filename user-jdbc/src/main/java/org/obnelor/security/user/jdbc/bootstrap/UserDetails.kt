/*
 * One configured user, whose authorities are comma-separated and default to ROLE_USER.
 */
package org.obnelor.security.user.jdbc.bootstrap

data class UserDetails(
    val username: String,
    val password: String,
    val authorities: String = "ROLE_USER",
)
