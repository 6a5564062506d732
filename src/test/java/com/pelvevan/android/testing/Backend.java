package com.pelvevan.android.testing;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvevan.android.util.PrefsManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import backend.BackendServer;

/** Starts the backend replacement on 127.0.0.1, points the app at it, and makes accounts there. */
public final class Backend {
    private final BackendServer server;
    private final String root;

    /**
     * The server is asked for port 0, so the real port is read back from it. root ends in a slash,
     * so paths are appended directly.
     */
    private Backend(BackendServer server) {
        this.server = server;
        this.root = "http://127.0.0.1:" + server.getPort() + "/";
        System.setProperty("api.root", root);
    }

    public static Backend start() {
        return new Backend(BackendServer.start("127.0.0.1", 0));
    }

    public void stop() {
        server.stop();
        // Clearing the property means nothing read after this still points at the stopped server's
        // address.
        System.clearProperty("api.root");
    }

    /** Posts JSON to app/api/<path> with an optional bearer token and returns the reply. */
    public JsonObject post(String path, String token, JsonObject body) throws Exception {
        return send(path, token, "application/json", body.toString());
    }

    /**
     * One POST per call, with the body written as UTF-8 before the response code is read.
     */
    private JsonObject send(String path, String token, String contentType, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(root + "app/api/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Codes of 400 and above are read from the error stream, so a refusal still returns its
        // JSON body.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // The \A delimiter makes next return the whole stream as one token. An empty body parses
        // as {}, and a reply that is not a JSON object fails in getAsJsonObject.
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JsonParser().parse(s.hasNext() ? s.next() : "{}").getAsJsonObject();
        }
    }

    /** Registers a user as the sign-up screen does and returns the login reply. */
    public JsonObject register(String username, String first, String last, String phone, String password) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("first_name", first);
        body.addProperty("last_name", last);
        // The email is derived from the username, so two registrations with one username also
        // share an email.
        body.addProperty("email", username + "@example.org");
        body.addProperty("country_code", "+1");
        body.addProperty("phone", phone);
        body.addProperty("password", password);
        body.addProperty("device_type", "2");
        body.addProperty("device_token", "test-device");
        body.addProperty("job_title", "");
        body.addProperty("company", "");
        JsonObject reply = post("registration", null, body);
        if (!"1".equals(reply.get("status").getAsString())) {
            throw new IllegalStateException("registration refused: " + reply);
        }
        return reply;
    }

    /** Stores a login reply as the sign-in screen does, so the app runs signed in as that user. */
    public static void signIn(Context context, JsonObject loginReply) {
        // The whole reply is stored as JSON text under "LoginResponse".
        PrefsManager.getInstance(context).putString("LoginResponse", loginReply.toString());
    }

    public static String token(JsonObject loginReply) {
        return loginReply.get("access_token").getAsString();
    }

    public static String userId(JsonObject loginReply) {
        return loginReply.getAsJsonObject("data").get("user_id").getAsString();
    }

    /** Posts text parts as multipart/form-data to app/api/<path> (e.g. edit_profile's "params") and returns the reply. */
    public JsonObject postParts(String path, String token, java.util.Map<String, String> parts) throws Exception {
        // Only text parts are written, each separated by CRLF. The body is closed by the boundary
        // followed by "--", and nanoTime makes each call's boundary differ.
        String boundary = "----test" + System.nanoTime();
        StringBuilder body = new StringBuilder();
        for (java.util.Map.Entry<String, String> part : parts.entrySet()) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(part.getKey()).append("\"\r\n\r\n").append(part.getValue()).append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        return send(path, token, "multipart/form-data; boundary=" + boundary, body.toString());
    }

    /** The other user's details as the asker's lookup gets them (request_type, is_sender, what is shared). */
    public JsonObject lookUp(JsonObject asker, JsonObject other) throws Exception {
        JsonObject body = new JsonObject();
        // The lookup is made with the asker's token, and ref_code and username are left empty.
        body.addProperty("user_id", userId(asker));
        body.addProperty("search_user_id", userId(other));
        body.addProperty("ref_code", "");
        body.addProperty("username", "");
        return post("search_user_details", token(asker), body).getAsJsonObject("data");
    }

    public static String defaultGroup(JsonObject loginReply) {
        return loginReply.getAsJsonObject("data").get("default_group_id").getAsString();
    }

    /** Makes two accounts friends: the sender shares its default group, the receiver accepts sharing nothing back. */
    public void befriend(JsonObject sender, JsonObject receiver) throws Exception {
        // An empty receiver group means the acceptance shares nothing back.
        befriend(sender, defaultGroup(sender), receiver, "");
    }

    /** The sender's request shares senderGroup, the receiver accepts sharing receiverGroup ("" for nothing). */
    public void befriend(JsonObject sender, String senderGroup, JsonObject receiver, String receiverGroup) throws Exception {
        // The request is sent with the sender's token and accepted with the receiver's token. In
        // the acceptance, from and to are swapped so that it names the original sender.
        JsonObject send = new JsonObject();
        send.addProperty("from_user_id", userId(sender));
        send.addProperty("to_user_id", userId(receiver));
        send.addProperty("user_group_id", senderGroup);
        JsonObject sent = post("send_friend_request", token(sender), send);
        if (!"1".equals(sent.get("status").getAsString())) {
            throw new IllegalStateException("friend request refused: " + sent);
        }
        JsonObject accept = new JsonObject();
        accept.addProperty("from_user_id", userId(receiver));
        accept.addProperty("to_user_id", userId(sender));
        accept.addProperty("user_group_id", receiverGroup);
        JsonObject accepted = post("accept_friend_request", token(receiver), accept);
        if (!"1".equals(accepted.get("status").getAsString())) {
            throw new IllegalStateException("acceptance refused: " + accepted);
        }
    }
}
