/*
 * Unwraps a nullable ApiResponse, throwing ResponseException when it is null or unsuccessful.
 */
package io.bravovia

@Throws(ResponseException::class)
public fun <T> ApiResponse<T>?.requireSuccess(): ApiResponse<T> =
    this?.takeIf { it.isSuccessful }
        ?: throw ResponseException(this?.error?.toString())

/**
 * A successful response with a null value throws IllegalArgumentException instead.
 */
@Throws(ResponseException::class)
public fun <T> ApiResponse<T>?.getOrThrow(): T = requireNotNull(this.requireSuccess().value)
