package com.aldevex.models;

/**
 * Base class for response objects
 */
public abstract class ResponseBase {
}
