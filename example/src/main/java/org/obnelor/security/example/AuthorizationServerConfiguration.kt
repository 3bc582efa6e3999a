/*
 * Wires the OAuth2 authorization server to three injected beans. Client secrets are checked with
 * the password encoder, password grants authenticate through the authentication manager, and
 * access tokens are written as JWTs signed with the key pair. Spring calls both configure
 * overloads while it builds the server.
 */
package org.obnelor.security.example

import java.security.KeyPair
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter

/**
 * Issues JWTs signed with the library's key pair, checks client secrets with its password encoder
 * and users through its authentication manager.
 */
@Configuration
class AuthorizationServerConfiguration(private val passwordEncoder: PasswordEncoder,
									   private val authenticationManager: AuthenticationManager,
									   private val keyPair: KeyPair) : AuthorizationServerConfigurerAdapter() {

	override fun configure(security: AuthorizationServerSecurityConfigurer) {
		// Client secrets sent to the token endpoint are matched with this encoder, so stored
		// secrets must be encoded by the same one.
		security.passwordEncoder(passwordEncoder)
	}

	override fun configure(endpoints: AuthorizationServerEndpointsConfigurer) {
		// Without an authentication manager the password grant stays disabled; the converter turns
		// each issued token into a signed JWT.
		endpoints.authenticationManager(authenticationManager)
			.accessTokenConverter(accessTokenConverter())
	}

	@Bean
	fun accessTokenConverter() = JwtAccessTokenConverter().apply { setKeyPair(keyPair) }
}
