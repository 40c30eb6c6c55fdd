/*
 * Wraps a list of results of any element type in a response object; the list field is public and
 * also exposed through accessors.
 */
package com.aldevex.models;

import java.util.List;

public class ApiTypeResultList<T>
	extends ResponseBase
{

	public List<T> mResultList;

	public List<T> getResultList()
	{
		return this.mResultList;
	}

	public void setResultList(List<T> resultList)
	{
		this.mResultList = resultList;
	}

	public ApiTypeResultList(List<T> resultList)
	{
		this.mResultList = resultList;
	}

	public ApiTypeResultList() {}

}
