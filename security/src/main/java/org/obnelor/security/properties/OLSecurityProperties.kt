/*
 * Binds ol.security settings; the ignoring list of path patterns defaults to documentation,
 * management, health and selected actuator paths.
 */
package org.obnelor.security.properties

import org.springframework.boot.context.properties.ConfigurationProperties

@ConfigurationProperties(prefix = "ol.security")
open class OLSecurityProperties {
  var ignoring = listOf(
      "index.html",
      "/swagger/**",
      "/management/**",
      "/info",
      "/actuator/metrics/ol.**",
      "/actuator/health",
      "/actuator/olprojectinfo")
}
