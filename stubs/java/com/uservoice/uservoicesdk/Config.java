/*
 * Stand-in for the UserVoice SDK's configuration (a hosted feedback service whose SDK no registry serves).
 * It holds only what the app sets: the site, the forum, two screens it turns off, and the signed-in user.
 */
package com.uservoice.uservoicesdk;

public class Config {
    final String site;
    int forumId;
    boolean showContactUs = true;
    boolean showKnowledgeBase = true;
    String userId;
    String userName;
    String userEmail;

    public Config(String site) {
        this.site = site;
    }

    public void setShowContactUs(boolean show) {
        showContactUs = show;
    }

    public void setShowKnowledgeBase(boolean show) {
        showKnowledgeBase = show;
    }

    public void setForumId(int forumId) {
        this.forumId = forumId;
    }

    public void identifyUser(String id, String name, String email) {
        userId = id;
        userName = name;
        userEmail = email;
    }
}
