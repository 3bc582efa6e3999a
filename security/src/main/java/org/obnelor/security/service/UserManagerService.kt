package org.obnelor.security.service

import org.springframework.security.core.userdetails.UserDetails
import org.springframework.security.provisioning.UserDetailsManager

/**
 * Like [UserDetailsManager] but also lists all users
 */
interface UserManagerService : UserDetailsManager {

  /**
   * Returns every user the manager holds, beyond the single-user lookups of UserDetailsManager.
   */
  fun listUsers(): List<UserDetails>
}
