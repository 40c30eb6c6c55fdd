/*
 * Holds the app's chat state in one lazily created instance: the current participant, a list of
 * conversations and a home annotation. The current user is kept in memory and also saved as JSON
 * in shared preferences, so getCurrentUser can restore it after a restart. Conversations arrive
 * through setConversations, addConversation or updateConversation, and these post a
 * ChatUpdatedEvent on the event bus. When an app resource flag turns live data off, getInstance
 * seeds a sample user and sample conversations on first access. Static helpers also build
 * conversations from participant-id strings and launch the on-boarding screen.
 */
package com.aldevex.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.DrawableIds2;
import com.aldevex.PrefKeys;
import com.aldevex.activities.ChatOnBoardingActivity;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ChatProperty;
import com.aldevex.chat.parse.ChatParser;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.events.EventBusHelper;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Service for storing all chat data
 * (conversations, chat messages, etc.)
 */
public class ChatService {

    /**
     * Marker event with no fields, so subscribers must query the service to see what changed.
     */
    public class ChatUpdatedEvent {}

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static ChatService instance;

    /**
     * ArrayList whose add inserts at the position given by the elements' natural ordering, so
     * repeated add calls keep the list ordered without a full sort. This works only while the list
     * is already sorted. Only add(E) is overridden, so addAll, set and add(index, e) place
     * elements without sorting.
     */
    private List<ChatConversation> conversations = new ArrayList<ChatConversation>() {
        @Override
        public boolean add(ChatConversation chatConversation) {
            // binarySearch returns the index of a match, or -(insertionPoint) - 1 when there is
            // none; for example, searching [a, c] for b returns -2.
            int index = Collections.binarySearch(this, chatConversation);
            if (index < 0) {
                // ~(-2) is 1, so b goes between a and c. When an equal element is found, the new
                // one is inserted at that index, just ahead of the match.
                index = ~index; // Inverted index means the index to insert it at
            }
            super.add(index, chatConversation);
            // Always reports a change, as List.add does for lists that accept duplicates.
            return true;
        }
    };

    /**
     * Set to true only by setConversations and back to false only by reset.
     */
    private boolean conversationsLoaded;
    /**
     * Null until it is set or restored from preferences by getCurrentUser.
     */
    private ChatParticipant currentUser;

    private HomeAnnotation homeAnnotation;

    /**
     * Evaluated once, when the class is first used, so the app resources must be available by
     * then. True means the resource flag is off and hard-coded sample users and conversations
     * replace live data.
     */
    private static final boolean useSampleData = !BaseApplication.getAppResources().getBoolean(PrefKeys.chatLiveData);
    /**
     * Single participant shared by all callers. hasUnreadMessages skips conversations that contain
     * it, and getConversationWithSupport pairs it with the current user.
     */
    private static final ChatParticipant supportParticipant = new ChatParticipant("homespotter", "Listing Scout", null, DrawableIds2.chatSupportAvatar);

    /**
     * Private, so instances come only from getInstance.
     */
    private ChatService() {}

    /**
     * Start on-boarding
     * @param from The activity to start the on-boarding flow from
     * @param exception The exception to handle showing the correct on-boarding UI
     * @param preferCurrent Passed on to the on-boarding arguments
     */
    public static void startOnBoarding(Activity from, ChatAuthenticationException exception, boolean preferCurrent) {
        Intent intent = new Intent(from, ChatOnBoardingActivity.class);
        // The on-boarding arguments come from the exception's action and state plus the
        // preferCurrent flag.
        intent.putExtras(ChatOnBoardingActivity.createArgs(exception.getAction(), exception.getState(), preferCurrent));
        // Request code 99 is the value the calling activity receives in its result callback when
        // on-boarding finishes.
        from.startActivityForResult(intent, 99);
    }

