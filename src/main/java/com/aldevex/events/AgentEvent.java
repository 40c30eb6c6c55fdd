/*
 * An immutable event that carries an agent, a reason for the event and a notify flag.
 */
package com.aldevex.events;

import com.aldevex.models.Agent;

public class AgentEvent {
    private Agent agent;
    private Type type;
    private boolean notify;

    /**
     * Passes notify as false.
     */
    public AgentEvent(Agent agent, Type type) {
        this(agent, type, false);
    }

    public Agent getAgent() {
        return this.agent;
    }

    public Type getType() {
        return this.type;
    }

    public boolean isNotify() {
        return this.notify;
    }

    /**
     * The agent and type are stored as given; neither is checked for null.
     */
    public AgentEvent(Agent agent, Type type, boolean notify) {
        this.agent = agent;
        this.type = type;
        this.notify = notify;
    }

    public enum Type {
        BRANDED,
        SELECTED
    }
}
