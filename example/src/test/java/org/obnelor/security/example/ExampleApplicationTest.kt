/*
 * Boots the whole example application on a fixed free port and drives it over HTTP. token posts a
 * grant to /oauth/token, accessToken takes the access_token from that answer, and call sends any
 * request with an optional bearer token. The tests cover the published JWK set, the grants, the
 * scope checks on admin paths, repeated bootstrapping, the user service's password rules, the
 * client and user admin endpoints with masked credentials, and logout. All tests share one context
 * and database, so clients and users created in one test remain for the others, and the list
 * checks only ask for at least three entries.
 */
package org.obnelor.security.example

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.math.BigInteger
import java.security.KeyPair
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.obnelor.security.model.User
import org.obnelor.security.service.UserManagerService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.SpringApplication
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.context.TestConfiguration
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.ResponseEntity
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.security.authentication.BadCredentialsException
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.util.LinkedMultiValueMap
import org.springframework.util.SocketUtils
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController

/**
 * DEFINED_PORT makes the server listen on server.port, which port() below sets, instead of on a
 * random port.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class ExampleApplicationTest {

	companion object {
		// The resource server fetches the JWK set from this app's own port, so the port is fixed before start.
		@JvmStatic
		@DynamicPropertySource
		fun port(registry: DynamicPropertyRegistry) {
			// The port is free only at this moment; it is captured once, so the supplier returns
			// the same number on every read.
			val port = SocketUtils.findAvailableTcpPort()
			registry.add("server.port") { port }
		}
	}

	/** Shows the granted authorities of the caller's token. */
	@TestConfiguration
	@RestController
	class AuthoritiesEndpoint {
		/**
		 * Spring fills the Authentication parameter from the bearer token, so this returns the
		 * authorities that the resource-server setup derived from the JWT.
		 */
		@GetMapping("/test/authorities")
		fun authorities(authentication: Authentication) = authentication.authorities.map { it.authority }
	}

	/**
	 * These are the running application's own beans, so the key pair, user service and encoder are
	 * the ones that the server uses.
	 */
	@Autowired lateinit var rest: TestRestTemplate
	@Autowired lateinit var keyPair: KeyPair
	@Autowired lateinit var jdbc: JdbcTemplate
	@Autowired lateinit var context: ConfigurableApplicationContext
	@Autowired lateinit var users: UserManagerService
	@Autowired lateinit var passwordEncoder: PasswordEncoder

	/**
	 * The client authenticates with HTTP Basic; a null username selects the client_credentials
	 * grant, otherwise the password grant for that user.
	 */
	private fun token(client: String, secret: String, username: String? = null, password: String? = null): ResponseEntity<JsonNode> {
		val form = LinkedMultiValueMap<String, String>()
		form.add("grant_type", if (username == null) "client_credentials" else "password")
		username?.let { form.add("username", it); form.add("password", password) }
		return rest.withBasicAuth(client, secret).postForEntity("/oauth/token", form, JsonNode::class.java)
	}

	/**
	 * A refused grant has no access_token field, so asText is called on null and the test fails
	 * with a NullPointerException.
	 */
	private fun accessToken(client: String, secret: String, username: String? = null, password: String? = null) =
		token(client, secret, username, password).body!!["access_token"].asText()

	/**
	 * A null token sends no Authorization header, which the 401 and open-endpoint checks rely on.
	 */
	private fun call(method: HttpMethod, path: String, token: String?, body: Any? = null): ResponseEntity<JsonNode> {
		val headers = HttpHeaders()
		token?.let { headers.setBearerAuth(it) }
		return rest.exchange(path, method, HttpEntity(body, headers), JsonNode::class.java)
	}

	/**
	 * JUnit creates a new instance for each test, so each test that uses admin fetches its own
	 * token once.
	 */
	private val admin by lazy { accessToken("admin", "admin-secret") }

	@Test
	fun `JWK set publishes the public key without a token`() {
		// Called without a token, so the test also shows that the endpoint is open; keys[0] is the
		// first published key.
		val key = call(HttpMethod.GET, "/.well-known/jwks.json", null).body!!["keys"][0]
		assertEquals("RSA", key["kty"].asText())
		// A JWK's n is the base64url big-endian modulus, and BigInteger(1, …) reads it as
		// positive, so equality shows that the injected public key is the one published.
		assertEquals((keyPair.public as RSAPublicKey).modulus, BigInteger(1, Base64.getUrlDecoder().decode(key["n"].asText())))
	}

	@Test
	fun `tokens are issued for client credentials and bootstrapped users and refused for a wrong password`() {
		assertEquals("ol_admin", token("admin", "admin-secret").body!!["scope"].asText())
		assertEquals(200, token("admin", "admin-secret", "alice", "alice-password").statusCodeValue)
		// A wrong user password is expected to give 400 rather than 401, because the client itself
		// authenticated correctly.
		assertEquals(400, token("admin", "admin-secret", "alice", "wrong").statusCodeValue)
	}

	@Test
	fun `requests need a token and admin paths need scope ol_admin`() {
		// No token gives 401, a token without scope ol_admin gives 403, and the admin client's
		// token passes.
		assertEquals(401, call(HttpMethod.GET, "/admin/users", null).statusCodeValue)
		assertEquals(403, call(HttpMethod.GET, "/admin/users", accessToken("reader", "reader-secret")).statusCodeValue)
		assertEquals(200, call(HttpMethod.GET, "/admin/users", admin).statusCodeValue)
	}

	@Test
	fun `authorities claim reaches the granted authorities`() {
		val authorities = call(HttpMethod.GET, "/test/authorities", accessToken("admin", "admin-secret", "alice", "alice-password")).body!!
		// The password-grant token carries both the client's scope and alice's roles, and both are
		// expected as authorities, the scope with the SCOPE_ prefix.
		assertEquals(setOf("SCOPE_ol_admin", "ROLE_USER", "ROLE_ADMIN"), authorities.map { it.asText() }.toSet())
	}

	@Test
	fun `bootstraps run again add no duplicate clients or users`() {
		// A lambda, so the same three row counts can be taken before and after the event.
		val counts = { listOf("oauth_client_details", "users", "authorities").map { jdbc.queryForObject("select count(*) from $it", Int::class.java) } }
		val before = counts()
		// Publishing ApplicationReadyEvent again reruns any listeners that bootstrap clients and
		// users; the new SpringApplication and empty args only satisfy the constructor.
		context.publishEvent(ApplicationReadyEvent(SpringApplication(), arrayOf(), context))
		assertEquals(before, counts())
	}

	@Test
	fun `user service stores a masked password as empty and changes a password only with the old one`() {
		// A password equal to the mask is expected to be stored as the empty password, so the
		// stored hash matches an empty string.
		users.createUser(User("carol", "_NOT_ALLOWED_", true).apply { setAuthoritiesAsString(listOf("ROLE_USER")) })
		assertTrue(passwordEncoder.matches("", users.loadUserByUsername("carol").password))
		// changePassword receives no username, so carol is put into the security context; the
		// finally block clears it so later tests on this thread start without one.
		SecurityContextHolder.getContext().authentication = UsernamePasswordAuthenticationToken("carol", "")
		try {
			// A wrong old password must throw BadCredentialsException; the empty one matches, and
			// the token request below confirms that the new password was stored.
			assertThrows<BadCredentialsException> { users.changePassword("wrong", "carol-password") }
			users.changePassword("", "carol-password")
		} finally {
			SecurityContextHolder.clearContext()
		}
		assertEquals(200, token("admin", "admin-secret", "carol", "carol-password").statusCodeValue)
	}

	@Test
	fun `client controller lists, gets, adds, updates and deletes clients with masked secrets`() {
		val client = mapOf("client_id" to "app", "client_secret" to "app-secret", "scope" to listOf("read"),
			"authorized_grant_types" to listOf("client_credentials"))
		// The POST answer masks the secret, yet the next token request shows that the real secret
		// was stored.
		assertEquals("_NOT_ALLOWED_", call(HttpMethod.POST, "/admin/clients", admin, client).body!!["client_secret"].asText())
		assertEquals(200, token("app", "app-secret").statusCodeValue)
		val listed = call(HttpMethod.GET, "/admin/clients", admin).body!!
		assertTrue(listed.size() >= 3 && listed.all { it["client_secret"].asText() == "_NOT_ALLOWED_" })

		val masked = call(HttpMethod.GET, "/admin/clients/app", admin).body!!
		// Sending the masked answer back unchanged must keep the stored secret, so app-secret
		// still works afterwards.
		assertEquals(200, call(HttpMethod.PUT, "/admin/clients/app", admin, masked).statusCodeValue)
		assertEquals(200, token("app", "app-secret").statusCodeValue)
		// A real secret in the update replaces the stored one, after which the old secret fails
		// client authentication with 401.
		call(HttpMethod.PUT, "/admin/clients/app", admin, client + ("client_secret" to "new-secret"))
		assertEquals(200, token("app", "new-secret").statusCodeValue)
		assertEquals(401, token("app", "app-secret").statusCodeValue)

		assertEquals(200, call(HttpMethod.DELETE, "/admin/clients/app", admin).statusCodeValue)
		assertEquals(404, call(HttpMethod.GET, "/admin/clients/app", admin).statusCodeValue)
	}

	@Test
	fun `client registration errors answer 400 for a duplicate and 404 for an unknown client`() {
		// An existing client_id is expected to give 400 with an error body naming the request
		// path; an unknown client gives 404, with the status repeated in the body.
		val duplicate = call(HttpMethod.POST, "/admin/clients", admin, mapOf("client_id" to "admin"))
		assertEquals(400, duplicate.statusCodeValue)
		assertEquals("/admin/clients", duplicate.body!!["path"].asText())
		val unknown = call(HttpMethod.DELETE, "/admin/clients/nobody", admin)
		assertEquals(404, unknown.statusCodeValue)
		assertEquals(404, unknown.body!!["status"].asInt())
	}

	@Test
	fun `user controller lists, gets, creates, updates and deletes users with masked passwords`() {
		val created = call(HttpMethod.POST, "/admin/users", admin,
			mapOf("username" to "dave", "password" to "dave-password", "enabled" to true, "authorities" to listOf("ROLE_USER"))).body!!
		assertEquals("_NOT_ALLOWED_", created["password"].asText())
		assertEquals(200, token("admin", "admin-secret", "dave", "dave-password").statusCodeValue)
		val listed = call(HttpMethod.GET, "/admin/users", admin).body!!
		assertTrue(listed.size() >= 3 && listed.all { it["password"].asText() == "_NOT_ALLOWED_" })

		// The cast lets the authorities be replaced in place; the masked password is sent back,
		// and the token request after the update shows that the real password was kept.
		val masked = call(HttpMethod.GET, "/admin/users/dave", admin).body!! as ObjectNode
		masked.putArray("authorities").add("ROLE_ADMIN")
		assertEquals(listOf("ROLE_ADMIN"), call(HttpMethod.PUT, "/admin/users/dave", admin, masked).body!!["authorities"].map { it.asText() })
		assertEquals(200, token("admin", "admin-secret", "dave", "dave-password").statusCodeValue)

		assertEquals(200, call(HttpMethod.DELETE, "/admin/users/dave", admin).statusCodeValue)
		assertEquals(404, call(HttpMethod.GET, "/admin/users/dave", admin).statusCodeValue)
		// Updating a deleted user answers 404 because updateUser loads the user before it writes.
		assertEquals(404, call(HttpMethod.PUT, "/admin/users/dave", admin, masked).statusCodeValue)
	}

	@Test
	fun `logout answers 200 for a known user and 404 for a token without one`() {
		// A password-grant token names bob in user_name, so logout finds him; the admin
		// client-credentials token names no user and gets 404.
		assertEquals(200, call(HttpMethod.POST, "/user/logout", accessToken("admin", "admin-secret", "bob", "bob-password")).statusCodeValue)
		assertEquals(404, call(HttpMethod.POST, "/user/logout", admin).statusCodeValue)
	}
}
