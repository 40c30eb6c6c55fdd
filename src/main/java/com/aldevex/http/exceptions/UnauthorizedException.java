/*
 * Exception for an unauthorized outcome, carrying only a detail message.
 */
package com.aldevex.http.exceptions;

import com.aldevex.exceptions.AldeVexException;

public class UnauthorizedException extends AldeVexException {

	public UnauthorizedException(String detail) {
		super(detail);
	}
}
