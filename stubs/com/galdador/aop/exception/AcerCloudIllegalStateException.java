/*
 * Stand-in for the maker's SDK exception com.galdador.aop.exception.AcerCloudIllegalStateException (checked).
 */
package com.galdador.aop.exception;

public class AcerCloudIllegalStateException extends AcerCloudException {
    public AcerCloudIllegalStateException(String message) {
        super(message);
    }
}
