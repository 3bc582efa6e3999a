/*
 * Binds ol.security.db settings through the constructor; schema creation defaults to off and the
 * client list to empty.
 */
package org.obnelor.security.client.jdbc.bootstrap

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.context.properties.ConstructorBinding

@ConfigurationProperties(prefix = "ol.security.db")
@ConstructorBinding
data class BootstrapDatabaseProperties(val initSchema: Boolean = false, val clients: List<ClientDetails> = mutableListOf())
