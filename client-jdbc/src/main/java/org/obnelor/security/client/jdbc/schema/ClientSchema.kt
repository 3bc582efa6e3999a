/*
 * Holds the SQL text for the OAuth2 client table: a create statement that does nothing when the
 * table already exists, and a positional insert for adding clients.
 */
package org.obnelor.security.client.jdbc.schema

object ClientSchema {
    /**
     * Column names follow the layout that Spring's JdbcClientDetailsService queries by default.
     */
    const val SCHEMA_DEFINITION_SQL = """
          CREATE TABLE IF NOT EXISTS oauth_client_details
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
          );
        """
    /**
     * Bind order is id, secret, scope, grant types, authorities, then the two validity integers;
     * the other columns stay NULL.
     */
    const val DATA_DEFINITION_SQL = """
    INSERT INTO oauth_client_details (
      client_id,
      client_secret,
      scope,
      authorized_grant_types,
      authorities,
      access_token_validity,
      refresh_token_validity
    ) VALUES ( ?, ?, ?, ?, ?, ?, ?);
  """
}
