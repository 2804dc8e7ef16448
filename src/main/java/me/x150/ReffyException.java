/*
 * Unchecked exception the reflection views throw for access-rule violations and wrapped reflection
 * failures.
 */
package me.x150;

public class ReffyException extends RuntimeException {
    ReffyException(String message) {
        super(message);
    }

    ReffyException(Throwable cause) {
        super(cause);
    }

    ReffyException(String message, Throwable cause) {
        super(message, cause);
    }
}
