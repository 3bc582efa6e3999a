/*
 * Holds a user's name, password, enabled flag and granted authorities, serving both as Spring
 * Security's UserDetails and as a Jackson model. In JSON, authorities appear as a list of plain
 * strings through the getAuthoritiesAsString and setAuthoritiesAsString pair, while the
 * GrantedAuthority collection itself is hidden. Expiry and lock checks always report true, so only
 * the enabled flag can deactivate an account.
 */
package org.obnelor.security.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import org.obnelor.security.utils.MutableUser
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.userdetails.UserDetails

data class User(@JvmField var username: String = "",
                @JvmField var password: String = "",
                @JvmField var enabled: Boolean = false) : UserDetails, MutableUser {

    /**
     * Both the secondary constructor and setAuthoritiesAsString replace this collection outright
     * rather than adding to it.
     */
    @JsonIgnore
    @JvmField
    var authorities: MutableCollection<GrantedAuthority> = ArrayList()

    constructor(username: String, password: String, enabled: Boolean,
                authorities: MutableCollection<GrantedAuthority>) : this(username, password, enabled) {
        this.authorities = authorities
    }

    override fun isEnabled(): Boolean {
        return enabled
    }

    override fun getUsername(): String {
        return username
    }

    override fun getPassword(): String {
        return password
    }

    /**
     * A null password is stored as an empty string, so the non-null field stays valid.
     */
    override fun setPassword(password: String?) {
        this.password = password ?: ""
    }


    @JsonProperty("authorities")
    fun getAuthoritiesAsString(): List<String> {
        return authorities.map { it.authority }
    }

    @JsonProperty("authorities")
    fun setAuthoritiesAsString(authorities: List<String>) {
        // Wraps each string in a SimpleGrantedAuthority, e.g. ["ROLE_ADMIN"] yields one authority
        // whose getAuthority returns "ROLE_ADMIN".
        this.authorities = authorities.map { SimpleGrantedAuthority(it) }.toMutableList()
    }

    @JsonIgnore
    override fun getAuthorities(): Collection<GrantedAuthority> {
        return authorities
    }

    @JsonIgnore
    override fun isCredentialsNonExpired(): Boolean {
        return true
    }

    @JsonIgnore
    override fun isAccountNonExpired(): Boolean {
        return true
    }

    @JsonIgnore
    override fun isAccountNonLocked(): Boolean {
        return true
    }

}
