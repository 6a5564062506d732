// A small replacement of the app's backend for local runs and tests: the in-memory store and the
// logic of every app/api endpoint (accounts, tokens, OTPs, profiles, friends, groups, change
// requests, background queue, VCF backups, pages). All access is synchronized.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

    static final String DEFAULT_GROUP_NAME = "Default";

    /** An uploaded file (image or VCF). */
    static final class Upload {
        final String fileName;
        final String contentType;
        final byte[] data;

        Upload(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** One phone, email or address of a user; more_id is unique over all of them. */
    static final class Entry {
        String moreId, kind, label = "", value = "", isDefault = "0", countryCode = "";
        String streetOne = "", streetTwo = "", city = "", pincode = "", state = "", country = "";

        Entry copy() {
            Entry e = new Entry();
            e.moreId = moreId; e.kind = kind; e.label = label; e.value = value; e.isDefault = isDefault;
            e.countryCode = countryCode; e.streetOne = streetOne; e.streetTwo = streetTwo; e.city = city;
            e.pincode = pincode; e.state = state; e.country = country;
            return e;
        }

        boolean sameContent(Entry o) {
            return label.equals(o.label) && value.equals(o.value) && countryCode.equals(o.countryCode)
                    && streetOne.equals(o.streetOne) && streetTwo.equals(o.streetTwo) && city.equals(o.city)
                    && pincode.equals(o.pincode) && state.equals(o.state) && country.equals(o.country);
        }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("more_id", moreId);
            o.addProperty("label", label);
            if (kind.equals("address")) {
                addAddress(o);
            } else {
                o.addProperty("more_value", value);
                o.addProperty("is_default", isDefault);
                if (kind.equals("phone")) {
                    o.addProperty("country_code", countryCode);
                }
            }
            return o;
        }

        void addAddress(JsonObject o) {
            o.addProperty("street_one", streetOne);
            o.addProperty("street_two", streetTwo);
            o.addProperty("city", city);
            o.addProperty("pincode", pincode);
            o.addProperty("state", state);
            o.addProperty("country", country);
        }
    }

    static final class User {
        String id, firstName = "", lastName = "", username, password, refCode, profileImage = "";
        String jobTitle = "", company = "", deviceToken = "", defaultGroupId;
        String autoUpdate = "1", notification = "1", isVcf = "0", backupStatus = "0";
        final List<Entry> entries = new ArrayList<>();

        String name() {
            return (firstName + " " + lastName).trim();
        }
    }

    static final class Group {
        String id, ownerId, name, image = "";
        boolean isDefault;
        final Set<String> moreIds = new LinkedHashSet<>();
    }

    /** What one user shares with another: a group, or a custom list of more_ids. */
    static final class Share {
        String groupId;
        final Set<String> moreIds = new LinkedHashSet<>();
    }

    static final class ChangeRequest {
        String id, fromId, toId, message, isUpdated = "0", isRevert = "0";
        /** Set by the first update call (applied or reverted): no longer background work. */
        boolean handled;
        JsonObject fromUser;
    }

    static final class Vcf {
        String id, userId, fileName;
        long date;
        byte[] data;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Integer> counters = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();           // access token -> user id
    private final Map<String, String> otps = new HashMap<>();             // phone (code + number) -> last OTP
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Share> shares = new HashMap<>();            // "from>to" -> what from shares with to
    private final Set<String> pending = new LinkedHashSet<>();            // "from>to": request waiting for to
    private final Set<String> friends = new HashSet<>();                  // "a>b" and "b>a"
    private final Map<String, ChangeRequest> changeRequests = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> queues = new HashMap<>(); // user id -> background items
    private final Map<String, Vcf> vcfs = new LinkedHashMap<>();
    private final Map<String, Upload> images = new HashMap<>();
    private final List<JsonObject> feedback = new ArrayList<>();
    private final List<JsonObject> invites = new ArrayList<>();
    private final List<JsonObject> mails = new ArrayList<>();             // forgot password / digital id
    private final List<JsonObject> contactRemovals = new ArrayList<>();  // delete_friend_request with delete_contact "1"

    /** Root URL of the request being served, for the absolute image URLs. */
    private String base = "";
    /** The user the request's bearer token belongs to. */
    private String authUserId;

    private static final Set<String> PUBLIC = new HashSet<>(java.util.Arrays.asList(
            "login", "social_login_check", "social_registration", "verify_mobile", "verify_username",
            "registration", "forgot_password", "forgot_digital_id", "feedback_anonymous"));

    /** The reply of app/api/<name>: status "1" with the result, or status "0" with a message. */
    synchronized JsonObject handle(String name, BackendServer.Req r) {
        begin(name, r);
        try {
            return dispatch(name, r);
        } catch (Refusal e) {
            return fail(e.getMessage());
        }
    }

    private JsonObject dispatch(String name, BackendServer.Req r) {
        switch (name) {
            case "login": return login(r);
            case "social_login_check": return socialLoginCheck(r);
            case "social_registration": return socialRegistration(r);
            case "verify_mobile": return verifyMobile(r);
            case "verify_username": return verifyUsername(r);
            case "registration": return registration(r);
            case "forgot_password": return forgot(r, false);
            case "forgot_digital_id": return forgot(r, true);
            case "feedback": return feedback(r, true);
            case "feedback_anonymous": return feedback(r, false);
            case "get_detail": return getDetail(r);
            case "edit_verify_mobile": return editVerifyMobile(r);
            case "edit_profile": return editProfile(r);
            case "notification": return notification(r);
            case "search": return search(r);
            case "search_user_details": return searchUserDetails(r);
            case "send_friend_request": return sendFriendRequest(r);
            case "accept_friend_request": return acceptFriendRequest(r);
            case "update_friend": return updateFriend(r);
            case "delete_friend_request": return deleteFriendRequest(r);
            case "my_friend_request": return myFriendRequest(r);
            case "my_change_request": return myChangeRequest(r);
            case "request_details": return requestDetails(r);
            case "update": return update(r);
            case "my_background_request": return myBackgroundRequest(r);
            case "my_friends":
            case "my_friends_with_user_detail": return myFriends(r);
            case "my_groups": return myGroups(r);
            case "group_details": return groupDetails(r);
            case "create_group": return createGroup(r);
            case "edit_group": return editGroup(r);
            case "delete_group": return deleteGroup(r);
            case "share_vcf": return shareVcf(r);
            case "invite_users": return inviteUsers(r);
            case "upload_contact": return uploadContact(r);
            case "vcf_file_list": return vcfFileList(r);
            default: throw new BackendServer.HttpError(404, "not_found", "No such endpoint: " + name);
        }
    }

    /** Sets the request's root URL and, except for the sign-in and sign-up calls, checks the bearer token. */
    private void begin(String name, BackendServer.Req r) {
        base = r.base;
        authUserId = null;
        if (PUBLIC.contains(name)) {
            return;
        }
        String header = r.authorization == null ? "" : r.authorization.trim();
        int space = header.indexOf(' ');
        if (space < 0 || !header.substring(0, space).equalsIgnoreCase("Bearer")) {
            throw new BackendServer.HttpError(401, "unauthorized", "Full authentication is required to access this resource");
        }
        authUserId = tokens.get(header.substring(space + 1).trim());
        if (authUserId == null || !users.containsKey(authUserId)) {
            throw new BackendServer.HttpError(401, "invalid_token", "Invalid access token");
        }
    }

    /** The caller acts as user id: the token must be that user's. */
    private User self(String id) {
        User u = users.get(id);
        if (u == null) {
            throw new Refusal("User not found");
        }
        if (!u.id.equals(authUserId)) {
            throw new BackendServer.HttpError(403, "access_denied", "Access token does not belong to user " + id);
        }
        return u;
    }

    /** A status "0" reply with a message. */
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Refusal(String message) {
            super(message);
        }
    }

    // ---- replies and JSON ----

    private static JsonObject ok(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "1");
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject ok(String message, JsonElement data) {
        JsonObject o = ok(message);
        o.add("data", data);
        return o;
    }

    private static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "0");
        o.addProperty("message", message);
        return o;
    }

    private String url(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        return path.startsWith("/") ? base + path.substring(1) : path;
    }

    private String next(String kind) {
        int n = counters.merge(kind, 1, Integer::sum);
        return String.valueOf(n);
    }

    private JsonArray entriesJson(List<Entry> list, String kind) {
        JsonArray a = new JsonArray();
        for (Entry e : list) {
            if (e.kind.equals(kind)) {
                a.add(e.toJson());
            }
        }
        return a;
    }

    private void addEntryLists(JsonObject o, List<Entry> list) {
        o.add("phone", entriesJson(list, "phone"));
        o.add("email", entriesJson(list, "email"));
        o.add("address", entriesJson(list, "address"));
    }

    private JsonObject profile(User u) {
        JsonObject o = card(u);
        o.addProperty("is_auto_update_on", u.autoUpdate);
        o.addProperty("is_notification_on", u.notification);
        o.addProperty("is_vcf", u.isVcf);
        o.addProperty("default_group_id", u.defaultGroupId);
        o.addProperty("backup_status", u.backupStatus);
        addEntryLists(o, u.entries);
        return o;
    }

    /** user_id, names, username, ref_code, image, job title and company. */
    /** What a search or a request shows of a user: id, names, username and photo. */
    private JsonObject publicCard(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.id);
        o.addProperty("first_name", u.firstName);
        o.addProperty("last_name", u.lastName);
        o.addProperty("username", u.username);
        o.addProperty("profile_image", url(u.profileImage));
        return o;
    }

    private JsonObject card(User u) {
        JsonObject o = publicCard(u);
        o.addProperty("ref_code", u.refCode);
        o.addProperty("job_title", u.jobTitle);
        o.addProperty("company", u.company);
        return o;
    }

    private JsonObject loginReply(User u, String message) {
        String token = randomHex(32);
        tokens.put(token, u.id);
        JsonObject o = ok(message);
        o.addProperty("access_token", token);
        o.addProperty("token_type", "Bearer");
        o.add("data", profile(u));
        return o;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    // ---- lookups ----

    private User user(String id) {
        User u = id == null ? null : users.get(id);
        if (u == null) {
            throw new Refusal("User not found");
        }
        return u;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private User byUsername(String username) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    private User byEmail(String email) {
        for (User u : users.values()) {
            for (Entry e : u.entries) {
                if (e.kind.equals("email") && e.value.equalsIgnoreCase(email)) {
                    return u;
                }
            }
        }
        return null;
    }

    /** The user with that phone: full = country code + number; national = number alone (may be null). */
    private User byPhone(String full, String national) {
        String f = digits(full);
        String n = digits(national);
        for (User u : users.values()) {
            for (Entry e : u.entries) {
                if (!e.kind.equals("phone")) {
                    continue;
                }
                String mine = digits(e.countryCode + e.value);
                String nat = digits(e.value);
                if (!f.isEmpty() ? (f.equals(mine) || f.equals(nat)) : (!n.isEmpty() && (n.equals(nat) || n.equals(mine)))) {
                    return u;
                }
            }
        }
        return null;
    }

    private Entry entry(User u, String moreId) {
        for (Entry e : u.entries) {
            if (e.moreId.equals(moreId)) {
                return e;
            }
        }
        return null;
    }

    private static String key(String from, String to) {
        return from + ">" + to;
    }

    private boolean areFriends(String a, String b) {
        return friends.contains(key(a, b));
    }

    private List<String> friendIds(String userId) {
        List<String> list = new ArrayList<>();
        for (User u : users.values()) {
            if (areFriends(userId, u.id)) {
                list.add(u.id);
            }
        }
        return list;
    }

    /** The entries of user from that from shares with user to, in profile order. */
    private List<Entry> shared(String from, String to) {
        Share s = shares.get(key(from, to));
        List<Entry> list = new ArrayList<>();
        if (s == null) {
            return list;
        }
        Set<String> ids = s.moreIds;
        if (s.groupId != null) {
            Group g = groups.get(s.groupId);
            ids = g == null ? Collections.<String>emptySet() : g.moreIds;
        }
        for (Entry e : users.get(from).entries) {
            if (ids.contains(e.moreId)) {
                list.add(e);
            }
        }
        return list;
    }

    /** The share a request names: a group of the sender's, or a list of the sender's more_ids, or nothing. */
    private Share shareFrom(User sender, BackendServer.Req r) {
        Share s = new Share();
        String groupId = r.opt("user_group_id");
        if (!groupId.isEmpty()) {
            Group g = groups.get(groupId);
            if (g == null || !g.ownerId.equals(sender.id)) {
                throw new Refusal("Group not found");
            }
            s.groupId = groupId;
            return s;
        }
        if (r.json != null && r.json.get("permission_id") != null && r.json.get("permission_id").isJsonArray()) {
            for (JsonElement id : r.json.getAsJsonArray("permission_id")) {
                if (entry(sender, id.getAsString()) != null) {
                    s.moreIds.add(id.getAsString());
                }
            }
        }
        return s;
    }

    // ---- change requests ----

    /** What each friend of u sees of u now, by more_id (copies). */
    private Map<String, Map<String, Entry>> snapshot(User u) {
        Map<String, Map<String, Entry>> map = new LinkedHashMap<>();
        for (String f : friendIds(u.id)) {
            Map<String, Entry> seen = new LinkedHashMap<>();
            for (Entry e : shared(u.id, f)) {
                seen.put(e.moreId, e.copy());
            }
            map.put(f, seen);
        }
        return map;
    }

    /** Records a change request for every friend whose view of u differs from the snapshot. */
    private int recordChanges(User u, Map<String, Map<String, Entry>> before) {
        int count = 0;
        for (Map.Entry<String, Map<String, Entry>> friend : before.entrySet()) {
            if (!areFriends(u.id, friend.getKey())) {
                continue;
            }
            Map<String, Entry> old = friend.getValue();
            Map<String, Entry> now = new LinkedHashMap<>();
            for (Entry e : shared(u.id, friend.getKey())) {
                now.put(e.moreId, e);
            }
            JsonObject fromUser = publicCard(u);
            String[] lists = {"old_phone", "old_email", "old_address", "changed_phone", "changed_email", "phone", "email", "address"};
            for (String list : lists) {
                fromUser.add(list, new JsonArray());
            }
            boolean changed = false;
            for (Entry was : old.values()) {
                Entry is = now.get(was.moreId);
                if (is == null || (was.kind.equals("address") && !was.sameContent(is))) {
                    fromUser.getAsJsonArray("old_" + was.kind).add(changeValue(was));
                    changed = true;
                } else if (!was.sameContent(is)) {
                    JsonObject c = new JsonObject();
                    c.addProperty("label", is.label);
                    if (is.kind.equals("phone")) {
                        c.addProperty("country_code", is.countryCode);
                    }
                    c.addProperty("old_value", was.value);
                    c.addProperty("new_value", is.value);
                    fromUser.getAsJsonArray("changed_" + is.kind).add(c);
                    changed = true;
                }
            }
            for (Entry is : now.values()) {
                Entry was = old.get(is.moreId);
                if (was == null || (is.kind.equals("address") && !was.sameContent(is))) {
                    fromUser.getAsJsonArray(is.kind).add(changeValue(is));
                    changed = true;
                }
            }
            if (changed) {
                ChangeRequest cr = new ChangeRequest();
                cr.id = next("request");
                cr.fromId = u.id;
                cr.toId = friend.getKey();
                cr.message = u.name() + " updated contact details";
                cr.fromUser = fromUser;
                changeRequests.put(cr.id, cr);
                count++;
            }
        }
        return count;
    }

    /** An entry as the change lists carry it (no more_id). */
    private static JsonObject changeValue(Entry e) {
        JsonObject o = new JsonObject();
        o.addProperty("label", e.label);
        if (e.kind.equals("address")) {
            e.addAddress(o);
        } else {
            if (e.kind.equals("phone")) {
                o.addProperty("country_code", e.countryCode);
            }
            o.addProperty("more_value", e.value);
        }
        return o;
    }

    private void queue(String userId, String type, String fromUserId, String requestId) {
        JsonObject item = new JsonObject();
        item.addProperty("request_type", type);
        item.addProperty("from_user_id", fromUserId);
        item.addProperty("request_id", requestId);
        List<JsonObject> items = queues.computeIfAbsent(userId, k -> new ArrayList<>());
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    // ---- accounts ----

    private JsonObject login(BackendServer.Req r) {
        String login = r.opt("email");
        String password = r.str("password");
        User u = byUsername(login);
        if (u == null) {
            u = byEmail(login);
        }
        if (u == null || u.password == null || !u.password.equals(password)) {
            return fail("Invalid username/email or password");
        }
        u.deviceToken = r.opt("device_token");
        return loginReply(u, "Login successful");
    }

    private JsonObject socialLoginCheck(BackendServer.Req r) {
        User u = byEmail(r.opt("email"));
        if (u == null) {
            JsonObject o = new JsonObject();
            o.addProperty("status", "2");
            o.addProperty("message", "No account with this email, please sign up");
            return o;
        }
        u.deviceToken = r.opt("device_token");
        return loginReply(u, "Login successful");
    }

    private JsonObject socialRegistration(BackendServer.Req r) {
        String email = r.opt("email");
        String phone = r.opt("phone");
        String countryCode = r.opt("country_code");
        if (email.isEmpty() || phone.isEmpty()) {
            return fail("Email and phone number are required");
        }
        if (byEmail(email) != null) {
            return fail("Email already registered");
        }
        if (byPhone(countryCode + phone, phone) != null) {
            return fail("Phone number already registered");
        }
        String stem = email.substring(0, Math.max(email.indexOf('@'), 0)).replaceAll("[^A-Za-z0-9._]", "");
        if (stem.isEmpty()) {
            stem = "user";
        }
        String username = stem;
        for (int i = 2; byUsername(username) != null || byEmail(username) != null; i++) {
            username = stem + i;
        }
        User u = createUser(r, username, null, email, phone, countryCode);
        u.profileImage = r.opt("profile_image");
        return loginReply(u, "Registration successful");
    }

    private JsonObject verifyMobile(BackendServer.Req r) {
        String phone = r.opt("phone");
        String number = r.opt("number");
        String email = r.opt("email");
        String username = r.opt("username");
        if (number.isEmpty()) {
            return fail("Please enter a phone number");
        }
        if (byPhone(phone, number) != null) {
            return fail("Phone number already registered");
        }
        if (!email.isEmpty() && byEmail(email) != null) {
            return fail("Email already registered");
        }
        if (!username.isEmpty() && (byUsername(username) != null || byEmail(username) != null)) {
            return fail("Username already taken");
        }
        return otpReply(phone.isEmpty() ? number : phone);
    }

    private JsonObject otpReply(String phone) {
        String otp = String.format("%04d", random.nextInt(10000));
        otps.put(digits(phone), otp);
        JsonObject o = ok("OTP sent to " + phone);
        JsonObject data = new JsonObject();
        data.addProperty("otp", otp);
        o.add("data", data);
        return o;
    }

    private JsonObject verifyUsername(BackendServer.Req r) {
        String username = r.opt("username");
        if (username.isEmpty()) {
            return fail("Please enter a username");
        }
        if (byUsername(username) != null || byEmail(username) != null) {
            return fail("Username already taken");
        }
        return ok("Username available");
    }

    private JsonObject registration(BackendServer.Req r) {
        String username = r.opt("username");
        String email = r.opt("email");
        String phone = r.opt("phone");
        String countryCode = r.opt("country_code");
        String password = r.str("password");
        if (username.isEmpty() || email.isEmpty() || phone.isEmpty() || password == null || password.isEmpty()) {
            return fail("Username, email, phone number and password are required");
        }
        if (byUsername(username) != null || byEmail(username) != null) {
            return fail("Username already taken");
        }
        if (byEmail(email) != null || byUsername(email) != null) {
            return fail("Email already registered");
        }
        if (byPhone(countryCode + phone, phone) != null) {
            return fail("Phone number already registered");
        }
        User u = createUser(r, username, password, email, phone, countryCode);
        return loginReply(u, "Registration successful");
    }

    /** A new user with one default phone and email, a ref code and the default group holding both. */
    private User createUser(BackendServer.Req r, String username, String password, String email, String phone, String countryCode) {
        User u = new User();
        u.id = next("user");
        u.username = username;
        u.password = password;
        u.firstName = r.opt("first_name");
        u.lastName = r.opt("last_name");
        u.jobTitle = r.opt("job_title");
        u.company = r.opt("company");
        u.deviceToken = r.opt("device_token");
        do {
            u.refCode = randomHex(5).toUpperCase();
        } while (byRefCode(u.refCode) != null);
        Entry p = new Entry();
        p.moreId = next("more");
        p.kind = "phone";
        p.label = "Mobile";
        p.value = phone;
        p.countryCode = countryCode;
        p.isDefault = "1";
        Entry e = new Entry();
        e.moreId = next("more");
        e.kind = "email";
        e.label = "Home";
        e.value = email;
        e.isDefault = "1";
        u.entries.add(p);
        u.entries.add(e);
        Group g = new Group();
        g.id = next("group");
        g.ownerId = u.id;
        g.name = DEFAULT_GROUP_NAME;
        g.isDefault = true;
        g.moreIds.add(p.moreId);
        g.moreIds.add(e.moreId);
        groups.put(g.id, g);
        u.defaultGroupId = g.id;
        users.put(u.id, u);
        return u;
    }

    private User byRefCode(String refCode) {
        for (User u : users.values()) {
            if (u.refCode.equalsIgnoreCase(refCode)) {
                return u;
            }
        }
        return null;
    }

    private JsonObject forgot(BackendServer.Req r, boolean digitalId) {
        String email = r.opt("email");
        User u = byEmail(email);
        if (u == null) {
            return fail("No account with this email");
        }
        JsonObject mail = new JsonObject();
        mail.addProperty("to", email);
        mail.addProperty("user_id", u.id);
        mail.addProperty("kind", digitalId ? "digital_id" : "password_reset");
        mail.addProperty("text", digitalId ? "Your digital id is " + u.username
                : "Your password reset code is " + randomHex(4));
        mails.add(mail);
        return ok(digitalId ? "Your digital id has been sent to " + email
                : "Password reset instructions have been sent to " + email);
    }

    private JsonObject feedback(BackendServer.Req r, boolean signedIn) {
        String text = r.opt("feedback");
        if (text.isEmpty()) {
            return fail("Please enter your feedback");
        }
        JsonObject f = new JsonObject();
        f.addProperty("feedback", text);
        f.addProperty("user_id", signedIn ? self(r.opt("user_id")).id : "");
        feedback.add(f);
        return ok("Thank you for your feedback");
    }

    // ---- profile ----

    private JsonObject getDetail(BackendServer.Req r) {
        return ok("User details", profile(user(r.opt("user_id"))));
    }

    private JsonObject editVerifyMobile(BackendServer.Req r) {
        User me = self(r.opt("user_id"));
        String phone = r.opt("phone");
        String number = r.opt("number");
        if (number.isEmpty()) {
            return fail("Please enter a phone number");
        }
        User owner = byPhone(phone, number);
        if (owner != null && owner != me) {
            return fail("Phone number already registered");
        }
        return otpReply(phone.isEmpty() ? number : phone);
    }

    private JsonObject editProfile(BackendServer.Req r) {
        String params = r.fields.get("params");
        if (params == null) {
            return fail("Missing profile data");
        }
        JsonObject p = new JsonParser().parse(params).getAsJsonObject();
        User u = self(str(p, "user_id"));
        Map<String, Map<String, Entry>> before = snapshot(u);
        if (p.has("first_name")) u.firstName = str(p, "first_name");
        if (p.has("last_name")) u.lastName = str(p, "last_name");
        if (p.has("job_title")) u.jobTitle = str(p, "job_title");
        if (p.has("company")) u.company = str(p, "company");
        Set<String> deleted = new HashSet<>();
        if (p.has("delete_value") && p.get("delete_value").isJsonArray()) {
            for (JsonElement id : p.getAsJsonArray("delete_value")) {
                deleted.add(id.getAsString());
            }
        }
        for (Iterator<Entry> it = u.entries.iterator(); it.hasNext(); ) {
            Entry e = it.next();
            if (deleted.contains(e.moreId) && !e.isDefault.equals("1")) {
                it.remove();
                for (Group g : groups.values()) {
                    g.moreIds.remove(e.moreId);
                }
                for (Share s : shares.values()) {
                    s.moreIds.remove(e.moreId);
                }
            }
        }
        for (String kind : new String[]{"phone", "email", "address"}) {
            if (!p.has(kind) || !p.get(kind).isJsonArray()) {
                continue;
            }
            Entry newDefault = null;
            for (JsonElement el : p.getAsJsonArray(kind)) {
                JsonObject o = el.getAsJsonObject();
                String moreId = str(o, "more_id");
                if (deleted.contains(moreId)) {
                    continue;
                }
                Entry e = moreId.isEmpty() ? null : entry(u, moreId);
                if (e == null || !e.kind.equals(kind)) {
                    e = new Entry();
                    e.moreId = next("more");
                    e.kind = kind;
                    u.entries.add(e);
                }
                e.label = str(o, "label");
                if (kind.equals("address")) {
                    e.streetOne = str(o, "street_one");
                    e.streetTwo = str(o, "street_two");
                    e.city = str(o, "city");
                    e.pincode = str(o, "pincode");
                    e.state = str(o, "state");
                    e.country = str(o, "country");
                } else {
                    e.value = str(o, "more_value");
                    if (kind.equals("phone")) {
                        e.countryCode = str(o, "country_code");
                    }
                    if (newDefault == null && "1".equals(str(o, "is_default"))) {
                        newDefault = e;
                    }
                }
            }
            if (newDefault != null) {
                for (Entry e : u.entries) {
                    if (e.kind.equals(kind)) {
                        e.isDefault = e == newDefault ? "1" : "0";
                    }
                }
            }
        }
        Upload image = r.files.get("multipartImage");
        if (image != null) {
            u.profileImage = "/app/images/" + storeImage("profile_" + u.id, image);
        }
        recordChanges(u, before);
        return ok("Profile updated successfully", profile(u));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    private String storeImage(String stem, Upload upload) {
        String name = upload.fileName == null ? "" : upload.fileName;
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : ".jpg";
        String file = stem + "_" + next("image") + ext;
        String type = upload.contentType;
        if (type == null || type.contains("*") || type.isEmpty()) {
            type = ext.equalsIgnoreCase(".png") ? "image/png" : "image/jpeg";
        }
        images.put(file, new Upload(file, type, upload.data));
        return file;
    }

    synchronized Upload image(String name) {
        return images.get(name);
    }

    private JsonObject notification(BackendServer.Req r) {
        User u = self(r.opt("user_id"));
        String flag = r.opt("is_notification_on");
        if (!flag.equals("0") && !flag.equals("1")) {
            return fail("Invalid notification setting");
        }
        u.notification = flag;
        return ok(flag.equals("1") ? "Notifications turned on" : "Notifications turned off");
    }

    // ---- search ----

    private JsonObject search(BackendServer.Req r) {
        String asker = r.opt("user_id");
        String text = r.opt("searchText").toLowerCase();
        JsonArray data = new JsonArray();
        if (!text.isEmpty()) {
            for (User u : users.values()) {
                if (u.id.equals(asker)) {
                    continue;
                }
                boolean match = u.firstName.toLowerCase().contains(text) || u.lastName.toLowerCase().contains(text)
                        || u.name().toLowerCase().contains(text) || u.username.toLowerCase().contains(text);
                for (Entry e : u.entries) {
                    match |= e.kind.equals("email") && e.value.toLowerCase().contains(text);
                }
                if (match) {
                    data.add(publicCard(u));
                }
            }
        }
        return ok(data.size() == 0 ? "No user found" : "Users found", data);
    }

    private JsonObject searchUserDetails(BackendServer.Req r) {
        User asker = user(r.opt("user_id"));
        User u = null;
        if (!r.opt("search_user_id").isEmpty()) {
            u = users.get(r.opt("search_user_id"));
        } else if (!r.opt("ref_code").isEmpty()) {
            u = byRefCode(r.opt("ref_code"));
        } else if (!r.opt("username").isEmpty()) {
            u = byUsername(r.opt("username"));
        }
        if (u == null) {
            return fail("User not found");
        }
        JsonObject d = card(u);
        d.addProperty("via_id", u.username);
        String type = "0";
        if (areFriends(asker.id, u.id)) {
            type = "3";
        } else if (pending.contains(key(asker.id, u.id))) {
            type = "1";
        } else if (pending.contains(key(u.id, asker.id))) {
            type = "2";
        }
        d.addProperty("request_type", type);
        boolean sharesWithAsker = shares.containsKey(key(u.id, asker.id));
        d.addProperty("is_sender", sharesWithAsker ? "1" : "0");
        addEntryLists(d, shared(u.id, asker.id));
        Share mine = shares.get(key(asker.id, u.id));
        Group g = mine == null || mine.groupId == null ? null : groups.get(mine.groupId);
        d.addProperty("group_id", g == null ? "" : g.id);
        d.addProperty("group_name", g == null ? "" : g.name);
        d.addProperty("group_image", g == null ? "" : url(g.image));
        JsonArray permission = new JsonArray();
        if (mine != null) {
            for (Entry e : shared(asker.id, u.id)) {
                permission.add(e.moreId);
            }
        }
        d.add("group_permission", permission);
        d.add("old_phone", new JsonArray());
        d.add("old_email", new JsonArray());
        d.add("old_address", new JsonArray());
        return ok("User details", d);
    }

    // ---- friends ----

    private JsonObject sendFriendRequest(BackendServer.Req r) {
        User from = self(r.opt("from_user_id"));
        User to = user(r.opt("to_user_id"));
        if (from == to) {
            return fail("You cannot send a request to yourself");
        }
        if (areFriends(from.id, to.id)) {
            return fail("You are already friends");
        }
        if (pending.contains(key(from.id, to.id)) || pending.contains(key(to.id, from.id))) {
            return fail("A friend request is already pending");
        }
        shares.put(key(from.id, to.id), shareFrom(from, r));
        pending.add(key(from.id, to.id));
        return ok("Friend request sent");
    }

    private JsonObject acceptFriendRequest(BackendServer.Req r) {
        User me = self(r.opt("from_user_id"));
        User sender = user(r.opt("to_user_id"));
        if (!pending.contains(key(sender.id, me.id))) {
            return fail("No pending friend request from this user");
        }
        Share share = shareFrom(me, r);
        pending.remove(key(sender.id, me.id));
        shares.put(key(me.id, sender.id), share);
        friends.add(key(me.id, sender.id));
        friends.add(key(sender.id, me.id));
        queue(sender.id, "6", me.id, "");
        return ok("Friend request accepted");
    }

    private JsonObject updateFriend(BackendServer.Req r) {
        User me = self(r.opt("from_user_id"));
        User other = user(r.opt("to_user_id"));
        if (!shares.containsKey(key(me.id, other.id))) {
            return fail("You are not connected with this user");
        }
        Share share = shareFrom(me, r);
        Map<String, Map<String, Entry>> before = snapshot(me);
        shares.put(key(me.id, other.id), share);
        recordChanges(me, before);
        return ok("Sharing updated");
    }

    private JsonObject deleteFriendRequest(BackendServer.Req r) {
        User me = self(r.opt("from_user_id"));
        User other = user(r.opt("to_user_id"));
        boolean wereFriends = areFriends(me.id, other.id);
        boolean any = pending.remove(key(me.id, other.id)) | pending.remove(key(other.id, me.id));
        any |= friends.remove(key(me.id, other.id)) | friends.remove(key(other.id, me.id));
        shares.remove(key(me.id, other.id));
        shares.remove(key(other.id, me.id));
        if (!any) {
            return fail("No friend request or friendship with this user");
        }
        if ("1".equals(r.opt("delete_contact"))) {
            JsonObject removal = new JsonObject();
            removal.addProperty("from_user_id", me.id);
            removal.addProperty("to_user_id", other.id);
            contactRemovals.add(removal);
        }
        return ok(wereFriends ? "Friend removed" : "Friend request deleted");
    }

    private JsonObject myFriendRequest(BackendServer.Req r) {
        User me = user(r.opt("user_id"));
        JsonArray data = new JsonArray();
        for (String k : pending) {
            String[] ids = k.split(">");
            boolean sent = ids[0].equals(me.id);
            if (!sent && !ids[1].equals(me.id)) {
                continue;
            }
            User other = users.get(sent ? ids[1] : ids[0]);
            JsonObject o = new JsonObject();
            o.addProperty("from_user_id", other.id);
            o.addProperty("first_name", other.firstName);
            o.addProperty("last_name", other.lastName);
            o.addProperty("username", other.username);
            o.addProperty("profile_image", url(other.profileImage));
            o.addProperty("is_sender", sent ? "1" : "2");
            data.add(o);
        }
        return ok("Friend requests", data);
    }

    private JsonObject myFriends(BackendServer.Req r) {
        User me = user(r.opt("user_id"));
        JsonArray data = new JsonArray();
        for (String f : friendIds(me.id)) {
            JsonObject o = card(users.get(f));
            addEntryLists(o, shared(f, me.id));
            data.add(o);
        }
        return ok(data.size() == 0 ? "No friends yet" : "Friends", data);
    }

    // ---- change requests and background queue ----

    private JsonObject myChangeRequest(BackendServer.Req r) {
        User me = user(r.opt("user_id"));
        List<ChangeRequest> mine = new ArrayList<>();
        for (ChangeRequest cr : changeRequests.values()) {
            if (cr.toId.equals(me.id)) {
                mine.add(cr);
            }
        }
        Collections.reverse(mine);
        JsonArray data = new JsonArray();
        for (ChangeRequest cr : mine) {
            User from = users.get(cr.fromId);
            JsonObject o = new JsonObject();
            o.addProperty("request_id", cr.id);
            o.addProperty("request_msg", cr.message);
            o.addProperty("is_updated", cr.isUpdated);
            o.add("from_user", publicCard(from));
            data.add(o);
        }
        return ok(data.size() == 0 ? "No change requests" : "Change requests", data);
    }

    private ChangeRequest changeRequest(BackendServer.Req r) {
        ChangeRequest cr = changeRequests.get(r.opt("request_id"));
        if (cr == null) {
            throw new Refusal("Request not found");
        }
        if (!authUserId.equals(cr.toId) && !authUserId.equals(cr.fromId)) {
            throw new BackendServer.HttpError(403, "access_denied", "Not your request");
        }
        return cr;
    }

    private JsonObject requestDetails(BackendServer.Req r) {
        ChangeRequest cr = changeRequest(r);
        JsonObject d = new JsonObject();
        d.addProperty("request_id", cr.id);
        d.addProperty("from_user_id", cr.fromId);
        d.add("from_user", cr.fromUser.deepCopy());
        return ok("Request details", d);
    }

    private JsonObject update(BackendServer.Req r) {
        ChangeRequest cr = changeRequest(r);
        String updated = r.opt("is_updated");
        if (!updated.equals("0") && !updated.equals("1")) {
            return fail("Invalid request status");
        }
        cr.isUpdated = updated;
        cr.handled = true;
        cr.isRevert = r.opt("is_revert").isEmpty() ? "0" : r.opt("is_revert");
        return ok(updated.equals("1") ? "Request updated" : "Request reverted");
    }

    private JsonObject myBackgroundRequest(BackendServer.Req r) {
        User me = self(r.opt("user_id"));
        JsonArray data = new JsonArray();
        List<JsonObject> items = queues.remove(me.id);
        if (items != null) {
            for (JsonObject item : items) {
                data.add(item);
            }
        }
        if ("1".equals(r.opt("is_auto_update_on"))) {
            for (ChangeRequest cr : changeRequests.values()) {
                if (cr.toId.equals(me.id) && !cr.handled) {
                    JsonObject item = new JsonObject();
                    item.addProperty("request_type", "2");
                    item.addProperty("from_user_id", cr.fromId);
                    item.addProperty("request_id", cr.id);
                    data.add(item);
                }
            }
        }
        return ok(data.size() == 0 ? "No pending work" : "Pending work", data);
    }

    // ---- groups ----

    private JsonObject groupJson(Group g) {
        JsonObject o = new JsonObject();
        o.addProperty("user_group_id", g.id);
        o.addProperty("group_name", g.name);
        o.addProperty("group_image", url(g.image));
        o.addProperty("is_default", g.isDefault);
        return o;
    }

    private JsonObject myGroups(BackendServer.Req r) {
        User me = user(r.opt("user_id"));
        JsonArray data = new JsonArray();
        data.add(groupJson(groups.get(me.defaultGroupId)));
        for (Group g : groups.values()) {
            if (g.ownerId.equals(me.id) && !g.isDefault) {
                data.add(groupJson(g));
            }
        }
        return ok("Groups", data);
    }

    private Group group(String id) {
        Group g = groups.get(id);
        if (g == null) {
            throw new Refusal("Group not found");
        }
        return g;
    }

    private JsonObject groupDetails(BackendServer.Req r) {
        Group g = group(r.opt("group_id"));
        User owner = users.get(g.ownerId);
        JsonObject d = groupJson(g);
        List<Entry> list = new ArrayList<>();
        for (Entry e : owner.entries) {
            if (g.moreIds.contains(e.moreId)) {
                list.add(e);
            }
        }
        addEntryLists(d, list);
        JsonArray members = new JsonArray();
        for (User u : users.values()) {
            Share s = shares.get(key(owner.id, u.id));
            if (s != null && g.id.equals(s.groupId)) {
                members.add(card(u));
            }
        }
        d.add("user_list", members);
        return ok("Group details", d);
    }

    /** The owner's more_ids named in the comma-separated group_ids part (absent = none). */
    private Set<String> groupIds(User owner, BackendServer.Req r) {
        Set<String> ids = new LinkedHashSet<>();
        for (String id : r.opt("group_ids").split(",")) {
            if (entry(owner, id.trim()) != null) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private boolean nameTaken(User owner, String name, Group except) {
        for (Group g : groups.values()) {
            if (g != except && g.ownerId.equals(owner.id) && g.name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject createGroup(BackendServer.Req r) {
        User owner = self(r.opt("user_id"));
        String name = r.opt("group_name");
        if (name.isEmpty()) {
            return fail("Please enter a group name");
        }
        if (nameTaken(owner, name, null)) {
            return fail("You already have a group with this name");
        }
        Group g = new Group();
        g.id = next("group");
        g.ownerId = owner.id;
        g.name = name;
        g.moreIds.addAll(groupIds(owner, r));
        Upload image = r.files.get("image");
        if (image != null) {
            g.image = "/app/images/" + storeImage("group_" + g.id, image);
        }
        groups.put(g.id, g);
        return ok("Group created");
    }

    private JsonObject editGroup(BackendServer.Req r) {
        Group g = group(r.opt("user_group_id"));
        User owner = self(g.ownerId);
        String name = r.opt("group_name");
        if (name.isEmpty()) {
            return fail("Please enter a group name");
        }
        if (g.isDefault && !name.equals(g.name)) {
            return fail("The default group cannot be renamed");
        }
        if (nameTaken(owner, name, g)) {
            return fail("You already have a group with this name");
        }
        Map<String, Map<String, Entry>> before = snapshot(owner);
        g.name = name;
        g.moreIds.clear();
        g.moreIds.addAll(groupIds(owner, r));
        Upload image = r.files.get("image");
        if (image != null) {
            g.image = "/app/images/" + storeImage("group_" + g.id, image);
        }
        recordChanges(owner, before);
        return ok("Group updated");
    }

    private JsonObject deleteGroup(BackendServer.Req r) {
        Group g = group(r.opt("group_id"));
        User owner = self(g.ownerId);
        if (g.isDefault) {
            return fail("The default group cannot be deleted");
        }
        Map<String, Map<String, Entry>> before = snapshot(owner);
        for (Share s : shares.values()) {
            if (g.id.equals(s.groupId)) {
                s.groupId = owner.defaultGroupId;
            }
        }
        groups.remove(g.id);
        recordChanges(owner, before);
        return ok("Group deleted");
    }

    // ---- sharing and invites ----

    private JsonObject shareVcf(BackendServer.Req r) {
        User me = self(r.opt("user_id"));
        Set<User> matched = new LinkedHashSet<>();
        if (r.json != null && r.json.get("emails") != null && r.json.get("emails").isJsonArray()) {
            for (JsonElement e : r.json.getAsJsonArray("emails")) {
                User u = byEmail(e.getAsString().trim());
                if (u != null) {
                    matched.add(u);
                }
            }
        }
        if (r.json != null && r.json.get("phones") != null && r.json.get("phones").isJsonArray()) {
            for (JsonElement e : r.json.getAsJsonArray("phones")) {
                JsonObject p = e.getAsJsonObject();
                String cc = str(p, "country_code");
                String number = str(p, "number");
                User u = byPhone(cc.isEmpty() ? "" : cc + number, number);
                if (u != null) {
                    matched.add(u);
                }
            }
        }
        matched.remove(me);
        if (matched.isEmpty()) {
            return fail("No user found");
        }
        for (User u : matched) {
            queue(u.id, "6", me.id, "");
        }
        return ok("Contact shared with " + matched.size() + (matched.size() == 1 ? " user" : " users"));
    }

    private JsonObject inviteUsers(BackendServer.Req r) {
        User me = self(r.opt("user_id"));
        int count = 0;
        for (String list : new String[]{"emails", "phones"}) {
            if (r.json != null && r.json.get(list) != null && r.json.get(list).isJsonArray()) {
                for (JsonElement e : r.json.getAsJsonArray(list)) {
                    JsonObject invite = new JsonObject();
                    invite.addProperty("user_id", me.id);
                    invite.add(list.equals("emails") ? "email" : "phone", e.deepCopy());
                    invites.add(invite);
                    count++;
                }
            }
        }
        if (count == 0) {
            return fail("Please choose someone to invite");
        }
        return ok("Invitation sent");
    }

    // ---- VCF backups ----

    private JsonObject uploadContact(BackendServer.Req r) {
        User me = self(r.opt("auth_token"));
        Upload file = r.files.get("vcfFile");
        if (file == null || file.data.length == 0) {
            return fail("No contact file received");
        }
        Vcf v = new Vcf();
        v.id = next("vcf");
        v.userId = me.id;
        v.fileName = "contact_" + v.id + ".vcf";
        v.date = System.currentTimeMillis();
        v.data = file.data;
        vcfs.put(v.id, v);
        me.backupStatus = "1";
        me.isVcf = "1";
        return ok("Contact backup uploaded");
    }

    private JsonObject vcfFileList(BackendServer.Req r) {
        User me = self(r.opt("auth_token"));
        List<Vcf> mine = new ArrayList<>();
        for (Vcf v : vcfs.values()) {
            if (v.userId.equals(me.id)) {
                mine.add(v);
            }
        }
        Collections.reverse(mine);
        JsonArray data = new JsonArray();
        for (Vcf v : mine) {
            JsonObject o = new JsonObject();
            o.addProperty("vcf_id", v.id);
            o.addProperty("file_name", v.fileName);
            o.addProperty("vcf_date", String.valueOf(v.date));
            data.add(o);
        }
        return ok(data.size() == 0 ? "No backups yet" : "Backups", data);
    }

    /** The raw bytes of one of the caller's backups; 404 (JSON) when it is not theirs. */
    synchronized byte[] exportContact(BackendServer.Req r) {
        begin("export_contact", r);
        Vcf v = vcfs.get(r.opt("vcf_id"));
        if (v == null || !v.userId.equals(r.opt("auth_token")) || !v.userId.equals(authUserId)) {
            throw new BackendServer.HttpError(404, "not_found", "Backup not found");
        }
        return v.data;
    }

    // ---- pages ----

    synchronized String page(String id) {
        String title;
        String body;
        if (id.equals("2")) {
            title = "Terms and Conditions";
            body = "<p>By using this app you agree to share only contact details that are yours, and to use the "
                    + "details others share with you only to keep in touch with them.</p>"
                    + "<p>You can change or withdraw what you share with anyone at any time.</p>";
        } else if (id.equals("4")) {
            title = "Privacy Policy";
            body = "<p>We keep your account details and the contact details you choose to share. Each friend sees "
                    + "only the details of the group or selection you gave them.</p>"
                    + "<p>Contact backups you upload are visible to you alone.</p>";
        } else {
            return null;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }
}
