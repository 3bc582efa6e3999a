/*
 * Builds the key pair used for token signing from the authorization server's JWT properties, and
 * publishes it through a JwkSetEndpoint bean. A classpath keystore wins when its path, password
 * and alias are all set. Otherwise a non-empty PEM key value is parsed with Bouncy Castle. With
 * neither, startup stops with a BeanInitializationException. Spring injects the resulting KeyPair
 * into jwkEndpoint, so the endpoint serves the same key that keyPair produced.
 */
package org.obnelor.security.config

import java.io.StringReader
import java.security.KeyPair

import mu.KotlinLogging

import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.obnelor.security.endpoint.JwkSetEndpoint
import org.springframework.beans.factory.BeanInitializationException
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.security.oauth2.authserver.AuthorizationServerProperties
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.io.ClassPathResource
import org.springframework.security.oauth2.provider.token.store.KeyStoreKeyFactory

@Configuration
@EnableConfigurationProperties(AuthorizationServerProperties::class)
class KeyConfiguration @Autowired constructor(private val authorizationServerProperties: AuthorizationServerProperties) {
	@Bean
	fun keyPair(): KeyPair {
		val jwt = authorizationServerProperties.jwt
		// All three keystore properties must be non-null; if only some are set, this branch is
		// skipped and the PEM value is tried instead.
		if (jwt.keyStore != null && jwt.keyStorePassword != null && jwt.keyAlias != null) {
			log.debug { "Found keystore configuration properties" }
			val keyStorePassword = jwt.keyStorePassword.toCharArray()
			val keyStore = ClassPathResource(jwt.keyStore)
			val keyStoreKeyFactory = KeyStoreKeyFactory(keyStore, keyStorePassword)
			return keyStoreKeyFactory.getKeyPair(jwt.keyAlias)
		} else if (jwt.keyValue != null && jwt.keyValue.isNotEmpty()) {
			log.debug { "No keystore configuration properties found. Falling back to JWK key-value" }
			val pemParser = PEMParser(StringReader(jwt.keyValue))
			val pemKeyPair = pemParser.readObject()
			// The cast requires the PEM text to hold a full key pair; if readObject returns any
			// other kind of object, such as a public key alone, a ClassCastException is thrown
			// instead of the bean exception below.
			return JcaPEMKeyConverter().setProvider(BouncyCastleProvider()).getKeyPair(pemKeyPair as PEMKeyPair)
		}

		throw BeanInitializationException("Bean of type KeyPair could not be initialized. " +
				"Configure a keystore or add a JWK key-value")
	}

	@Bean
	fun jwkEndpoint(keyPair: KeyPair): JwkSetEndpoint {
		return JwkSetEndpoint(keyPair)
	}

	companion object {
		private val log = KotlinLogging.logger {}
	}
}
