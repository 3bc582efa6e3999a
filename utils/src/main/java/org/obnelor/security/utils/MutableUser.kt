/*
 * Lets hidePassword overwrite an implementation's password in place instead of copying.
 */
package org.obnelor.security.utils

interface MutableUser {
    fun setPassword(password: String?)
}
