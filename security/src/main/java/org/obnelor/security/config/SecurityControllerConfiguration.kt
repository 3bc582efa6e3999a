/*
 * Registers the client, user and logout controller beans, wiring in the security services that are
 * already in the context. The configuration uses the lowest precedence order. A
 * ClientRegistrationService bean is optional. The logout controller needs the UserDetailsManager
 * bean named openlegacyUserService.
 */
package org.obnelor.security.config

import org.obnelor.security.controller.ClientServiceController
import org.obnelor.security.controller.UserLogoutController
import org.obnelor.security.controller.UserServiceController
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.Ordered
import org.springframework.core.annotation.Order
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.security.oauth2.provider.ClientDetailsService
import org.springframework.security.oauth2.provider.ClientRegistrationService
import org.springframework.security.provisioning.UserDetailsManager

@Configuration
@Order(Ordered.LOWEST_PRECEDENCE)
class SecurityControllerConfiguration {
	@Bean
	fun clientServiceController(service: ClientDetailsService, @Autowired(required = false) registrationService: ClientRegistrationService?): ClientServiceController {
		return ClientServiceController(service, registrationService)
	}

	@Bean
	fun userServiceController(service: UserDetailsService): UserServiceController {
		return UserServiceController(service)
	}

	@Bean
	fun userLogoutController(@Qualifier("openlegacyUserService") userDetailsManager: UserDetailsManager): UserLogoutController {
		return UserLogoutController(userDetailsManager)
	}
}
