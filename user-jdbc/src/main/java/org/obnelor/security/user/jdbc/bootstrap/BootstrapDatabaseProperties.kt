/*
 * Constructor-bound from ol.security.db; when nothing is set, no schema is created and no users
 * are inserted.
 */
package org.obnelor.security.user.jdbc.bootstrap

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.context.properties.ConstructorBinding

@ConstructorBinding
@ConfigurationProperties(prefix = "ol.security.db")
data class BootstrapDatabaseProperties(
    val initSchema: Boolean = false,
    val users: List<UserDetails> = mutableListOf()
)
