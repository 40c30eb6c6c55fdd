/*
 * A response holding a registered device's user id; nothing in this class assigns the field, it
 * only reads it.
 */
package com.aldevex.models;

import java.io.Serializable;

public class DeviceRegistration
	extends ResponseBase
	implements Serializable
{
	private static final long serialVersionUID = -4310667489056549657L;

	private String userId;

	public String getUserId()
	{
		return this.userId;
	}
}
