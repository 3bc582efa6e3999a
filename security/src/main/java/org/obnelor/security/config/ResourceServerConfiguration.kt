package org.obnelor.security.config

import net.minidev.json.JSONArray

import org.obnelor.security.properties.OLSecurityProperties
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.core.annotation.Order
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.builders.WebSecurity
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.oauth2.jwt.Jwt
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationConverter

/**
 * Configuration of the resource server. Use Spring Security method security for fine-grained control.
 */
@EnableWebSecurity
@EnableGlobalMethodSecurity(prePostEnabled = true)
@Order(2)
@EnableConfigurationProperties(OLSecurityProperties::class)
open class ResourceServerConfiguration @Autowired constructor(private val olSecurityProperties: OLSecurityProperties) :
	WebSecurityConfigurerAdapter() {

	@Throws(Exception::class)
	override fun configure(http: HttpSecurity) {
		http
			.authorizeRequests()
			.antMatchers("/admin/**")
			.hasAuthority("SCOPE_ol_admin")
			.anyRequest().authenticated()
			.and()
			.oauth2ResourceServer()
			.jwt()
			// adds the token's "authorities" claim to the granted authorities
			.jwtAuthenticationConverter(object : JwtAuthenticationConverter() {
				override fun extractAuthorities(jwt: Jwt): Collection<GrantedAuthority> {
					val grantedAuthorities = super.extractAuthorities(jwt)
					val claims = jwt.claims
					if (claims != null && claims.containsKey("authorities")) {
						// The claim must be a JSON array, or the cast throws. For example, a token
						// with scope "read" and authorities ["ROLE_X"] ends up with SCOPE_read and
						// ROLE_X.
						val authorities = claims["authorities"] as JSONArray
						authorities
							.stream()
							.map { authority: Any -> SimpleGrantedAuthority(authority.toString()) }
							.forEach { e: SimpleGrantedAuthority -> grantedAuthorities.add(e) }
					}
					return grantedAuthorities
				}
			})
	}

	override fun configure(web: WebSecurity) {
		// Requests matching these patterns skip the filter chain, so neither the /admin rule nor
		// the authenticated requirement applies to them.
		web.ignoring().antMatchers(*olSecurityProperties.ignoring.toTypedArray())
	}

	@Bean
	@Throws(Exception::class)
	override fun authenticationManagerBean(): AuthenticationManager {
		return super.authenticationManagerBean()
	}
}
