/*
 * Binds BootstrapDatabaseProperties from configuration and imports UserServiceConfiguration, so
 * registering this one class brings in both the bound properties and the user service setup.
 */
package org.obnelor.security.user.jdbc

import org.obnelor.security.user.jdbc.bootstrap.BootstrapDatabaseProperties
import org.obnelor.security.user.jdbc.config.UserServiceConfiguration
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import

@Configuration
@EnableConfigurationProperties(BootstrapDatabaseProperties::class)
@Import(UserServiceConfiguration::class)
class SecurityJdbcUserAutoConfiguration
