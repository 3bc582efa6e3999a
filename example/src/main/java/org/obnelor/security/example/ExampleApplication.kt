package org.obnelor.security.example

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer

/**
 * A host application: an authorization server whose clients, users, keys and resource-server
 * rules all come from the security library.
 */
@SpringBootApplication
@EnableAuthorizationServer
class ExampleApplication

/**
 * Command-line arguments pass straight through to Spring Boot, so they can set properties.
 */
fun main(args: Array<String>) {
	runApplication<ExampleApplication>(*args)
}
