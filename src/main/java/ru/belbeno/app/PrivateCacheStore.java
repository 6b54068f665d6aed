/*
 * Keeps an encrypted offline cache for one account, holding profile, orders and conversations,
 * plus a separate encrypted drafts file; both live in the no-backup files directory. Every
 * non-private method is static synchronized. Each mutating method sanitises its input into
 * allow-listed fields, loads the whole JSON root, checks that the stored scope equals the caller's
 * 64-hex-character scope, and writes the whole root back. Both files are AES/GCM encrypted with an
 * Android Keystore key that only a write creates. setScope must run first for an account, because
 * the other mutators throw "Changed account" until the root carries that scope.
 */
package ru.belbeno.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state lives in the two files and the keystore entry, so the class holds no instance data.
 * The synchronized static methods serialise read-modify-write cycles within one process.
 */
final class PrivateCacheStore {
    private static final String KEY_ALIAS = "belbeno_private_offline_v1";
    /**
     * Caps the plaintext JSON size on both write and read. The on-disk check adds 128 bytes for
     * the header and tag: 4 magic, 1 length, 12 IV and 16 tag bytes total 33, which fits inside
     * that margin.
     */
    private static final int MAX_BYTES = 32 * 1024 * 1024;
    /**
     * Written first in every file, and a mismatch on read is treated as corruption.
     */
    private static final int MAGIC = 0x5A5A4331;

    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "private-offline-v1.enc"));
    }
    /**
     * The default root shape: no profile, an empty chat list, and savedAt 0 to mark nothing as
     * stored. Orders and drafts keys are added later only by the methods that need them.
     */
    private static JSONObject empty(String scope) throws Exception {
        JSONObject root = new JSONObject();
        root.put("scope", scope).put("savedAt", 0L).put("profile", JSONObject.NULL).put("chats", new JSONArray());
        return root;
    }
    /**
     * Reads pass false, so a missing key throws and the caller discards the file instead of making
     * a key that could never decrypt it. Only writes pass true.
     */
    private static SecretKey key(boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        if (!create) throw new IllegalStateException("Missing key");
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Randomized encryption is required, so the keystore picks the IV on each encryption, and
        // writeFile must store that IV next to the ciphertext.
        generator.init(new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }
    static synchronized JSONObject read(Context context) { return readFile(context, file(context)); }
    private static AtomicFile draftFile(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "private-drafts-v1.enc"));
    }
    /**
     * Every failure path ends in the catch below: the file is deleted and an empty guest root is
     * returned, so callers never see an exception from reading.
     */
    private static JSONObject readFile(Context context, AtomicFile file) {
        try {
            // A missing file is a normal first-run case and reads as guest. This is also why
            // drafts() must replace the guest scope with the expected one.
            if (!file.getBaseFile().exists()) return empty("guest");
            if (file.getBaseFile().length() > MAX_BYTES + 128L) throw new IllegalStateException("Size");
            byte[] encoded = file.readFully();
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded));
            // The fields are parsed in the order writeFile emits them: magic int, IV length byte,
            // IV bytes, then ciphertext with the GCM tag appended.
            if (input.readInt() != MAGIC) throw new IllegalStateException("Format");
            int ivLength = input.readUnsignedByte();
            if (ivLength != 12) throw new IllegalStateException("IV");
            byte[] iv = new byte[ivLength];
            input.readFully(iv);
            // On a ByteArrayInputStream, available() is exactly the number of bytes left, so this
            // takes everything after the IV as ciphertext.
            byte[] ciphertext = new byte[input.available()];
            input.readFully(ciphertext);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the tag GCM appends by default on encryption. If the
            // key or data changed, doFinal throws and the file is deleted.
            cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, iv));
            byte[] plain = cipher.doFinal(ciphertext);
            if (plain.length > MAX_BYTES) throw new IllegalStateException("Size");
            JSONObject root = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            // A decrypted root whose scope is not 64 lowercase hex characters, such as "guest", is
            // rejected, so a stored file always belongs to a real account.
            if (!validScope(root.optString("scope"))) throw new IllegalStateException("Scope");
            return root;
        } catch (Exception error) { file.delete(); try { return empty("guest"); } catch (Exception fallbackError) { return new JSONObject(); } }
    }
    private static void write(Context context, JSONObject root) throws Exception { writeFile(context, root, file(context)); }
    /**
     * Serialises, size-checks and encrypts the whole root before touching the file. An oversized
     * root therefore throws without changing what is on disk.
     */
    private static void writeFile(Context context, JSONObject root, AtomicFile file) throws Exception {
        byte[] plain = root.toString().getBytes(StandardCharsets.UTF_8);
        if (plain.length > MAX_BYTES) throw new IllegalArgumentException("Size");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the keystore generates one; it is read back from the cipher for the
        // header.
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        byte[] ciphertext = cipher.doFinal(plain);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        output.writeInt(MAGIC);
        output.writeByte(cipher.getIV().length);
        output.write(cipher.getIV());
        output.write(ciphertext);
        output.flush();
        FileOutputStream target = null;
        try {
            // AtomicFile writes to a new file and swaps it in on finishWrite. On failWrite the
            // previous contents stay readable, and the error is rethrown to the caller.
            target = file.startWrite();
            target.write(bytes.toByteArray());
            file.finishWrite(target);
        } catch (Exception error) {
            if (target != null) file.failWrite(target);
            throw error;
        }
    }
    /**
     * Deleting the keystore entry as well makes any leftover ciphertext undecryptable. The next
     * write then generates a fresh key.
     */
    static synchronized void clear(Context context) {
        file(context).delete();
        draftFile(context).delete();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS);
        } catch (Exception ignored) {}
    }
    /**
     * Accepts exactly 64 characters of lowercase hex, for example a SHA-256 digest in lowercase
     * hex. Null, uppercase or shorter strings are rejected.
     */
    private static boolean validScope(String scope) { return scope != null && scope.matches("[a-f0-9]{64}"); }

    /** Prepares the cache for the currently signed-in account. Guest mode deliberately keeps no data. */
    static synchronized JSONObject setScope(Context context, String scope) throws Exception {
        // Guest switching wipes both files and the key and returns an in-memory guest root.
        // Nothing is written, so the next read also yields guest.
        if ("guest".equals(scope)) {
            clear(context);
            return empty("guest");
        }
        if (!validScope(scope)) throw new IllegalArgumentException("Scope");
        // read() never throws, so an unreadable cache arrives here as a guest root and fails the
        // comparison below. It is then reset for this scope.
        JSONObject root = read(context);
        if (!scope.equals(root.optString("scope"))) {
            // A different scope means a different local account; do not reveal stale data.
            clear(context);
            root = empty(scope);
            // An empty root is written right away, so the following matching() calls for this
            // scope succeed.
            write(context, root);
        }
        return root;
    }

    /**
     * Shared guard for every mutator. Callers must already hold the expected scope, and a root
     * reset by another account or by corruption makes them throw instead of writing into it.
     */
    private static JSONObject matching(Context context, String expectedScope) throws Exception {
        if (!validScope(expectedScope)) throw new IllegalArgumentException("Scope");
        JSONObject root = read(context);
        if (!expectedScope.equals(root.optString("scope"))) throw new IllegalStateException("Changed account");
        return root;
    }

    /**
     * Requires the main cache to match the scope first; otherwise this throws even when a drafts
     * file exists. A drafts file with another scope comes back as an empty root for the expected
     * scope.
     */
    static synchronized JSONObject drafts(Context context, String expectedScope) throws Exception {
        matching(context, expectedScope);
        JSONObject root = readFile(context, draftFile(context));
        return expectedScope.equals(root.optString("scope")) ? root : empty(expectedScope);
    }

    static synchronized void saveDraft(
        Context context,
        String expectedScope,
        String conversationId,
        String text
    ) throws Exception {
        // Conversation ids follow the same 1 to 100 character rule used for chat ids. Text is
        // limited to 16000 characters before trimming.
        if (conversationId == null || !conversationId.matches("[A-Za-z0-9_-]{1,100}")
            || text == null || text.length() > 16000) {
            throw new IllegalArgumentException("Draft");
        }
        JSONObject root = drafts(context, expectedScope);
        JSONObject drafts = root.optJSONObject("drafts");
        if (drafts == null) drafts = new JSONObject();
        // A blank or whitespace-only text counts as deleting the draft, not saving an empty one.
        if (text.trim().isEmpty()) drafts.remove(conversationId);
        else {
            drafts.put(conversationId, new JSONObject()
                .put("text", text)
                .put("savedAt", System.currentTimeMillis()));
        }
        // Keep the file bounded by evicting the oldest drafts.
        while (drafts.length() > 100 || drafts.toString().length() > 256_000) {
            // Linear scan for the smallest savedAt. An entry that is not an object counts as 0, so
            // it is evicted first; on ties the first key found wins, because the comparison is
            // strict.
            String oldest = null;
            long oldestAt = Long.MAX_VALUE;
            var keys = drafts.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Both limits must hold after eviction. For example, with 101 drafts one pass
                // removes the oldest, and the loop repeats while the serialised text still exceeds
                // 256000 characters.
                long value = drafts.optJSONObject(key) == null
                    ? 0L
                    : drafts.optJSONObject(key).optLong("savedAt");
                if (value < oldestAt) {
                    oldest = key;
                    oldestAt = value;
                }
            }
            // Guards against an endless loop if no key was found, which cannot happen while the
            // object is non-empty but keeps the loop bounded.
            if (oldest == null) break;
            drafts.remove(oldest);
        }
        root.put("drafts", drafts);
        // The root returned by drafts() already carries the expected scope, so the stored drafts
        // file passes the readFile scope check next time.
        writeFile(context, root, draftFile(context));
    }

    /** Stores a sanitised snapshot of the signed-in account's orders without overwriting chat data. */
    static synchronized JSONObject replaceOrders(
        Context context,
        String expectedScope,
        JSONArray source
    ) throws Exception {
        // Every order is validated before the cache is read, so one bad entry throws and leaves
        // stored orders untouched.
        if (source == null || source.length() > 100) throw new IllegalArgumentException("Orders");
        JSONArray orders = new JSONArray();
        for (int index = 0; index < source.length(); index++) {
            JSONObject value = source.getJSONObject(index);
            JSONObject order = new JSONObject();
            String id = text(value, "id", 100, true);
            if (!id.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("Order ID");
            order.put("id", id);
            for (String key : new String[] {
                "number",
                "title",
                "profileName",
                "clientName",
                "status",
                "date",
                "time",
                "address"
            }) {
                // Missing fields become empty strings. A non-string value or an over-long one
                // (over 500 for address, over 200 for the rest) rejects the whole batch.
                order.put(key, text(value, key, "address".equals(key) ? 500 : 200, false));
            }
            order.put("viewAsProvider", value.optBoolean("viewAsProvider"));
            String type = text(value, "orderType", 30, false);
            // Optional enum-like fields are dropped silently when unknown, unlike the text fields
            // above, which throw.
            if (type.matches("direct|booking|board|board_response|quiz")) order.put("orderType", type);
            String confirmationSide = text(value, "confirmationSide", 30, false);
            if (confirmationSide.matches("client|provider")) {
                order.put("confirmationSide", confirmationSide);
            }
            String conversationId = text(value, "conversationId", 100, false);
            if (conversationId.matches("[A-Za-z0-9_-]{1,100}")) {
                order.put("conversationId", conversationId);
            }
            // A missing amount defaults to NaN, which fails isFinite, so the key is simply
            // omitted. The same happens to negative values or values above one billion.
            double amount = value.optDouble("amount", Double.NaN);
            if (Double.isFinite(amount) && amount >= 0 && amount <= 1_000_000_000) {
                order.put("amount", amount);
            }
            orders.put(order);
        }
        JSONObject root = matching(context, expectedScope);
        // Only orders and their timestamp are replaced; profile and chats in the same root stay as
        // they were.
        root.put("orders", orders).put("ordersSavedAt", System.currentTimeMillis());
        write(context, root);
        return root;
    }

    /**
     * Trims before the length check, so "  abc  " with max 3 passes as "abc". A required field
     * that is blank after trimming throws.
     */
    private static String text(JSONObject value, String key, int max, boolean required) throws Exception {
        Object raw = value.opt(key);
        if (raw == null || raw == JSONObject.NULL) {
            if (required) throw new IllegalArgumentException("Field");
            return "";
        }
        if (!(raw instanceof String)) throw new IllegalArgumentException("Field");
        String text = ((String) raw).trim();
        if (text.length() > max || (required && text.isEmpty())) throw new IllegalArgumentException("Field");
        return text;
    }

    /** Stores only allow-listed profile metadata. */
    static synchronized JSONObject updateProfile(Context context, String expectedScope, JSONObject profile) throws Exception {
        if (profile == null) throw new IllegalArgumentException("Profile");
        JSONObject safe = new JSONObject();
        safe.put("name", text(profile, "name", 160, true))
            .put("bio", text(profile, "bio", 500, false))
            .put("city", text(profile, "city", 120, false));
        String role = text(profile, "role", 20, false);
        // Any role other than provider or admin, including a missing one, is stored as client.
        safe.put("role", "provider".equals(role) || "admin".equals(role) ? role : "client");
        JSONObject root = matching(context, expectedScope);
        root.put("profile", safe).put("savedAt", System.currentTimeMillis());
        write(context, root);
        return root;
    }

    /**
     * Upserts one conversation without discarding other entries. History not flagged as complete
     * is merged with the cached messages.
     */
    static synchronized JSONObject upsertChat(Context context, String expectedScope, JSONObject chat) throws Exception {
        if (chat == null) throw new IllegalArgumentException("Chat");
        JSONObject safe = new JSONObject();
        String id = text(chat, "id", 100, true);
        if (!id.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("ID");
        safe.put("id", id).put("title", text(chat, "title", 160, true));
        JSONArray sourceMessages = chat.optJSONArray("messages");
        // A missing messages array throws, so callers must always send one, even an empty one.
        if (sourceMessages == null || sourceMessages.length() > 4000) throw new IllegalArgumentException("Messages");
        JSONArray messages = new JSONArray();
        for (int index = 0; index < sourceMessages.length(); index++) {
            JSONObject source = sourceMessages.getJSONObject(index);
            JSONObject message = new JSONObject();
            message.put("id", text(source, "id", 100, false))
                .put(
                    "text",
                    text(source, "text", 20_000, false)
                ).put(
                    "senderName",
                    text(source, "senderName", 120, false)
                );
            Object sentAt = source.opt("sentAt");
            if (!(sentAt instanceof Number)) throw new IllegalArgumentException("Date");
            long sentAtValue = ((Number) sentAt).longValue();
            // Accepts times up to 86400000 ms (one day) past the device clock; zero, negative and
            // further-future timestamps reject the chat.
            if (sentAtValue <= 0 || sentAtValue > System.currentTimeMillis() + 86_400_000L) throw new IllegalArgumentException("Date");
            message.put("sentAt", sentAtValue);
            if (!(source.opt("sentByMe") instanceof Boolean)) throw new IllegalArgumentException("Sender");
            message.put("sentByMe", source.getBoolean("sentByMe"))
                .put("senderId", text(source, "senderId", 100, false));
            String role = text(source, "senderRole", 20, false);
            // Unknown or empty sender roles fall back to client, as in updateProfile.
            if (!"system".equals(role) && !"provider".equals(role)) role = "client";
            message.put("senderRole", role);
            message.put("isRead", source.optBoolean("isRead", false))
                .put("readAt", text(source, "readAt", 100, false))
                .put("emptyContent", source.optBoolean("emptyContent", false))
                .put("editedAt", text(source, "editedAt", 100, false));
            JSONArray attachments = source.optJSONArray("attachments");
            if (attachments != null && attachments.length() <= 20
                    && attachments.toString().length() <= 24_000) {
                // Re-parsing the serialised array yields a separate copy of the attachments.
                // Arrays over 20 items or 24000 characters are dropped without failing the
                // message.
                message.put("attachments", new JSONArray(attachments.toString()));
            }
            messages.put(message);
        }
        safe.put("messages", messages).put("savedAt", System.currentTimeMillis());
        // Scope is checked only after all messages pass validation, so a rejected chat never reads
        // or rewrites the cache.
        JSONObject root = matching(context, expectedScope);
        JSONArray priorChats = root.optJSONArray("chats");
        JSONObject prior = null;
        if (priorChats != null) {
            for (int index = 0; index < priorChats.length(); index++) {
                JSONObject candidate = priorChats.getJSONObject(index);
                if (id.equals(candidate.optString("id"))) {
                    prior = candidate;
                    break;
                }
            }
        }
        // Merge validated sender avatar data URLs from the cached and incoming chat, bounded in total size.
        JSONObject senderAvatars = new JSONObject();
        // Cached avatars are applied before incoming ones, so a new image for the same sender
        // replaces the old one.
        for (JSONObject source : new JSONObject[] {prior, chat}) {
            if (source == null) continue;
            JSONObject avatars = source.optJSONObject("senderAvatars");
            if (avatars == null) continue;
            var keys = avatars.keys();
            while (keys.hasNext()) {
                String senderId = keys.next();
                String image = avatars.optString(senderId);
                // Entries failing the id, 14000-character or data-URL pattern checks are skipped
                // rather than rejected.
                if (!senderId.matches("[A-Za-z0-9_-]{1,100}") || image.length() > 14_000
                    || !image.matches("data:image/(jpeg|png|webp|avif);base64,[A-Za-z0-9+/]+={0,2}")) continue;
                Object previous = senderAvatars.opt(senderId);
                senderAvatars.put(senderId, image);
                // If adding this image pushes the whole map past 64000 characters, it is undone,
                // restoring any earlier image for that sender. Later, smaller images can still
                // fit.
                if (senderAvatars.toString().length() > 64_000) {
                    if (previous == null) senderAvatars.remove(senderId);
                    else senderAvatars.put(senderId, previous);
                }
            }
        }
        safe.put("senderAvatars", senderAvatars);
        boolean explicitComplete = chat.optBoolean("complete", false);
        // With complete true, the incoming list fully replaces the cached messages. Otherwise the
        // two are merged, and a chat with no cached row keeps only the incoming list.
        if (!explicitComplete && prior != null) {
            // Merge with the cached messages by key, keeping the newest 4000 ordered by send time.
            JSONArray priorMessages = prior.optJSONArray("messages");
            // Keys come from messageKey; an incoming message with the same key replaces the cached
            // one.
            LinkedHashMap<String, JSONObject> merged = new LinkedHashMap<>();
            if (priorMessages != null) {
                for (int index = 0; index < priorMessages.length(); index++) {
                    JSONObject old = priorMessages.getJSONObject(index);
                    merged.put(messageKey(old), old);
                }
            }
            for (int index = 0; index < messages.length(); index++) {
                JSONObject fresh = messages.getJSONObject(index);
                merged.put(messageKey(fresh), fresh);
            }
            java.util.ArrayList<JSONObject> ordered = new java.util.ArrayList<>(merged.values());
            // Java's List.sort is stable, so messages with equal sentAt keep their insertion
            // order, cached before new.
            ordered.sort((left, right) -> Long.compare(left.optLong("sentAt"), right.optLong("sentAt")));
            messages = new JSONArray();
            // Keeps the newest 4000. For 4100 merged messages, first is 100, so indices 100 to
            // 4099 remain.
            int first = Math.max(0, ordered.size() - 4000);
            for (int index = first; index < ordered.size(); index++) messages.put(ordered.get(index));
        }
        safe.put("messages", messages);
        // An explicit complete false clears the flag. A cached true carries over only when the
        // incoming chat has no complete key at all.
        safe.put("complete", explicitComplete
            || (prior != null && prior.optBoolean("complete") && !chat.has("complete")));
        if (prior != null) {
            // Keep the list summary fields of the cached row.
            for (String key : new String[] {
                "lastMessage",
                "lastMessageAt",
                "unreadCount",
                "archived",
                "presentation"
            }) {
                // Safe has none of these keys yet, so list summary data written by
                // replaceConversations survives an upsert.
                if (prior.has(key)) safe.put(key, prior.get(key));
            }
        }
        // Put the upserted conversation first, but retain other cached rows.
        JSONArray chats = new JSONArray().put(safe);
        if (priorChats != null) {
            // The list is capped at 500 rows including the upserted one, so rows past the cap at
            // the end are dropped.
            for (int index = 0; index < priorChats.length() && chats.length() < 500; index++) {
                JSONObject candidate = priorChats.getJSONObject(index);
                if (!id.equals(candidate.optString("id"))) chats.put(candidate);
            }
        }
        root.put("chats", chats).put("savedAt", System.currentTimeMillis());
        write(context, root);
        return root;
    }

    /**
     * Messages without an id are keyed by sentAt, sender flag and text. For example, 1700:true:hi
     * makes identical id-less resends collapse into one.
     */
    private static String messageKey(JSONObject message) {
        String id = message.optString("id");
        return id.isEmpty()
            ? message.optLong("sentAt") + ":" + message.optBoolean("sentByMe") + ":"
                + message.optString("text")
            : id;
    }

    /**
     * Replaces the conversation list. Unlike a per-chat upsert, this prunes rows that are no
     * longer returned for this account, while preserving the cached messages of remaining ones.
     */
    static synchronized JSONObject replaceConversations(
        Context context,
        String expectedScope,
        JSONArray conversations
    ) throws Exception {
        // Nothing is written if any row fails: every throw below happens before the write.
        if (conversations == null || conversations.length() > 500) {
            throw new IllegalArgumentException("Conversations");
        }
        JSONObject root = matching(context, expectedScope);
        JSONArray priorChats = root.optJSONArray("chats");
        // The map holds the cached row objects themselves; reused rows are updated in place,
        // keeping their messages, avatars and complete flag.
        HashMap<String, JSONObject> prior = new HashMap<>();
        if (priorChats != null) {
            for (int index = 0; index < priorChats.length(); index++) {
                JSONObject old = priorChats.getJSONObject(index);
                prior.put(old.optString("id"), old);
            }
        }
        JSONArray chats = new JSONArray();
        HashSet<String> seen = new HashSet<>();
        for (int index = 0; index < conversations.length(); index++) {
            JSONObject source = conversations.getJSONObject(index);
            String id = text(source, "id", 100, true);
            // HashSet.add returns false for a repeated id, so duplicate rows reject the whole
            // list.
            if (!id.matches("[A-Za-z0-9_-]+") || !seen.add(id)) {
                throw new IllegalArgumentException("ID");
            }
            JSONObject chat = prior.get(id);
            if (chat == null) {
                chat = new JSONObject();
                chat.put("messages", new JSONArray()).put("savedAt", 0L);
            }
            // unreadCount is clamped, for example -3 becomes 0 and 12000 becomes 9999. A missing
            // lastMessageAt becomes 0, and a negative value also becomes 0.
            chat.put("id", id)
                .put("title", text(source, "title", 160, true))
                .put("lastMessage", text(source, "lastMessage", 500, false))
                .put("lastMessageAt", Math.max(0L, source.optLong("lastMessageAt")))
                .put("unreadCount", Math.max(0, Math.min(9999, source.optInt("unreadCount"))))
                .put("archived", source.optBoolean("archived"));
            // Keep only allow-listed presentation fields.
            JSONObject presentation = source.optJSONObject("presentation");
            // When presentation is missing or over 24000 characters, a reused row keeps its
            // earlier presentation; a new row has none.
            if (presentation != null && presentation.toString().length() <= 24_000) {
                JSONObject safe = new JSONObject();
                for (String key : new String[] {
                    "type",
                    "source_type",
                    "profile_id",
                    "client_id",
                    "provider_id",
                    "is_team_chat",
                    "is_group_chat",
                    "member_count",
                    "team_access",
                    "viewer_message_count",
                    "active_order_count",
                    "profiles",
                    "other_participant",
                    "order_requests",
                    "event_group",
                    "order",
                    "classified_thread"
                }) {
                    // Values are copied as-is, so nested objects such as profiles or order are not
                    // filtered further.
                    if (presentation.has(key)) safe.put(key, presentation.get(key));
                }
                chat.put("presentation", safe);
            }
            chats.put(chat);
        }
        // Cached rows whose ids are missing from the new list are dropped here, along with their
        // messages.
        root.put("chats", chats)
            .put("listSavedAt", System.currentTimeMillis())
            .put("savedAt", System.currentTimeMillis());
        write(context, root);
        return root;
    }

    /**
     * An id that matches no row, or a null id, leaves the list unchanged, but the root is still
     * rewritten.
     */
    static synchronized JSONObject removeChat(Context context, String expectedScope, String chatId) throws Exception {
        JSONObject root = matching(context, expectedScope);
        JSONArray source = root.optJSONArray("chats");
        JSONArray chats = new JSONArray();
        if (source != null) {
            for (int index = 0; index < source.length(); index++) {
                JSONObject chat = source.getJSONObject(index);
                if (!chat.optString("id").equals(chatId)) chats.put(chat);
            }
        }
        root.put("chats", chats);
        write(context, root);
        return root;
    }
}
