/*
 * ResponseStatus that also carries an Agent and an existing-account email, both exposed read-only.
 */
package com.aldevex.models;

public class VerifiedMlsAgent extends ResponseStatus {

    private String existing_account_email;
    private Agent agent;

    public Agent getAgent() {
        return agent;
    }

    public String getExistingAccountEmail() {
        return existing_account_email;
    }
}
