/*
 * Exposes a JDBC-backed user details service as a bean named "openlegacyUserService", built from
 * the injected DataSource and PasswordEncoder. The adapter's authentication manager is handed to
 * that service before it is returned.
 */
package org.obnelor.security.user.jdbc.config

import javax.sql.DataSource
import org.obnelor.security.user.jdbc.service.UserService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.security.crypto.password.PasswordEncoder

@Configuration open class UserServiceConfiguration @Autowired constructor(private val dataSource: DataSource,
                                                                         private val passwordEncoder: PasswordEncoder) : WebSecurityConfigurerAdapter() {

    @Bean("openlegacyUserService") override fun userDetailsService(): UserDetailsService = UserService(dataSource, passwordEncoder).apply {
        // JdbcUserDetailsManager uses this manager in changePassword to re-authenticate the
        // current user with the old password before it stores the new one.
        setAuthenticationManager(super.authenticationManager())
    }
}
