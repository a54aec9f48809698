// Stand-in for Firebase Cloud Functions (server side): the app's callable functions and its database trigger, written
// from the app's callers and run in-process against the in-memory database (ServerDatabase). Data lives under
// /<verNo>/..., prices under /common/info/price, in-app items under /common/info/purchase/inapp. Pushes for devices are
// queued for the host, which hands them to the app's messaging service (sentPushes()).
package com.google.firebase.functions;

import com.google.firebase.database.ServerDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.functions.FirebaseFunctionsException.Code;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Backend {
    /** Points granted on sign-up, for each sent message, and to an inviter when the invited number signs up. */
    static final long JOIN_COIN = 1000, MESSAGE_POINT = 1, INVITE_POINT = 100;

    /** One push to one user; the host hands {@code message} to the app's messaging service on that user's device. */
    public static final class Push {
        public final String recipient;
        public final RemoteMessage message;

        Push(String recipient, RemoteMessage message) {
            this.recipient = recipient;
            this.message = message;
        }
    }

    private static boolean installed;
    private static final List<Push> pushes = new ArrayList<>();

    private Backend() {
    }

    /** Registers the server triggers; called by the database when it is created (later calls do nothing). */
    public static synchronized void install() {
        if (installed) return;
        installed = true;
        ServerDatabase.addTrigger("/*/threads/*/messages/*", new ServerDatabase.Trigger() {
            @Override
            public void onCreate(String path, Object value) {
                stampBlocked(path, value);
            }
        });
    }

    /** Returns the pushes sent since the last call, oldest first, and empties the queue. */
    public static synchronized List<Push> sentPushes() {
        List<Push> sent = new ArrayList<>(pushes);
        pushes.clear();
        return sent;
    }

    /** Runs the named callable on a request that has been through plain(); returns its answer or throws its refusal. */
    static Object call(String name, Object request) throws FirebaseFunctionsException {
        Map<String, Object> in = map(request);
        String v = text(in, "verNo");
        String uid = text(in, "userID");
        switch (name) {
            case "signIn":
                return signIn(v, uid);
            case "installedByInvite":
                return installedByInvite(v, text(in, "phoneNumber"), text(in, "inviteID"));
            case "syncContacts":
                return syncContacts(v, uid, map(in.get("contacts")));
            case "invite":
                return invite(v, uid, text(in, "phoneNumber"), text(in, "inviteID"));
            case "afterSendMessage":
                return book(user(v, uid), "reward", MESSAGE_POINT, "Message");
            case "afterSendEmoticon":
                return charge(user(v, uid), "emoticon", "Emoticon");
            case "changeHideTime":
                return charge(user(v, uid), "emoticon", "Message hide time");
            case "changeChatTheme":
                return changeChatTheme(v, uid, text(in, "threadID"), text(in, "themeID"));
            case "changeIssueTheme":
                return changeIssueTheme(v, uid, issuePath(v, in), text(in, "themeID"));
            case "voteIssue":
                return voteIssue(v, uid, issuePath(v, in), text(in, "voteType"));
            case "buyPaidIssueRoom":
                Map<String, Object> room = charge(user(v, uid), "issueRoom", "Paid issue room");
                room.put("status", "ok");
                return room;
            case "sendPush":
                return sendPush(v, uid, text(in, "threadID"), in.get("recipients"));
            case "purchaseInApp":
                return purchaseInApp(text(in, "item"));
            default:
                throw error(Code.NOT_FOUND, "NOT_FOUND");
        }
    }

    private static Object signIn(String v, String uid) {
        String userPath = "/" + v + "/users/" + uid;
        if (ServerDatabase.get(userPath + "/meta/coin") == null) book(userPath, "reward", JOIN_COIN, "Welcome");
        Map<String, Object> answer = answer("coin", number(ServerDatabase.get(userPath + "/meta/coin")));
        // a default picture from the shared list, the same one for the same user
        List<Object> urls = new ArrayList<>();
        for (Object profile : new TreeMap<>(map(ServerDatabase.get("/common/profiles"))).values()) {
            if (map(profile).get("url") instanceof String) urls.add(map(profile).get("url"));
        }
        if (!urls.isEmpty()) answer.put("profileURL", urls.get(Math.floorMod(uid.hashCode(), urls.size())));
        return answer;
    }

    private static Object invite(String v, String uid, String phone, String inviteID) throws FirebaseFunctionsException {
        String userPath = user(v, uid);
        ServerDatabase.set(userPath + "/invitee/" + phone + "/inviteTime", ServerValue.TIMESTAMP);
        ServerDatabase.set("/" + v + "/invites/" + inviteID, answer("userID", uid, "phoneNumber", phone));
        return answer("totalCoin", number(ServerDatabase.get(userPath + "/meta/coin")), "addedPoint", 0L);
    }

    /** Rewards the inviter once, when the invited number signs up with the invite's id. */
    private static Object installedByInvite(String v, String phone, String inviteID) throws FirebaseFunctionsException {
        String invitePath = "/" + v + "/invites/" + inviteID;
        Map<String, Object> invite = map(ServerDatabase.get(invitePath));
        if (!phone.equals(invite.get("phoneNumber"))) throw error(Code.NOT_FOUND, "No such invite");
        ServerDatabase.set(invitePath, null);
        book("/" + v + "/users/" + invite.get("userID"), "reward", INVITE_POINT, "Invite");
        return answer("status", "ok");
    }

    /** Adds every registered contact that is not the user and not yet in the friend list (blocked and hidden count). */
    private static Object syncContacts(String v, String uid, Map<String, Object> contacts) throws FirebaseFunctionsException {
        String userPath = user(v, uid);
        Map<String, Object> added = new HashMap<>();
        for (Map.Entry<String, Object> contact : contacts.entrySet()) {
            Object friend = ServerDatabase.get("/" + v + "/searchIndex/" + contact.getKey() + "/uid");
            if (!(friend instanceof String) || friend.equals(uid) || ServerDatabase.get(userPath + "/friends/" + friend) != null) continue;
            added.put((String) friend, answer("nick", contact.getValue() == null ? "" : contact.getValue()));
        }
        if (!added.isEmpty()) ServerDatabase.update(userPath + "/friends", added);
        return answer("added", added.size());
    }

    /** The theme is the caller's own: only his entry of the room changes. */
    private static Object changeChatTheme(String v, String uid, String threadID, String themeID) throws FirebaseFunctionsException {
        String userPath = user(v, uid);
        String entry = userPath + "/threads/" + threadID;
        if (ServerDatabase.get(entry) == null) throw error(Code.NOT_FOUND, "No such chat room");
        Map<String, Object> answer = charge(userPath, "theme", "Chat theme");
        ServerDatabase.set(entry + "/themeID", themeID);
        return answer;
    }

    private static Object changeIssueTheme(String v, String uid, String issue, String themeID) throws FirebaseFunctionsException {
        String userPath = user(v, uid);
        if (ServerDatabase.get(issue) == null) throw error(Code.NOT_FOUND, "No such issue");
        Map<String, Object> answer = charge(userPath, "theme", "Issue theme");
        ServerDatabase.set(issue + "/themeID", themeID);
        return answer;
    }

    /** One vote per user and issue; voteType names the counter ("likeCount", "dislikeCount", "accusationCount"). */
    private static Object voteIssue(String v, String uid, String issue, String voteType) throws FirebaseFunctionsException {
        String userPath = user(v, uid);
        String vote = voteType.replaceFirst("Count$", "");
        if (!voteType.endsWith("Count") || !(vote.equals("like") || vote.equals("dislike") || vote.equals("accusation")))
            throw error(Code.INVALID_ARGUMENT, "Unknown vote " + voteType);
        if (ServerDatabase.get(issue) == null) throw error(Code.NOT_FOUND, "No such issue");
        String record = userPath + "/issueVotes/" + issue.substring(issue.lastIndexOf('/') + 1);
        if (ServerDatabase.get(record) != null) throw error(Code.ALREADY_EXISTS, "Already voted");
        Map<String, Object> answer = vote.equals("accusation") ? charge(userPath, "accusation", "Accusation") : new HashMap<String, Object>();
        answer.put("totalCount", ServerDatabase.increment(issue + "/" + voteType, 1));
        answer.put("voteType", vote);
        ServerDatabase.set(record, vote);
        return answer;
    }

    /** Counts the message as unread for each recipient still in the room who does not block the sender, and pushes it. */
    private static Object sendPush(String v, String uid, String threadID, Object recipients) throws FirebaseFunctionsException {
        Object name = map(ServerDatabase.get(user(v, uid) + "/meta")).get("name");
        int sent = 0;
        for (Object recipient : recipients instanceof List ? (List<?>) recipients : Collections.emptyList()) {
            String entry = "/" + v + "/users/" + recipient + "/threads/" + threadID;
            if (uid.equals(recipient) || ServerDatabase.get(entry) == null || blocks(v, (String) recipient, uid, threadID)) continue;
            ServerDatabase.increment(entry + "/unreadCount", 1);
            String title = name instanceof String ? (String) name : "GhostTalk";
            Map<String, String> data = new HashMap<>();
            data.put("ghosttalk_thread_entity_id", threadID);
            data.put("ghosttalk_user_entity_id", uid);
            data.put("title", title);
            data.put("body", "New message");
            synchronized (Backend.class) {
                pushes.add(new Push((String) recipient, new RemoteMessage(data, title, "New message")));
            }
            sent++;
        }
        return "sent " + sent;
    }

    /**
     * Credits a purchase only for a receipt verified with the store's public key for this app, which the stand-in
     * can't have: every receipt is refused and nothing is credited.
     */
    private static Object purchaseInApp(String item) throws FirebaseFunctionsException {
        if (map(ServerDatabase.get("/common/info/purchase/inapp/" + item)).isEmpty()) throw error(Code.NOT_FOUND, "No such item");
        throw error(Code.PERMISSION_DENIED, "Receipt not verified");
    }

    /** Trigger on a new /<v>/threads/<t>/messages/<m>: blocked when a member of the room blocks its sender. */
    private static void stampBlocked(String path, Object value) {
        String node = path.replaceAll("^/+|/+$", "");
        String[] parts = node.split("/");
        String sender = String.valueOf(map(value).get("userID"));
        boolean blocked = false;
        for (Map.Entry<String, Object> user : map(ServerDatabase.get("/" + parts[0] + "/users")).entrySet()) {
            if (!user.getKey().equals(sender) && map(map(user.getValue()).get("threads")).containsKey(parts[2]))
                blocked |= blocks(parts[0], user.getKey(), sender, parts[2]);
        }
        ServerDatabase.set("/" + node + "/blocked", blocked);
    }

    /** The recipient blocked the sender as a friend, or his own entry of the room is blocked (he left it). */
    private static boolean blocks(String v, String recipient, String sender, String threadID) {
        String userPath = "/" + v + "/users/" + recipient;
        return "blocked".equals(ServerDatabase.get(userPath + "/friends/" + sender + "/status"))
                || Boolean.TRUE.equals(ServerDatabase.get(userPath + "/threads/" + threadID + "/blocked"));
    }

    private static Map<String, Object> charge(String userPath, String price, String desc) throws FirebaseFunctionsException {
        long amount = number(ServerDatabase.get("/common/info/price/" + price));
        if (number(ServerDatabase.get(userPath + "/meta/coin")) < amount) throw error(Code.FAILED_PRECONDITION, "Not enough points");
        return book(userPath, "payout", -amount, desc);
    }

    /** Adds delta to the user's coin, records it in his point history, answers {totalCoin, addedPoint}. */
    private static Map<String, Object> book(String userPath, String state, long delta, String desc) {
        long coin = ServerDatabase.increment(userPath + "/meta/coin", delta);
        if (delta != 0) {
            ServerDatabase.set(userPath + "/pointHistory/" + ServerDatabase.pushKey(),
                    answer("state", state, "desc", desc, "date", ServerValue.TIMESTAMP, "point", Math.abs(delta)));
        }
        return answer("totalCoin", coin, "addedPoint", delta);
    }

    private static String user(String v, String uid) throws FirebaseFunctionsException {
        String userPath = "/" + v + "/users/" + uid;
        if (ServerDatabase.get(userPath + "/meta") == null) throw error(Code.NOT_FOUND, "No such user");
        return userPath;
    }

    private static String issuePath(String v, Map<String, Object> in) throws FirebaseFunctionsException {
        return "/" + v + (Boolean.TRUE.equals(in.get("isPaid")) ? "/paidIssues/" : "/issues/") + text(in, "issueID");
    }

    private static String text(Map<String, Object> in, String key) throws FirebaseFunctionsException {
        Object value = in.get(key);
        if (!(value instanceof String) || ((String) value).isEmpty()) throw error(Code.INVALID_ARGUMENT, "Missing " + key);
        return (String) value;
    }

    private static long number(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new HashMap<String, Object>();
    }

    private static Map<String, Object> answer(Object... keysAndValues) {
        Map<String, Object> answer = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) answer.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return answer;
    }


    static FirebaseFunctionsException error(Code code, String message) {
        return new FirebaseFunctionsException(message, code, null);
    }

    /** A copy as the wire gives it: maps with string keys, lists, whole numbers as Integer when they fit, else Long. */
    static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) copy.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
            return copy;
        }
        if (value instanceof Collection) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (Collection<?>) value) copy.add(plain(item));
            return copy;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            long number = ((Number) value).longValue();
            return number == (int) number ? (Object) (int) number : (Object) number;
        }
        return value;
    }
}
