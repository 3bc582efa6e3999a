/*
 * Spring configuration that binds BootstrapDatabaseProperties from the environment and imports
 * ClientServiceConfiguration; the class itself declares no members and serves only as the entry
 * point.
 */
package org.obnelor.security.client.jdbc

import org.obnelor.security.client.jdbc.bootstrap.BootstrapDatabaseProperties
import org.obnelor.security.client.jdbc.config.ClientServiceConfiguration
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import

@Configuration
@EnableConfigurationProperties(BootstrapDatabaseProperties::class)
@Import(ClientServiceConfiguration::class)
class SecurityJdbcClientAutoConfiguration