    /**
     * Returns a hard-coded sampling of participants
     */
    public static List<ChatParticipant> getSampleParticipants() {
        // Builds a new list of new participant objects on every call, each using its phone number
        // as both id and phone.
        List<ChatParticipant> hardCoded = new ArrayList<>();
        ChatParticipant firstContact = new ChatParticipant("(555) 010-0001", "Sam Porter", "https://avatars.example/u/1001?s=80");
        firstContact.setPhone("(555) 010-0001");
        hardCoded.add(firstContact);

        ChatParticipant secondContact = new ChatParticipant("(555) 010-0002", "Jordan Blake", "https://avatars.example/u/1002?s=80");
        secondContact.setPhone("(555) 010-0002");
        hardCoded.add(secondContact);
        ChatParticipant thirdContact = new ChatParticipant("(555) 010-0003", "Chris Dalton", "https://avatars.example/u/1003?v=3&s=80");
        thirdContact.setPhone("(555) 010-0003");
        hardCoded.add(thirdContact);
        ChatParticipant fourthContact = new ChatParticipant("(555) 010-0004", "Pat Hollis", "https://avatars.example/u/1004?v=3&s=80");
        fourthContact.setPhone("(555) 010-0004");
        hardCoded.add(fourthContact);
        return hardCoded;
    }

