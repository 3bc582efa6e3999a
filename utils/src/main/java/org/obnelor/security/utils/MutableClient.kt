/*
 * Lets hideSecret overwrite an implementation's secret in place.
 */
package org.obnelor.security.utils

interface MutableClient {
    fun setClientSecret(secret: String?)
}
