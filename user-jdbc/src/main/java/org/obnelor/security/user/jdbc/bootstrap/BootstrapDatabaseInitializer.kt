/*
 * Once the application is ready, and only in a context without a "bootstrap" property source, this
 * reads the bound properties and the JdbcTemplate from that context. It can first create the users
 * and authorities tables, then insert configured users not yet stored, together with their
 * authorities. Schema creation runs before the inserts so the tables exist when rows are written;
 * with initSchema off, the tables must already exist.
 */
package org.obnelor.security.user.jdbc.bootstrap

import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.ApplicationListener
import org.springframework.core.env.ConfigurableEnvironment
import org.springframework.jdbc.core.JdbcTemplate

class BootstrapDatabaseInitializer : ApplicationListener<ApplicationReadyEvent> {

    override fun onApplicationEvent(event: ApplicationReadyEvent) {
        val applicationContext = event.applicationContext

        val environment = applicationContext.environment
        if (isNotBootstrapEnvironment(environment)) {
            // Both beans are looked up from the event's own context rather than injected into this
            // listener.
            val bootstrapProperties = applicationContext.getBean(BootstrapDatabaseProperties::class.java)
            val jdbcTemplate = applicationContext.getBean(JdbcTemplate::class.java)

            if (bootstrapProperties.initSchema) {
                initSchema(jdbcTemplate)
            }

            val userCredentials = bootstrapProperties.users
            if (userCredentials.isNotEmpty()) {
                initUsers(jdbcTemplate, userCredentials)
            }
        }
    }

    /**
     * IF NOT EXISTS lets repeated startups run this harmlessly; authorities is created second
     * because its foreign key references users.
     */
    private fun initSchema(jdbcTemplate: JdbcTemplate) {
        jdbcTemplate.execute(
            """CREATE TABLE IF NOT EXISTS users
(
  username VARCHAR(255) PRIMARY KEY,
  password VARCHAR(255) NOT NULL,
  enabled  boolean NOT NULL
);"""
        )
        jdbcTemplate.execute(
            """CREATE TABLE IF NOT EXISTS authorities
(
  username  VARCHAR(255) NOT NULL,
  authority VARCHAR(255) NOT NULL,
  constraint fk_authorities_users FOREIGN KEY (username) REFERENCES users (username)
);"""
        )
    }

    // Inserts only the configured users that are not stored yet, with their comma-separated authorities
    private fun initUsers(jdbcTemplate: JdbcTemplate, userDetails: List<UserDetails>) {
        val userNames = userDetails.map { it.username }
        // One placeholder per name, e.g. three names give "?, ?, ?", so names are bound as
        // parameters rather than pasted into the SQL.
        val formattedUsersList = getFormattedUsersList(userNames)

        val persistedUsers = jdbcTemplate.queryForList(
            "select username from users where username in ($formattedUsersList)",
            String::class.java,
            *userNames.toTypedArray()
        )
        // Users already in the table are skipped entirely, so their stored passwords and
        // authorities are not updated.
        val usersToAdd = userDetails.filterNot { persistedUsers.contains(it.username) }

        // The password is stored exactly as configured and every new user is inserted as enabled.
        val users = usersToAdd.map { arrayOf<Any>(it.username, it.password) }
        jdbcTemplate.batchUpdate("INSERT INTO users VALUES (?, ?, true);", users)

        // The split does not trim, so "ROLE_USER, ROLE_ADMIN" yields the second authority "
        // ROLE_ADMIN" with a leading space.
        val authorities = usersToAdd.flatMap { details ->
            details.authorities
                .split(",")
                .map { arrayOf<Any>(details.username, it) }
        }
        jdbcTemplate.batchUpdate("INSERT INTO authorities VALUES (?, ?)", authorities)
    }

    private fun getFormattedUsersList(userNames: List<String>) =
        userNames.joinToString(", ") { "?" }

    // The bootstrap context is skipped; initialization runs only in the main application context
    private fun isNotBootstrapEnvironment(environment: ConfigurableEnvironment) =
        environment.propertySources.none { it.name == "bootstrap" }
}
