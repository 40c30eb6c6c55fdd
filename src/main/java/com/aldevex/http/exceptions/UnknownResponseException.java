/*
 * Exception for a response that fits no other case, carrying a detail message.
 */
package com.aldevex.http.exceptions;

import com.aldevex.exceptions.AldeVexException;

public class UnknownResponseException extends AldeVexException {

	public UnknownResponseException(String detail) {
		super(detail);
	}

}
