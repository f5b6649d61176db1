// Stand-in for the Firebase Realtime Database client (not served): the whole database is one tree in
// memory, started from firebase-database.json, which holds what the server holds before any client writes.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Unlike the Firebase client, this stub reaches no server: it starts from a bundled JSON resource
 * and keeps the whole tree in memory, so nothing written outlives the process.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    // Maps in the tree are never changed once built: a write builds new ones along its path.
    private Object root;
    private final List<Object[]> listeners = new ArrayList<>(); // {path, ValueEventListener}
    // The writes that the server makes when this client's connection ends, by path.
    final Map<List<String>, Object> onDisconnectWrites = new HashMap<>();

    private FirebaseDatabase(Object root) {
        this.root = root;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase-database.json")) {
                ByteArrayOutputStream json = new ByteArrayOutputStream();
                in.transferTo(json);
                instance = new FirebaseDatabase(fromJson(new JSONObject(json.toString("UTF-8"))));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("firebase-database.json", e);
            }
        }
        return instance;
    }

    /**
     * Firebase caches data on disk when this is enabled, but this stub ignores the flag and stores
     * nothing.
     */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    void write(List<String> path, Object value) {
        List<Runnable> calls = new ArrayList<>();
        synchronized (this) {
            Object before = root;
            root = with(root, path, 0, normalize(value));
            for (Object[] registration : listeners) {
                List<String> listened = (List<String>) registration[0];
                Object now = at(root, listened);
                if (!Objects.equals(at(before, listened), now))
                    calls.add(call((ValueEventListener) registration[1], now));
            }
        }
        for (Runnable call : calls) onMainThread(call);
    }

    void listen(List<String> path, ValueEventListener listener, boolean once) {
        Object now;
        synchronized (this) {
            if (!once) listeners.add(new Object[]{path, listener});
            now = at(root, path);
        }
        onMainThread(call(listener, now));
    }

    synchronized void stopListening(ValueEventListener listener) {
        for (Iterator<Object[]> it = listeners.iterator(); it.hasNext(); )
            if (it.next()[1] == listener) it.remove();
    }

    private static Runnable call(ValueEventListener listener, Object value) {
        return () -> listener.onDataChange(new DataSnapshot(value));
    }

    // Listeners are called on the main thread, as Firebase calls them.
    private static void onMainThread(Runnable call) {
        if (Looper.myLooper() == Looper.getMainLooper()) call.run();
        else new Handler(Looper.getMainLooper()).post(call);
    }

    static Object at(Object node, List<String> path) {
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    private static Object with(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        Map<String, Object> map = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = with(map.get(path.get(index)), path, index + 1, value);
        if (child == null) map.remove(path.get(index));
        else map.put(path.get(index), child);
        return map.isEmpty() ? null : map;
    }

    // Firebase keeps booleans, strings, whole numbers as Long, other numbers as Double, and maps.
    private static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                if (entry.getValue() != null) map.put(entry.getKey().toString(), normalize(entry.getValue()));
            return map.isEmpty() ? null : map;
        }
        // Other objects are stored as they are, where Firebase would turn a plain Java object into
        // a map of its properties.
        return value;
    }

    private static Object fromJson(Object json) throws JSONException {
        if (!(json instanceof JSONObject)) return normalize(json);
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJson(((JSONObject) json).get(key)));
        }
        return map;
    }
}
