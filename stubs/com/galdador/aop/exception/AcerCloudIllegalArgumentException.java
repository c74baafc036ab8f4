/*
 * Stand-in for the maker's SDK exception com.galdador.aop.exception.AcerCloudIllegalArgumentException (checked).
 */
package com.galdador.aop.exception;

public class AcerCloudIllegalArgumentException extends AcerCloudException {
    public AcerCloudIllegalArgumentException(String message) {
        super(message);
    }
}
