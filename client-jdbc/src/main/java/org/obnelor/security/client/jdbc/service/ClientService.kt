/*
 * Extends the Spring JDBC client store so that a secret update is skipped whenever CredentialUtils
 * reports the new value as hidden.
 */
package org.obnelor.security.client.jdbc.service

import javax.sql.DataSource

import org.obnelor.security.utils.CredentialUtils
import org.springframework.security.oauth2.provider.client.JdbcClientDetailsService

open class ClientService(dataSource: DataSource) : JdbcClientDetailsService(dataSource) {

    override fun updateClientSecret(clientId: String?, secret: String?) {
        val secret = secret ?: ""
        // A hidden value leaves the stored secret untouched.
        if (CredentialUtils.isHidden(secret)) {
            return
        }
        super.updateClientSecret(clientId, secret)
    }

}
