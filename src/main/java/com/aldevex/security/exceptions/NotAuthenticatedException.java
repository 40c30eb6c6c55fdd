/*
 * Exception that only carries a message, passed unchanged to AldeVexException.
 */
package com.aldevex.security.exceptions;

import com.aldevex.exceptions.AldeVexException;

public class NotAuthenticatedException extends AldeVexException
{
	public NotAuthenticatedException(String message)
	{
		super(message);
	}
}
