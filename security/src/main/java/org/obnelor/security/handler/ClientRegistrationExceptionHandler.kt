/*
 * Turns client registration exceptions raised by controllers into an ErrorModel JSON body holding
 * a timestamp, status code, reason phrase, exception message and request path.
 */
package org.obnelor.security.handler

import org.obnelor.core.model.error.ErrorModel
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.security.oauth2.provider.ClientAlreadyExistsException
import org.springframework.security.oauth2.provider.ClientRegistrationException
import org.springframework.security.oauth2.provider.NoSuchClientException
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.ResponseBody
import org.springframework.web.context.request.ServletWebRequest
import org.springframework.web.context.request.WebRequest

@ControllerAdvice
class ClientRegistrationExceptionHandler {
  @ExceptionHandler(
      ClientRegistrationException::class,
      ClientAlreadyExistsException::class,
      NoSuchClientException::class
  )
  @ResponseBody
  fun handleException(
      e: ClientRegistrationException,
      request: WebRequest
  ): ResponseEntity<ErrorModel> {
    // ClientAlreadyExistsException maps to 400; every other ClientRegistrationException,
    // NoSuchClientException included, maps to 404.
    val status =
        (if (e is ClientAlreadyExistsException) HttpStatus.BAD_REQUEST else HttpStatus.NOT_FOUND)
    // Assumes a servlet-backed request; any other WebRequest kind throws ClassCastException.
    val requestUri = (request as ServletWebRequest).request.requestURI

    // The message is force-unwrapped, so an exception without a message throws
    // NullPointerException here rather than yielding this body.
    val error = ErrorModel(
        System.currentTimeMillis(),
        status.value(),
        status.reasonPhrase,
        e.message!!,
        requestUri)
    return ResponseEntity.status(status.value()).body(error)
  }
}
