// Stand-in for ErrorModel of the maker's core library, which no registry serves: the error body
// that ClientRegistrationExceptionHandler returns.
package org.obnelor.core.model.error

data class ErrorModel(val timestamp: Long, val status: Int, val error: String, val message: String, val path: String)
