/*
 * Seeds the OAuth client table once the application is ready. Unless a property source named
 * bootstrap is present, it may create oauth_client_details and then inserts each configured client
 * whose id is not yet stored. Settings and the JdbcTemplate are fetched from the context when the
 * event fires, and table creation runs before the client lookup, which needs the table.
 */
package org.obnelor.security.client.jdbc.bootstrap

import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.ApplicationListener
import org.springframework.core.env.ConfigurableEnvironment
import org.springframework.jdbc.core.JdbcTemplate

class BootstrapDatabaseInitializer : ApplicationListener<ApplicationReadyEvent> {

  override fun onApplicationEvent(event: ApplicationReadyEvent) {
    val applicationContext = event.applicationContext
    // A context holding a property source named bootstrap does nothing here.
    if (isNotBootstrapEnvironment(applicationContext.environment)) {
      val bootstrapProperties = applicationContext.getBean(BootstrapDatabaseProperties::class.java)
      val jdbcTemplate = applicationContext.getBean(JdbcTemplate::class.java)
      if (bootstrapProperties.initSchema) {
        initSchema(jdbcTemplate)
      }
      val clientCredentials = bootstrapProperties.clients
      // With no clients, the lookup is skipped, which also avoids building an IN clause with no
      // placeholders.
      if (clientCredentials.isNotEmpty()) {
        initClients(jdbcTemplate, clientCredentials)
      }
    }
  }

  private fun initSchema(jdbcTemplate: JdbcTemplate) {
    // IF NOT EXISTS lets this run on every startup without failing once the table exists.
    jdbcTemplate.execute("""CREATE TABLE IF NOT EXISTS oauth_client_details
(
    client_id               VARCHAR(256) PRIMARY KEY,
    resource_ids            VARCHAR(256),
    client_secret           VARCHAR(256),
    scope                   VARCHAR(256),
    authorized_grant_types  VARCHAR(256),
    web_server_redirect_uri VARCHAR(256),
    authorities             VARCHAR(256),
    access_token_validity   INTEGER,
    refresh_token_validity  INTEGER,
    additional_information  VARCHAR(4096),
    autoapprove             VARCHAR(256)
);""")
  }

  private fun initClients(jdbcTemplate: JdbcTemplate, clientCredentials: List<ClientDetails>) {
    val clientIds = clientCredentials.map { it.clientId }
    val formattedClientsList = getFormattedClientsList(clientIds)
    // Ids are bound through placeholders rather than spliced into the text; for ids a and b the
    // clause reads in (?, ?).
    val sql = "select client_id from oauth_client_details where client_id in ($formattedClientsList)"
    val persistedClients: List<String> = jdbcTemplate.queryForList(sql, String::class.java, *clientIds.toTypedArray())
    // Keeps only clients whose id the query did not return; for example, with a and b configured
    // and a already stored, one row for b remains. Each array follows the INSERT column order.
    val params = clientCredentials.filterNot { persistedClients.contains(it.clientId) }
      .map {
        arrayOf(
          it.clientId,
          it.clientSecret,
          it.scope,
          it.authorizedGrantTypes,
          it.authorities,
          it.accessTokenValidity,
          it.refreshTokenValidity
        )
      }
    jdbcTemplate.batchUpdate(
      """
    INSERT INTO oauth_client_details (
      client_id,
      client_secret,
      scope,
      authorized_grant_types,
      authorities,
      access_token_validity,
      refresh_token_validity
    ) VALUES ( ?, ?, ?, ?, ?, ?, ?);
  """, params
    )
  }

  // One bind placeholder per client id
  private fun getFormattedClientsList(clientIds: List<String>): String {
    return clientIds.joinToString(", ") { "?" }
  }

  private fun isNotBootstrapEnvironment(environment: ConfigurableEnvironment): Boolean {
    val propertySources = environment.propertySources
    return propertySources.none { it.name == "bootstrap" }
  }
}
