/*
 * Serves the public half of the injected key pair as a JSON Web Key Set at /.well-known/jwks.json;
 * the builder gets only the public key, so no private material reaches the response.
 */
package org.obnelor.security.endpoint

import com.nimbusds.jose.jwk.JWKSet
import com.nimbusds.jose.jwk.RSAKey
import org.springframework.security.oauth2.provider.endpoint.FrameworkEndpoint
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.ResponseBody
import java.security.KeyPair
import java.security.interfaces.RSAPublicKey

@FrameworkEndpoint
class JwkSetEndpoint(private val keyPair: KeyPair) {

  @GetMapping(value = ["/.well-known/jwks.json"])
  @ResponseBody
  fun getKey(): Map<String, Any> {
    // Throws ClassCastException when the injected pair is not an RSA pair.
    val publicKey = keyPair.public as RSAPublicKey
    val key = RSAKey.Builder(publicKey).build()
    return JWKSet(key).toJSONObject()
  }
}
