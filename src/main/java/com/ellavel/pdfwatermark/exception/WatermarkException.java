/*
 * A checked exception that carries only a message, and the tests compare that message exactly.
 */
package com.ellavel.pdfwatermark.exception;

public class WatermarkException extends Exception {

    public WatermarkException(String message) {
        super(message);
    }
}
