/*
 * Keeps cookies in a java.net in-memory store that answers every lookup, and mirrors them into
 * mSaved, a map from a name|domain|path key to a JSON record. add, remove and removeAll update
 * both and then rewrite the whole map as one JSON array string in SharedPreferences. The
 * constructor reads that string back through load, so cookies saved in an earlier run are in
 * memory before the first request. Every public method is synchronized on the store.
 */
package com.cynefen.myptyoga.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cookie store kept in memory and mirrored to SharedPreferences, so the server sessions survive
 * a restart of the app. Expired cookies are dropped when loading.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String PREFS_NAME = "cookie_store";
    private static final String KEY_COOKIES = "cookies";

    /**
     * Does all cookie matching and lookup; mSaved only records what must be written back after a
     * restart.
     */
    private final CookieStore mStore = new CookieManager().getCookieStore();
    // cookie key -> saved form (uri, fields, absolute expiry or -1 for a session cookie)
    private final Map<String, JSONObject> mSaved = new LinkedHashMap<String, JSONObject>();
    private final SharedPreferences mPrefs;

    public PersistentCookieStore(Context c) {
        mPrefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        load();
    }

    /**
     * Two cookies with the same name, domain and path share a key, so a newer one replaces the
     * saved record of the older. A null domain or path appears as the text null inside the key.
     */
    private static String getKey(HttpCookie cookie) {
        return cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    private void load() {
        long lNow = System.currentTimeMillis();
        try {
            // With nothing saved yet the default "[]" gives an empty array, so the first run loads
            // no cookies.
            JSONArray arr = new JSONArray(mPrefs.getString(KEY_COOKIES, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jObj = arr.getJSONObject(i);
                long lExpiry = jObj.getLong("expiry");
                // An expiry of -1 marks a session cookie, which never expires by time and so is
                // restored on every start.
                if (lExpiry != -1 && lExpiry <= lNow) {
                    continue;
                }
                HttpCookie cookie = new HttpCookie(jObj.getString("name"), jObj.getString("value"));
                // A null domain or path is dropped from the JSON when the record is built, so
                // optString's null default restores it as null.
                cookie.setDomain(jObj.optString("domain", null));
                cookie.setPath(jObj.optString("path", null));
                cookie.setSecure(jObj.getBoolean("secure"));
                cookie.setVersion(jObj.getInt("version"));
                // Turns the stored absolute expiry back into remaining seconds: saved at T with
                // max-age 3600 gives expiry T+3,600,000 ms; loaded 600,000 ms later, max-age
                // becomes 3000.
                cookie.setMaxAge(lExpiry == -1 ? -1 : (lExpiry - lNow) / 1000);
                mStore.add(new URI(jObj.getString("uri")), cookie);
                mSaved.put(getKey(cookie), jObj);
            }
        } catch (JSONException | URISyntaxException e) {
            // A bad record or URI ends the loop there: records already read stay loaded, later
            // ones are not, and the next save writes only what mSaved holds.
            MLog.e("PersistentCookieStore", "load cookies failed: " + e.getMessage());
        }
    }

    private void save() {
        // The whole map is rewritten on each call; apply commits to disk in the background.
        mPrefs.edit().putString(KEY_COOKIES, new JSONArray(mSaved.values()).toString()).apply();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        mStore.add(uri, cookie);
        String strKey = getKey(cookie);
        // With a null uri there is nothing to re-add the cookie under on the next load, so it is
        // kept in memory only.
        if (cookie.getMaxAge() == 0 || uri == null) {
            // max-age 0 deletes the cookie
            mSaved.remove(strKey);
        } else {
            try {
                JSONObject jObj = new JSONObject();
                jObj.put("uri", uri.toString());
                jObj.put("name", cookie.getName());
                jObj.put("value", cookie.getValue());
                jObj.put("domain", cookie.getDomain());
                jObj.put("path", cookie.getPath());
                jObj.put("secure", cookie.getSecure());
                jObj.put("version", cookie.getVersion());
                // Max-age is relative seconds, so it is stored as an absolute time in ms: max-age
                // 3600 at T becomes T+3,600,000; a negative max-age means a session cookie.
                jObj.put("expiry", cookie.getMaxAge() < 0 ? -1
                        : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
                mSaved.put(strKey, jObj);
            } catch (JSONException e) {
                MLog.e("PersistentCookieStore", "save cookie failed: " + e.getMessage());
            }
        }
        // Runs even after a removal or a failed record, so preferences always match mSaved.
        save();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return mStore.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return mStore.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return mStore.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean bRet = mStore.remove(uri, cookie);
        // Saves only when a saved record was actually dropped; the return value comes from the
        // in-memory store.
        if (mSaved.remove(getKey(cookie)) != null) {
            save();
        }
        return bRet;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean bRet = mStore.removeAll();
        mSaved.clear();
        save();
        return bRet;
    }
}
