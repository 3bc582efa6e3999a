/*
 * Provides a delegating PasswordEncoder that picks the hashing algorithm from each stored hash's
 * {id} prefix, such as {bcrypt}, and encodes new passwords with the factory's default algorithm.
 */
package org.obnelor.security.config

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.crypto.factory.PasswordEncoderFactories
import org.springframework.security.crypto.password.PasswordEncoder

@Configuration
open class PasswordEncoderConfiguration {

    @Bean
    open fun passwordEncoder(): PasswordEncoder {
        return PasswordEncoderFactories.createDelegatingPasswordEncoder()
    }

}
