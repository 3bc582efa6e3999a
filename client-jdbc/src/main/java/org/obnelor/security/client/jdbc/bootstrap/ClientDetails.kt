/*
 * Holds one client to seed; only id and secret must be given, while the rest default, such as the
 * client_credentials grant, ROLE_CLIENT and 6000 for both validities.
 */
package org.obnelor.security.client.jdbc.bootstrap

data class ClientDetails(val clientId: String,
                         val clientSecret: String,
                         val scope: String = "test",
                         val authorizedGrantTypes: String = "client_credentials",
                         val authorities: String = "ROLE_CLIENT",
                         val accessTokenValidity: Int = 6000,
                         val refreshTokenValidity: Int = 6000)
