/*
 * Builds the client registration bean on the JDBC client store and hands that same instance to the
 * OAuth2 client details configurer, so client lookups and client registration use one store.
 */
package org.obnelor.security.client.jdbc.config

import javax.sql.DataSource

import org.obnelor.security.client.jdbc.service.ClientService
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer
import org.springframework.security.oauth2.provider.ClientRegistrationService

@Configuration
open class ClientServiceConfiguration(private val dataSource: DataSource,
                                      private val passwordEncoder: PasswordEncoder,
                                      private val configurer: ClientDetailsServiceConfigurer) {

    @Bean
    open fun clientRegistrationService(): ClientRegistrationService {
        // The encoder is set before the service is shared, so secrets it later stores are encoded.
        val jdbcClientDetailsService = ClientService(dataSource).apply {
            setPasswordEncoder(passwordEncoder)
        }
        // Returning the configured instance keeps the bean and the configurer pointing at one
        // object.
        configurer.withClientDetails(jdbcClientDetailsService)
        return jdbcClientDetailsService
    }
}
