/*
 * Expects getOrThrow to return the value when there is no error, and to throw a ResponseException
 * with the error message otherwise. A null response also throws ResponseException, while a null
 * value with no error throws IllegalArgumentException.
 */
package io.bravovia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ResponseUtilsTest {
    @Test fun getOrThrowGivesValueOrThrows() {
        assertEquals("v", ApiResponse("v", null).getOrThrow())
        assertEquals("down", assertThrows(ResponseException::class.java) { ApiResponse("v", "down").getOrThrow() }.message)
        assertThrows(ResponseException::class.java) { null.getOrThrow<Any>() }
        assertThrows(IllegalArgumentException::class.java) { ApiResponse(null, null).getOrThrow() }
    }
}
