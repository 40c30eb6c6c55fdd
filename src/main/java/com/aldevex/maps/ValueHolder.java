/*
 * Base holder for one Object value; T does not restrict it.
 */
package com.aldevex.maps;

public abstract class ValueHolder<T> {
    protected Object value;

    public ValueHolder(Object v) {
        value = v;
    }

    public Object getValue() {
        return value;
    }
}
