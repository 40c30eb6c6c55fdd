/*
 * An event that carries an id and a distance, where -1.0 marks that no distance was given.
 */
package com.aldevex.events;

public class IdDistanceEvent {
    private int id;
    private double distance;

    public IdDistanceEvent(int id, double distance) {
        this.id = id;
        this.distance = distance;
    }

    public double getDistance() {
        return this.distance;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Sets distance to -1.0.
     */
    public IdDistanceEvent(int id) {
        this(id, -1.0d);
    }
}