    /**
     * Builds five sample conversations. Each call makes fresh random UUIDs for conversation hashes
     * and message ids.
     */
    public static List<ChatConversation> createSampleConversations(ChatParticipant user) {
        // A null user is replaced by a placeholder with id "me", which also becomes the current
        // user and is written to preferences by setCurrentUser. seedSampleData always passes a
        // non-null user, so this branch does not run while getInstance is seeding.
        if (user == null) {
            user = new ChatParticipant("me", "");
            ChatService.getInstance().setCurrentUser(user);
        }
        List<ChatConversation> hardCoded = new ArrayList<>();

        ChatParticipant secondParticipant = new ChatParticipant("2", "Dana Reyes", "https://avatars.example/u/1005?v=3&s=120");
        ChatParticipant thirdParticipant = new ChatParticipant("3", "Chris Dalton", "https://avatars.example/u/1003?v=3&s=120");
        ChatParticipant fourthParticipant = new ChatParticipant("4", "Jordan Blake", "https://avatars.example/u/1002?v=3&s=120");
        ChatParticipant fifthParticipant = new ChatParticipant("5", "Pat Hollis", "https://avatars.example/u/1004?v=3&s=120");

        // property 1
        ChatProperty property = new ChatProperty();
        property.setMlsId("4580247");
        property.setPrice(269900);
        property.setAddress("100 Example Street, Anytown, ST");
        property.setBedrooms(3);
        property.setPriceValue(2.0);
        property.setBathrooms(2040);
        property.addPhotoUrl("https://listing-photos.example/1/l2x/5606/5606742-1.jpg");
        property.addPhotoUrl("https://listing-photos.example/1/l2x/5606/5606742-2.jpg");
        property.addPhotoUrl("https://listing-photos.example/1/l2x/5606/5606742-3.jpg");
        property.addPhotoUrl("https://listing-photos.example/1/l2x/5606/5606742-4.jpg");
        property.addPhotoUrl("https://listing-photos.example/1/l2x/5606/5606742-5.jpg");
        property.addPhotoUrl("https://listing-photos.example/1/l2x/5606/5606742-6.jpg");
        property.addPhotoUrl("https://listing-photos.example/1/l2x/5606/5606742-7.jpg");
        property.addPhotoUrl("https://listing-photos.example/1/l2x/5606/5606742-8.jpg");
        property.addPhotoUrl("https://listing-photos.example/1/l2x/5606/5606742-9.jpg");
        property.addPhotoUrl("https://listing-photos.example/1/l2x/5606/5606742-10.jpg");

        // property 2
        ChatProperty property2 = new ChatProperty();
        property2.setMlsId("4580247");
        property2.setPrice(269900);
        property2.setAddress("10 Example Street, Anytown, ST");
        property2.setBedrooms(3);
        property2.setPriceValue(2.0);
        property2.setBathrooms(2040);
        property2.setVerified(true);
        property2.addPhotoUrl("https://listing-photos.example/1/l2x/5606/5606742-1.jpg");
        property2.addPhotoUrl("https://listing-photos.example/1/l2x/5606/5606742-2.jpg");
        property2.addPhotoUrl("https://listing-photos.example/1/l2x/5606/5606742-3.jpg");

        // conversation 1
        ChatConversation conversation = new ChatConversation();
        conversation.setHash(UUID.randomUUID().toString());
        conversation.addParticipant(user);
        conversation.addParticipant(secondParticipant);
        // One Calendar is reused for all conversations. It starts at the current time, and later
        // conversations overwrite only year, month, day, hour and minute, so the seconds and
        // milliseconds of the current time carry over.
        Calendar calendar = Calendar.getInstance();
        // Adding i milliseconds to the base time gives each message a distinct, increasing
        // timestamp: base, base+1, up to base+8 for the property message.
        conversation.addMessage(new ChatMessage(user, "Hey! I found this awesome house. Let's chat about it" +
                " and maybe go look at it!", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis())));
        conversation.addMessage(new ChatMessage(secondParticipant, "Yeah it looks really good. We should plan to check it out" +
                "soon if we can.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 1)));
        conversation.addMessage(new ChatMessage(user, "The house is awesome. If we want we can look for a certain price range" +
                " that will make it a little easier to find things for.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 2)));
        conversation.addMessage(new ChatMessage(user, "Might be a fixer-upper", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 3)));
        // This call passes two dates, the base instant and base+4, to a different ChatMessage
        // constructor.
        conversation.addMessage(new ChatMessage(secondParticipant, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap" +
                " the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), calendar.getTime(), new Date(calendar.getTimeInMillis() + 4)));
        conversation.addMessage(new ChatMessage(secondParticipant, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas" +
                " tristique id risus, rutrum id non expedita metus, et a morbi ultricies. Nec ac fermentum conubia urna, tellus etiam justo tortor mauris", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 5)));
        conversation.addMessage(new ChatMessage(user, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas" +
                " tristique id risus.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 6)));
        conversation.addMessage(new ChatMessage(secondParticipant, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas" +
                " tristique id risus, rutrum id non expedita metus, et a morbi ultricies.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 7)));
        // This constructor takes sender, id and listing but no time, so the sent time is set
        // separately to base+8.
        ChatMessage message = new ChatMessage(secondParticipant, UUID.randomUUID().toString(), property);
        message.setSentTime(new Date(calendar.getTimeInMillis() + 8));
        conversation.addMessage(message);

        // conversation 2
        ChatConversation conversation2 = new ChatConversation();
        conversation2.setHash(UUID.randomUUID().toString());
        conversation2.addParticipant(user);
        conversation2.addParticipant(thirdParticipant);
        conversation2.addParticipant(fourthParticipant);
        // Moving the shared calendar to a fixed earlier moment gives this conversation older
        // timestamps than the first one.
        calendar.set(Calendar.YEAR, 2015);
        calendar.set(Calendar.MONTH, Calendar.JULY);
        calendar.set(Calendar.DAY_OF_MONTH, 11);
        calendar.set(Calendar.HOUR_OF_DAY, 16);
        calendar.set(Calendar.MINUTE, 49);
        conversation2.addMessage(new ChatMessage(user, "Hey! I found this awesome house. Let's chat about it", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis())));
        conversation2.addMessage(new ChatMessage(thirdParticipant, "Cool, let's go look at it.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 1)));
        conversation2.addMessage(new ChatMessage(fourthParticipant, "I hate it. It looks really dumb.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 2)));
        message = new ChatMessage(user, UUID.randomUUID().toString(), property2);
        message.setSentTime(new Date(calendar.getTimeInMillis() + 3));
        conversation2.addMessage(message);
        //conversation 3
        ChatConversation conversation3 = new ChatConversation();
        conversation3.setHash(UUID.randomUUID().toString());
        conversation3.addParticipant(user);
        conversation3.addParticipant(secondParticipant);
        conversation3.addParticipant(fourthParticipant);
        calendar.set(Calendar.YEAR, 2015);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 21);
        calendar.set(Calendar.HOUR_OF_DAY, 19);
        calendar.set(Calendar.MINUTE, 37);
        conversation3.addMessage(new ChatMessage(secondParticipant, "Hey! I found this awesome house. Let's chat about it", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis())));
        conversation3.addMessage(new ChatMessage(fourthParticipant, "Cool, let's go look at it and decide once we get there.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 1)));
        conversation3.addMessage(new ChatMessage(user, "Sounds good to me. Let's make it happen asap", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 2)));
        // conversation 4
        ChatConversation conversation4 = new ChatConversation();
        conversation4.setHash(UUID.randomUUID().toString());
        conversation4.addParticipant(user);
        conversation4.addParticipant(secondParticipant);
        conversation4.addParticipant(thirdParticipant);
        conversation4.addParticipant(fourthParticipant);
        calendar.set(Calendar.YEAR, 2015);
        calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 26);
        calendar.set(Calendar.HOUR_OF_DAY, 13);
        calendar.set(Calendar.MINUTE, 55);
        conversation4.addMessage(new ChatMessage(user, "Hey! I found this awesome house. Let's chat about it", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis())));
        conversation4.addMessage(new ChatMessage(thirdParticipant, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap" +
                " the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 1)));
        // conversation 5 (group convo)
        ChatConversation conversation5 = new ChatConversation();
        conversation5.setHash(UUID.randomUUID().toString());
        conversation5.addParticipant(user);
        conversation5.addParticipant(secondParticipant);
        conversation5.addParticipant(thirdParticipant);
        conversation5.addParticipant(fourthParticipant);
        conversation5.addParticipant(fifthParticipant);
        calendar.set(Calendar.YEAR, 2015);
        calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 27);
        calendar.set(Calendar.HOUR_OF_DAY, 13);
        calendar.set(Calendar.MINUTE, 55);
        // Fifty rounds of 24 messages each add 1200 messages. All of them carry the same instant,
        // because the calendar does not move inside the loop.
        for (int i = 0; i < 50; i++) {
            conversation5.addMessage(new ChatMessage(user, "Hey! I found this awesome house. Let's chat about it", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(fifthParticipant, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap" +
                    " the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(user, "The house is awesome. If we want we can look for a certain price range that will make it a little easier" +
                    " to find things for.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(fifthParticipant, "Might be a fixer-upper", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(fourthParticipant, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap" +
                    " the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(thirdParticipant, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas" +
                    " tristique id risus, rutrum id non expedita metus, et a morbi ultricies. Nec ac fermentum conubia urna, tellus etiam justo tortor mauris", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(user, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(secondParticipant, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas" +
                    " tristique id risus, rutrum id non expedita metus, et a morbi ultricies.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(user, "Hey! I found this awesome house. Let's chat about it", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(fifthParticipant, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap" +
                    " the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(user, "The house is awesome. If we want we can look for a certain price range that will make it a little easier" +
                    " to find things for.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(fifthParticipant, "Might be a fixer-upper", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(fourthParticipant, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap" +
                    " the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(thirdParticipant, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas" +
                    " tristique id risus, rutrum id non expedita metus, et a morbi ultricies. Nec ac fermentum conubia urna, tellus etiam justo tortor mauris", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(user, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(secondParticipant, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas" +
                    " tristique id risus, rutrum id non expedita metus, et a morbi ultricies.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(user, "Hey! I found this awesome house. Let's chat about it", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(fifthParticipant, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap" +
                    " the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(user, "The house is awesome. If we want we can look for a certain price range that will make it a little easier" +
                    " to find things for.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(fifthParticipant, "Might be a fixer-upper", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(fourthParticipant, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap" +
                    " the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(thirdParticipant, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas" +
                    " tristique id risus, rutrum id non expedita metus, et a morbi ultricies. Nec ac fermentum conubia urna, tellus etiam justo tortor mauris", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(user, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(secondParticipant, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas" +
                    " tristique id risus, rutrum id non expedita metus, et a morbi ultricies.", UUID.randomUUID().toString(), calendar.getTime()));
        }
        // Returned in creation order. setConversations copies them with addAll, which does not go
        // through the overridden sorted add.
        hardCoded.add(conversation);
        hardCoded.add(conversation2);
        hardCoded.add(conversation3);
        hardCoded.add(conversation4);
        hardCoded.add(conversation5);
        return hardCoded;
    }

    /**
     * Turns a participant-id string into a conversation that is not stored in the service. Null or
     * the literal "newConversation" gives the placeholder conversation. Otherwise, when logged in,
     * only the text before any '?' is parsed into participants. Returns null when logged out or
     * when parsing yields no participants.
     */
    public static ChatConversation conversationFromParticipantIds(String data) {
        ChatConversation conversation = null;
        if (data == null || data.equals("newConversation")) {
            conversation = ChatConversation.getNewConversationPlaceholder();
        } else {
            if (ChatService.isLoggedIn()) {
                // Parse the participants out of the participant ids, ignoring any query string
                int queryIndex = data.contains("?") ? data.indexOf("?") : data.length();
                // For "ids?x=1", only "ids" is passed to the parser; without a '?', the whole
                // string is parsed.
                Set<ChatParticipant> participants = ChatParser.parseContacts(data.substring(0,queryIndex));
                // A null or empty set leaves conversation null.
                if (participants != null && participants.size() > 0) {
                    conversation = new ChatConversation(); // create from participants
                    for (ChatParticipant participant : participants) {
                        conversation.addParticipant(participant);
                    }
                }
            }
        }
        return conversation;
    }

    /**
     * The instance is assigned before seeding, so any getInstance call made while seeding returns
     * this same object instead of creating another. With sample data on, the first caller receives
     * an already seeded service.
     */
    public static ChatService getInstance() {
        if (instance == null) {
            instance = new ChatService();
            if (useSampleData) {
                seedSampleData(instance);
            }
        }
        return instance;
    }

    public static ChatParticipant getSupportParticipant() {
        return supportParticipant;
    }

    /**
     * Sets the user first, so the sample conversations are built around that same participant
     * object. setCurrentUser also writes it to preferences.
     */
    private static void seedSampleData(ChatService instance) {

        // Seed the user and conversations
        ChatParticipant currentUser = new ChatParticipant("1", "Sam Porter", "https://avatars.example/u/1001?v=3&s=120");
        instance.setCurrentUser(currentUser);


        // Create and set the sample conversations for the current user
        instance.setConversations(createSampleConversations(currentUser));
    }

    /**
     * Logged in means a current user exists, in memory or restored from preferences, whose uuid is
     * not the "on-boarding" marker. The call may create, and in sample mode seed, the service as a
     * side effect.
     */
    public static boolean isLoggedIn() {
        ChatParticipant user = getInstance().getCurrentUser();
        return user != null && !"on-boarding".equals(user.getUuid());
    }

    /**
     * Removes the saved JSON as well as the field; otherwise getCurrentUser would restore the user
     * on its next call.
     */
    private void clearCurrentUser() {
        SharedPreferences prefs = BaseApplication.getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("currentUser");
        editor.apply();
        currentUser = null;
    }

    /**
     * Replaces the contents of the existing list rather than the reference, so a list previously
     * returned by getConversations sees the change. addAll keeps the incoming order. The method
     * then marks the conversations loaded and notifies subscribers.
     */
    public void setConversations(List<ChatConversation> conversations) {
        this.conversations.clear();
        this.conversations.addAll(conversations);
        conversationsLoaded = true;
        postConversationsChanged();
    }

    /**
     * A null user clears only the field and leaves the saved JSON, so getCurrentUser will load it
     * again. reset, through clearCurrentUser, removes both.
     */
    public void setCurrentUser(ChatParticipant currentUser) {
        this.currentUser = currentUser;
        if (currentUser != null) {
            SharedPreferences prefs = BaseApplication.getSharedPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("currentUser", ChatParticipant.toJson(this.currentUser));
            editor.apply();
        }
    }

    /**
     * Skips null, and skips a conversation with at most one message that has a pending property
     * draft. Otherwise, if an equal conversation is already stored, that stored object is updated
     * in place and passed on, so the list keeps its original instance.
     */
    public void updateConversation(ChatConversation conversation){
        if (conversation != null && (conversation.getMessages().size() > 1 || !conversation.hasPendingPropertyDraft())) {
            for (ChatConversation convo : conversations) {
                if (convo.equals(conversation)) {
                    convo.update(conversation);
                    conversation = convo;
                    break;
                }
            }
            // For a stored match, contains is true, so addConversation re-sorts the whole list,
            // because the update may have changed how the conversation compares. A new
            // conversation is inserted at its sorted position.
            addConversation(conversation);
        }
    }

    public void addConversation(ChatConversation conversation) {
        // contains compares with equals, so an equal conversation is never added twice.
        if (!conversations.contains(conversation)) {
            conversations.add(conversation); // Insertion-sort
        } else {
            // Already present: a full sort, since the conversation's fields may have changed after
            // it was inserted.
            Collections.sort(conversations);
        }
        // Posted in both branches.
        postConversationsChanged();
    }

    /**
     * Unlike reset, leaves the user, the loaded flag and the annotation as they are, and posts no
     * event.
     */
    public void clearConversations(){
        conversations.clear();;
    }

    /**
     * Named here means the current user has a non-empty phone, not a display name. getCurrentUser
     * may first restore the user from preferences.
     */
    public boolean hasNamedCurrentUser() {
        ChatParticipant user = getCurrentUser();
        return user != null && !TextUtils.isEmpty(user.getPhone());
    }

    /**
     * Null until set, and null again after reset.
     */
    public HomeAnnotation getHomeAnnotation() {
        return homeAnnotation;
    }

    /**
     * Linear scan that returns the first stored conversation whose id equals the argument, or null
     * when none does.
     */
    public ChatConversation getConversationById(String conversationId) {
        for (ChatConversation convo : conversations) {
            if (convo.getId().equals(conversationId)) {
                return convo;
            }
        }
        return null;
    }

    /**
     * Find chat conversation by participants
     * @param participants the exact set of participants to match
     * @return <code>ChatConversation</code> or null, if none found
     */
    public ChatConversation findConversationWithParticipants(Set<ChatParticipant> participants) {
        // Equal size plus containsAll gives an exact match of members when the conversation holds
        // no duplicate participants. For example, {A, B} matches {B, A} but not {A, B, C}.
        for (ChatConversation convo : conversations) {
            if (convo.getParticipants().size() == participants.size() && participants.containsAll(convo.getParticipants())) {
                return convo;
            }
        }
        return null;
    }

    /**
     * Returns the internal list itself. Changes made through it post no event, and its add still
     * inserts in sorted order.
     */
    public List<ChatConversation> getConversations() {
        return conversations;
    }

    /**
     * Restores the user from the JSON saved under "currentUser", and setCurrentUser then writes
     * the same JSON back. A missing or empty entry leaves the result null.
     */
    public ChatParticipant getCurrentUser() {
        if (currentUser == null) {
            SharedPreferences prefs = BaseApplication.getSharedPreferences();
            String currentUserJson = prefs.getString("currentUser", "");
            if (!TextUtils.isEmpty(currentUserJson)) {
                ChatParticipant currentUser = ChatParticipant.fromJson(currentUserJson);
                setCurrentUser(currentUser);
            }
        }
        return currentUser;
    }

    /**
     * Reads only the in-memory field, without the restore that getCurrentUser does, so it returns
     * an empty string until the user has been set or loaded.
     */
    public String getCurrentUserId() {
        if (currentUser != null) {
            return currentUser.getUuid();
        }
        return "";
    }

    /**
     * Live mode returns a new empty list; sample mode builds fresh sample contacts on each call.
     */
    public List<ChatParticipant> getParticipants() {
        if (useSampleData) {
            return getSampleParticipants();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Looks for a stored conversation with exactly the support participant and the current user.
     * If there is none, it returns a new conversation with those two participants, which is not
     * added to the list here.
     */
    public ChatConversation getConversationWithSupport() {
        Set<ChatParticipant> participants = new HashSet<>();
        participants.add(getSupportParticipant());
        participants.add(getCurrentUser());
        ChatConversation convo = findConversationWithParticipants(participants);
        if (convo == null) {
            convo = new ChatConversation();
            convo.setParticipants(participants);
        }
        return convo;
    }

    /**
     * Unread messages in conversations that include the support participant are ignored. If no
     * other conversation has unread messages, the answer falls back to pending push notifications.
     */
    public boolean hasUnreadMessages() {
        for (ChatConversation convo : conversations) {
            if (convo.hasUnreadMessages() && !convo.getParticipants().contains(getSupportParticipant())) {
                return true;
            }
        }
        // if no conversations have unread messages then check pending push notifications
        return PushPreferences.hasNotifications();
    }

    public boolean areConversationsLoaded() {
        return conversationsLoaded;
    }

    public boolean isSampleDataEnabled() {
        return useSampleData;
    }

    /**
     * Code that changes the list through getConversations or removeConversations must call this
     * itself, because those paths post nothing.
     */
    public void postConversationsChanged() {
        EventBusHelper.postEvent(new ChatUpdatedEvent());
    }

    /**
     * Removes each given conversation by equals. A null or empty array does nothing, and no event
     * is posted.
     */
    public void removeConversations(ChatConversation... conversations) {
        if (conversations != null && conversations.length > 0) {
            for (ChatConversation convo : conversations) {
                this.conversations.remove(convo);
            }
        }
    }

    /**
     * Returns the service to a logged-out, unloaded state: it clears the saved and in-memory user,
     * the conversations, the annotation and the loaded flag. It posts no event and does not seed
     * sample data again.
     */
    public void reset() {
        clearCurrentUser();
        conversations.clear();
        homeAnnotation = null;
        conversationsLoaded = false;
    }

    /**
     * Held only in memory; reset clears it.
     */
    public void setHomeAnnotation(HomeAnnotation homeAnnotation) {
        this.homeAnnotation = homeAnnotation;
    }
}
