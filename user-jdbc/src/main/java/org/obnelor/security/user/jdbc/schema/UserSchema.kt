/*
 * Holds the SQL for creating the users and authorities tables and for inserting rows into them. An
 * authorities row references users by username, so its user must be inserted first.
 */
package org.obnelor.security.user.jdbc.schema

object UserSchema {

    const val USERS_TABLE_DEFINITION_SQL = """
        CREATE TABLE IF NOT EXISTS users
        (
          username VARCHAR(255) PRIMARY KEY,
          password VARCHAR(255) NOT NULL,
          enabled  boolean NOT NULL
        );
        """
    const val AUTHORITIES_TABLE_DEFINITION_SQL = """
        CREATE TABLE IF NOT EXISTS authorities
        (
          username  VARCHAR(255) NOT NULL,
          authority VARCHAR(255) NOT NULL,
          constraint fk_authorities_users FOREIGN KEY (username) REFERENCES users (username)
        );
        """

    /**
     * Values go in column order (username, password), and every user inserted this way is enabled.
     */
    const val USERS_DATA_DEFINITION_SQL = "INSERT INTO users VALUES (?, ?, true);"
    const val AUTHORITIES_DATA_DEFINITION_SQL = "INSERT INTO authorities VALUES (?, ?)"
}
