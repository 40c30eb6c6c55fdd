/*
 * Exception for a not-found outcome, carrying only a detail message.
 */
package com.aldevex.http.exceptions;

import com.aldevex.exceptions.AldeVexException;

public class NotFoundException extends AldeVexException {

	public NotFoundException(String detail) {
		super(detail);
	}

}
