/*
 * Answers a logout from the bearer JWT's user_name claim. It returns 404 when the claim is absent,
 * as in client-credentials tokens, or names no existing user. Otherwise it clears this thread's
 * security context and answers 200; the method itself revokes no token.
 */
package org.obnelor.security.controller

import org.springframework.http.ResponseEntity
import org.springframework.security.core.annotation.AuthenticationPrincipal
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.oauth2.jwt.Jwt
import org.springframework.security.provisioning.UserDetailsManager
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RestController

/**
 * Logs out the user that the bearer token names in its "user_name" claim.
 */
@RestController
class UserLogoutController(private val userDetailsManager: UserDetailsManager) {

	@PostMapping("/user/logout")
	fun logout(@AuthenticationPrincipal jwt: Jwt): ResponseEntity<Void> {
		val username = jwt.getClaimAsString("user_name")
		if (username == null || !userDetailsManager.userExists(username)) {
			return ResponseEntity.notFound().build()
		}
		SecurityContextHolder.clearContext()
		return ResponseEntity.ok().build()
	}
}
