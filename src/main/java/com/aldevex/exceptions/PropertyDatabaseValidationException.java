/*
 * Checked exception that carries only a message string.
 */
package com.aldevex.exceptions;

public class PropertyDatabaseValidationException extends Exception{

    public PropertyDatabaseValidationException(final String message){
        super(message);
    }
}
