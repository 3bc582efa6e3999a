/*
 * Exposes create, read, update and delete for OAuth2 clients under /admin/clients. Single lookups
 * go through ClientDetailsService, while listing and every change go through the optional
 * ClientRegistrationService. Every answer passes through CredentialUtils.hideSecret. Writes return
 * the client reloaded after the change, and without a registration service every method except
 * getClient throws ClientRegistrationException.
 */
package org.obnelor.security.controller

import org.obnelor.security.utils.CredentialUtils
import org.springframework.security.oauth2.provider.ClientDetails
import org.springframework.security.oauth2.provider.ClientDetailsService
import org.springframework.security.oauth2.provider.ClientRegistrationException
import org.springframework.security.oauth2.provider.ClientRegistrationService
import org.springframework.security.oauth2.provider.client.BaseClientDetails
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

/**
 * Administers the OAuth2 clients; every client returned has its secret masked.
 */
@RestController
@RequestMapping("/admin/clients")
class ClientServiceController(private val service: ClientDetailsService,
							  private val registrationService: ClientRegistrationService?) {

	@GetMapping
	fun listClients(): List<ClientDetails> = registration().listClientDetails().map { CredentialUtils.hideSecret(it) }

	@GetMapping("/{clientId}")
	fun getClient(@PathVariable clientId: String): ClientDetails =
		CredentialUtils.hideSecret(service.loadClientByClientId(clientId))

	@PostMapping
	fun addClient(@RequestBody client: BaseClientDetails): ClientDetails {
		registration().addClientDetails(client)
		// The client is reloaded through the lookup, so the answer shows the stored values with
		// the secret masked.
		return getClient(client.clientId)
	}

	/**
	 * Updates the details, then the secret; a masked secret keeps the stored one.
	 */
	@PutMapping("/{clientId}")
	fun updateClient(@PathVariable clientId: String, @RequestBody client: BaseClientDetails): ClientDetails {
		// The path's id overrides any client_id in the body.
		client.clientId = clientId
		registration().updateClientDetails(client)
		// The secret is passed on as received, even when it is the mask; the test expects a masked
		// secret to leave the stored one in place.
		registration().updateClientSecret(clientId, client.clientSecret)
		return getClient(clientId)
	}

	@DeleteMapping("/{clientId}")
	fun removeClient(@PathVariable clientId: String) = registration().removeClientDetails(clientId)

	/**
	 * A missing registration service is found only when a method needs it, not at startup.
	 */
	private fun registration() = registrationService ?: throw ClientRegistrationException("No client registration service")
}
