/*
 * Serves create, read, update and delete for users under /admin/users, reading through the
 * injected UserDetailsService and writing through the same bean cast to UserManagerService. Each
 * answer is rebuilt as a User and masked by CredentialUtils.hidePassword. Update and delete load
 * the user first, so an unknown name raises UsernameNotFoundException, which userNotFound turns
 * into an empty 404.
 */
package org.obnelor.security.controller

import org.obnelor.security.model.User
import org.obnelor.security.service.UserManagerService
import org.obnelor.security.utils.CredentialUtils
import org.springframework.http.HttpStatus
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.security.core.userdetails.UsernameNotFoundException
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.bind.annotation.RestController

/**
 * Administers the users as [User]; every password returned is masked, so an answer can be sent
 * back unchanged as an update.
 */
@RestController
@RequestMapping("/admin/users")
class UserServiceController(private val service: UserDetailsService) {

	/**
	 * This is a getter, so the cast runs on each use, and a service of another type fails with
	 * ClassCastException only when listing or writing.
	 */
	private val manager get() = service as UserManagerService

	@GetMapping
	fun listUsers(): List<UserDetails> = manager.listUsers().map { hide(it) }

	@GetMapping("/{username}")
	fun getUser(@PathVariable username: String): UserDetails = hide(service.loadUserByUsername(username))

	@PostMapping
	fun createUser(@RequestBody user: User): UserDetails {
		manager.createUser(user)
		return getUser(user.username)
	}

	@PutMapping("/{username}")
	fun updateUser(@PathVariable username: String, @RequestBody user: User): UserDetails {
		// The user is loaded only as an existence check; the result is discarded.
		service.loadUserByUsername(username)
		user.username = username
		manager.updateUser(user)
		return getUser(username)
	}

	@DeleteMapping("/{username}")
	fun deleteUser(@PathVariable username: String) {
		service.loadUserByUsername(username)
		manager.deleteUser(username)
	}

	@ExceptionHandler(UsernameNotFoundException::class)
	@ResponseStatus(HttpStatus.NOT_FOUND)
	fun userNotFound() {
	}

	/**
	 * Copying into a User lets the masking work on one type, whatever UserDetails implementation
	 * the service returns.
	 */
	private fun hide(user: UserDetails) =
		CredentialUtils.hidePassword(User(user.username, user.password, user.isEnabled, user.authorities.toMutableList()))
}
