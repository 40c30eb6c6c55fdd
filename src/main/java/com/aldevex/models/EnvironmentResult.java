/*
 * A response carrying a list of string pairs, readable only through its getter.
 */
package com.aldevex.models;

import java.util.List;

public class EnvironmentResult
	extends ResponseBase
{
	@SuppressWarnings("FieldCanBeLocal")
	private List<StringPair> results;

	public List<StringPair> getResults()
	{
		return results;
	}
}
