/*
 * Stand-in for the maker's SDK exception com.galdador.aop.exception.AcerCloudException (checked).
 */
package com.galdador.aop.exception;

public class AcerCloudException extends Exception {
    public AcerCloudException(String message) {
        super(message);
    }
}
