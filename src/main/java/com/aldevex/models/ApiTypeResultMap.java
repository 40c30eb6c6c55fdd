/*
 * Wraps a map of results of any key and value types in a response object; the map field is public
 * and also exposed through accessors.
 */
package com.aldevex.models;

import java.util.Map;

public class ApiTypeResultMap<T, U>
	extends ResponseBase
{

	public Map<T, U> mResultList;

	public Map<T, U> getResultList()
	{
		return this.mResultList;
	}

	public void setResultList(Map<T, U> resultList)
	{
		this.mResultList = resultList;
	}

	public ApiTypeResultMap(Map<T, U> resultList)
	{
		this.mResultList = resultList;
	}

	public ApiTypeResultMap() {}

}
