/*
 * Keeps a bounded, validated list of saved profiles as one JSON snapshot string in private shared
 * preferences, tied to a scope that is either the word guest or a 64-character hex value. replace
 * validates and stores a whole new list, read reloads and revalidates whatever is stored, retain
 * filters the stored list down to given ids, and setScope switches scope and drops the snapshot
 * when the scope changes. The public methods that touch storage are synchronized on the class, so
 * the read-then-write inside retain and setScope cannot interleave with another such call. Every
 * stored profile is rebuilt by validateProfiles from allowed fields only.
 */
package ru.belbeno.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SavedProfilesStore {
    /**
     * Upper bound on profiles in a snapshot and on ids passed to retain; larger arrays are
     * rejected outright, not truncated.
     */
    static final int MAX_PROFILES = 50;

    private static final String PREFERENCES = "belbeno_saved_profiles";
    /**
     * Preference key holding the serialized snapshot; SCOPE holds the scope last set by setScope.
     */
    private static final String SNAPSHOT = "snapshot_v1";
    private static final String SCOPE = "scope_v1";
    /**
     * Character limit for the serialized snapshot, checked when writing in replace and again when
     * reading, so an oversized stored value reads as empty.
     */
    private static final int MAX_SNAPSHOT_LENGTH = 1_800_000;
    private SavedProfilesStore() {}

    /**
     * Validates input into a fresh list, stamps it with the current time and writes it
     * synchronously; a validation failure throws before storage is touched, leaving the previous
     * snapshot in place. Returns the snapshot as stored.
     */
    static synchronized JSONObject replace(Context context, JSONArray input) throws JSONException {
        JSONArray profiles = validateProfiles(input);
        JSONObject snapshot = new JSONObject();
        snapshot.put("savedAt", System.currentTimeMillis());
        snapshot.put("profiles", profiles);
        String serialized = snapshot.toString();
        if (serialized.length() > MAX_SNAPSHOT_LENGTH) throw new JSONException("Snapshot too large");
        // commit returns false when the write fails, and that is turned into an exception so the
        // caller is not handed a snapshot that was never saved.
        if (!context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(SNAPSHOT, serialized).commit()) {
            throw new JSONException("Storage unavailable");
        }
        return snapshot;
    }

    /**
     * Returns the stored snapshot after re-running validation, or an empty object with no profiles
     * key when nothing is stored, the value is too long, or any stored profile fails validation;
     * one bad entry empties the whole result.
     */
    static synchronized JSONObject read(Context context) {
        JSONObject empty = new JSONObject();
        try {
            String raw = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(SNAPSHOT, null);
            if (raw == null || raw.length() > MAX_SNAPSHOT_LENGTH) return empty;
            JSONObject stored = new JSONObject(raw);
            JSONObject snapshot = new JSONObject();
            snapshot.put("profiles", validateProfiles(stored.getJSONArray("profiles")));
            long savedAt = stored.optLong("savedAt", 0L);
            // savedAt is kept only if positive and not later than the current clock, so a stored
            // time ahead of the device clock is dropped rather than passed on.
            if (savedAt > 0 && savedAt <= System.currentTimeMillis()) snapshot.put("savedAt", savedAt);
            return snapshot;
        } catch (JSONException | ClassCastException ignored) {
            return empty;
        }
    }

    /**
     * Accepts only guest or exactly 64 lowercase hex characters. Switching to a different scope
     * clears the snapshot in the same commit, so profiles saved under one scope are not read under
     * another; setting the current scope again writes nothing. Returns the snapshot now visible.
     */
    static synchronized JSONObject setScope(Context context, String scope) throws JSONException {
        if (scope == null || !scope.matches("(?:guest|[a-f0-9]{64})")) {
            throw new JSONException("Invalid scope");
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String current = preferences.getString(SCOPE, null);
        if (!scope.equals(current) && !preferences.edit().putString(SCOPE, scope).remove(SNAPSHOT).commit()) {
            throw new JSONException("Storage unavailable");
        }
        return read(context);
    }

    /**
     * Keeps only stored profiles whose id appears in input, after checking every id: a string,
     * trimmed, 1 to 100 characters, no control characters. Unknown ids are ignored and duplicates
     * collapse in the set. Example: stored ids a, b, c with input [b, z] leaves only b.
     */
    static synchronized JSONObject retain(Context context, JSONArray input) throws JSONException {
        if (input == null || input.length() > MAX_PROFILES) {
            throw new JSONException("Too many ids");
        }
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < input.length(); index++) {
            Object value = input.get(index);
            if (!(value instanceof String)) throw new JSONException("Invalid id");
            String id = ((String) value).trim();
            if (id.isEmpty() || id.length() > 100 || id.matches("(?s).*\\p{Cntrl}.*")) {
                throw new JSONException("Invalid id");
            }
            ids.add(id);
        }
        // Works on the revalidated snapshot from read, so an unreadable store gives an empty
        // retained list, which is then written back; savedAt carries over unchanged.
        JSONObject snapshot = read(context);
        JSONArray profiles = snapshot.optJSONArray("profiles");
        JSONArray retained = new JSONArray();
        if (profiles != null) {
            for (int index = 0; index < profiles.length(); index++) {
                JSONObject profile = profiles.getJSONObject(index);
                if (ids.contains(profile.getString("id"))) retained.put(profile);
            }
        }
        snapshot.put("profiles", retained);
        if (!context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(SNAPSHOT, snapshot.toString()).commit()) {
            throw new JSONException("Storage unavailable");
        }
        return snapshot;
    }

    /**
     * Builds a new array of sanitized profiles, copying only known fields; id, name and url are
     * required, and any invalid field other than image throws and rejects the whole list. Ids must
     * be unique across the array.
     */
    private static JSONArray validateProfiles(JSONArray input) throws JSONException {
        if (input == null || input.length() > MAX_PROFILES) throw new JSONException("Too many profiles");
        JSONArray result = new JSONArray();
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < input.length(); index++) {
            JSONObject source = input.getJSONObject(index);
            JSONObject profile = new JSONObject();
            String id = text(source, "id", 100, true);
            String name = text(source, "name", 160, true);
            String url = text(source, "url", 200, true);
            if (!isProfileUrl(url) || !ids.add(id)) throw new JSONException("Invalid profile");
            profile.put("id", id);
            profile.put("name", name);
            profile.put("url", url);
            // An image that is too long or is not a base64 data URL of an allowed type is silently
            // dropped instead of failing the profile.
            String image = source.optString("image", "");
            if (image.length() <= 28_000 && image.matches("data:image/(jpeg|png|webp|avif);base64,[A-Za-z0-9+/]+={0,2}")) {
                profile.put("image", image);
            }
            copyText(source, profile, "city", 120);
            copyText(source, profile, "address", 240);
            copyText(source, profile, "description", 500);
            // Phone may contain digits, plus, parentheses, spaces, dots and hyphens; separators
            // are stripped and the rest must be an optional leading plus and 5 to 15 digits.
            // Example: +7 (900) 123-45-67 is stored as +79001234567.
            String phone = text(source, "phone", 40, false);
            if (!phone.isEmpty()) {
                if (!phone.matches("[+0-9() .-]{5,40}")) throw new JSONException("Invalid phone");
                String digits = phone.replaceAll("[() .-]", "");
                if (!digits.matches("\\+?[0-9]{5,15}")) throw new JSONException("Invalid phone");
                profile.put("phone", digits);
            }
            // priceFrom must be a whole, non-negative number up to one billion; 0 passes but is
            // not stored, and 1500.0 is stored as 1500.
            if (source.has("priceFrom") && !source.isNull("priceFrom")) {
            Object value = source.get("priceFrom");
            if (!(value instanceof Number)) throw new JSONException("Invalid price");
            double price = ((Number) value).doubleValue();
            if (!Double.isFinite(price) || price < 0 || price > 1_000_000_000d || price != Math.floor(price)) {
                throw new JSONException("Invalid price");
            }
            if (price > 0) profile.put("priceFrom", (long) price);
            }
            result.put(profile);
        }
        return result;
    }

    /**
     * Optional text is copied only when it is non-empty after trimming.
     */
    private static void copyText(JSONObject source, JSONObject target, String key, int maxLength) throws JSONException {
        String value = text(source, key, maxLength, false);
        if (!value.isEmpty()) target.put(key, value);
    }

    /**
     * Reads a string field, treating an absent key and JSON null alike; non-strings, text over
     * maxLength after trimming, empty required text, and control characters other than newline and
     * tab all throw.
     */
    private static String text(JSONObject source, String key, int maxLength, boolean required) throws JSONException {
        Object value = source.has(key) && !source.isNull(key) ? source.get(key) : null;
        if (value == null) {
            if (required) throw new JSONException("Missing field");
            return "";
        }
        if (!(value instanceof String)) throw new JSONException("Invalid field");
        String result = ((String) value).trim();
        if (result.length() > maxLength || required && result.isEmpty()) throw new JSONException("Invalid field");
        for (int index = 0; index < result.length(); index++) {
            char character = result.charAt(index);
            if (Character.isISOControl(character) && character != '\n' && character != '\t') {
                throw new JSONException("Invalid field");
            }
        }
        return result;
    }

    /**
     * Accepts only https URLs on the fixed catalog host, with no query or fragment and a single
     * path segment of 1 to 160 characters starting with a letter or digit, excluding a set of
     * reserved names such as /api or /login. Any parse exception yields false.
     */
    static boolean isProfileUrl(String value) {
        if (value == null || value.length() > 200) return false;
        try {
            Uri parsed = Uri.parse(value);
            String path = parsed.getEncodedPath();
            return "https".equals(parsed.getScheme())
                && "catalog.example".equals(parsed.getEncodedAuthority())
                && parsed.getEncodedQuery() == null
                && parsed.getEncodedFragment() == null
                && path != null
                && path.matches("/[a-zA-Z0-9][a-zA-Z0-9_-]{0,159}")
                && !path.matches("/(api|admin|auth|id|login|register|logout|settings|messages|orders)");
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
