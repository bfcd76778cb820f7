/*
 * Holds either a value or an error message; a response is successful exactly when error is null.
 */
package io.bravovia

class ApiResponse<T>(val value: T?, val error: String?) {
    val isSuccessful get() = error == null
}

class ResponseException(message: String?) : Exception(message)
