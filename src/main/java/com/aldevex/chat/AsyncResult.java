/*
 * Carries the outcome of an operation, either a result value or an exception, filled in through
 * the constructor or setters; hasException tells the caller which of the two to read.
 */
package com.aldevex.chat;

public class AsyncResult<ResultType> {

    private ResultType result;
    private Exception exception;

    public AsyncResult() {}

    public AsyncResult(ResultType result) {
        this.result = result;
    }

    public Exception getException() {
        return exception;
    }

    public ResultType getResult() {
        return result;
    }

    public boolean hasException() {
        return exception != null;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public void setResult(ResultType result) {
        this.result = result;
    }
}
