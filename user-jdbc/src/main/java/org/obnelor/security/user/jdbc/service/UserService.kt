/*
 * Stores users in JDBC tables through Spring's JdbcUserDetailsManager and adds user listing.
 * Passwords are encoded with the injected encoder before the superclass stores them. An update
 * that carries a hidden password keeps the stored hash instead.
 */
package org.obnelor.security.user.jdbc.service

import java.sql.ResultSet
import javax.sql.DataSource
import org.obnelor.security.model.User
import org.obnelor.security.service.UserManagerService
import org.obnelor.security.utils.CredentialUtils
import org.springframework.jdbc.core.RowMapper
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.security.provisioning.JdbcUserDetailsManager

open class UserService(dataSource: DataSource,
                       val passwordEncoder: PasswordEncoder) : JdbcUserDetailsManager(dataSource), UserManagerService {

    companion object {
        /**
         * This is an inner join, so a user with no authority rows is left out of the listing.
         */
        const val SELECT_USERS_WITH_AUTHORITIES = "select * from users join authorities on users.username = authorities.username"
    }

    override fun listUsers(): MutableList<UserDetails> {
        val usersMap: MutableMap<String, User> = mutableMapOf()

        // If jdbcTemplate is null, no query runs and an empty list is returned.
        jdbcTemplate?.query(SELECT_USERS_WITH_AUTHORITIES, object : RowMapper<Boolean> {
            override fun mapRow(rs: ResultSet, rowNum: Int): Boolean {
                val username = rs.getString("username")
                val password = rs.getString("password")
                val enabled = rs.getBoolean("enabled")
                val authority = rs.getString("authority")

                // Each row holds one authority, so rows are grouped by username. For example, rows
                // (alice, ROLE_A) and (alice, ROLE_B) give one User with both authorities, taking
                // the password and enabled flag from the first row.
                return usersMap.getOrPut(username, { User(username, password, enabled, mutableListOf()) }).authorities.add(SimpleGrantedAuthority(authority))
            }
        })

        return usersMap.values.toMutableList()
    }

    override fun createUser(user: UserDetails?) {
        if (user == null) {
            return
        }

        // a hidden (masked) password is stored as an encoded empty password
        val userPassword = (user.password ?: "").let { if (CredentialUtils.isHidden(it)) "" else it }
        // The encoded empty string means a hidden password still produces a stored hash. The
        // authorities are copied into a new list.
        val newUser = User(user.username, passwordEncoder.encode(userPassword), user.isEnabled, ArrayList(user.authorities))
        super.createUser(newUser)
    }

    override fun updateUser(user: UserDetails?) {
        if (user == null) {
            return
        }

        val password = user.password ?: ""

        val userPassword = if (CredentialUtils.isHidden(password)) {
            // This keeps the existing stored hash unchanged. Loading by username throws if no such
            // user exists.
            val originalUserDetails = loadUserByUsername(user.username)

            originalUserDetails.password

        } else {
            passwordEncoder.encode(password)
        }

        val newUser = User(user.username, userPassword, user.isEnabled, ArrayList(user.authorities))
        super.updateUser(newUser)
    }

    override fun changePassword(oldPassword: String?, newPassword: String?) {
        // Only the new password is encoded. The old one is passed through raw because the
        // superclass uses it to re-authenticate.
        super.changePassword(oldPassword, passwordEncoder.encode(newPassword))
    }
}
