/*
 * Starts only KeyConfiguration in an ApplicationContextRunner and checks the KeyPair bean produced
 * for each key source. The sources are a PEM private key given as a property value, a keystore on
 * the class path, and neither, which must fail startup.
 */
package org.obnelor.security.config

import java.io.StringWriter
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPublicKey
import org.assertj.core.api.Assertions.assertThat
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.BeanInitializationException
import org.springframework.boot.test.context.runner.ApplicationContextRunner

class KeyConfigurationTest {

	private val runner = ApplicationContextRunner().withUserConfiguration(KeyConfiguration::class.java)

	@Test
	fun `key pair is read from a PKCS#1 key value`() {
		// A fresh 1024-bit RSA pair is generated on each run, so the expected modulus is never
		// fixed in the test.
		val generated = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
		// use closes the writer, which flushes the PEM into the StringWriter before toString is
		// interpolated.
		val pem = StringWriter().also { JcaPEMWriter(it).use { writer -> writer.writeObject(generated.private) } }
		runner.withPropertyValues("security.oauth2.authorization.jwt.key-value=$pem").run {
			val keyPair = it.getBean(KeyPair::class.java)
			// Only the private key is supplied, yet the bean's public key must carry the generated
			// modulus.
			assertThat((keyPair.public as RSAPublicKey).modulus).isEqualTo((generated.public as RSAPublicKey).modulus)
		}
	}

	@Test
	fun `key pair is read from a keystore on the class path`() {
		runner.withPropertyValues("security.oauth2.authorization.jwt.key-store=test.jks",
				"security.oauth2.authorization.jwt.key-store-password=secret",
				"security.oauth2.authorization.jwt.key-alias=test").run {
			assertThat(it.getBean(KeyPair::class.java).private.algorithm).isEqualTo("RSA")
		}
	}

	@Test
	fun `startup fails when neither keystore nor key value is set`() {
		// With no key properties the context must fail, with BeanInitializationException as the
		// root cause.
		runner.run { assertThat(it.startupFailure).hasRootCauseInstanceOf(BeanInitializationException::class.java) }
	}
}
