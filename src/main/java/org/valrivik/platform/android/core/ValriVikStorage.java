package org.valrivik.platform.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;

import java.util.ArrayList;
import java.util.List;

import org.valrivik.platform.android.io.ThriftySerializer;

/**
 * A plugin's persistent storage: a preferences file of its own. Subclasses have a public no-arg
 * constructor and are made by GlobalContext.createOrGetStorage.
 */
public abstract class ValriVikStorage {

    /**
     * Null until attach runs; every read and write goes through it.
     */
    private SharedPreferences prefs;

    void attach(Context context, String name) {
        // The name is the preferences file, so each name is a separate storage.
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Lists of Thrift structs in this storage.
     */
    public class ThriftyStorage<T> {

        private final ThriftySerializer<T> serializer;

        public ThriftyStorage(Adapter<T, ? extends StructBuilder<T>> adapter) {
            serializer = new ThriftySerializer<>(adapter);
        }

        /**
         * A new list each time, which the caller may change.
         */
        public List<T> getList(String key, List<T> defaultValue) {
            // The default is returned only when the key was never written; a stored empty list
            // reads back as an empty list.
            String stored = prefs.getString(key, null);
            if (stored == null) {
                return defaultValue;
            }
            List<T> list = new ArrayList<>();
            // Stored as items in Base64 without line breaks, each followed by a comma, e.g.
            // "QUJD,REVG,". Base64 has no comma, so splitting cannot cut an item; the empty piece
            // after the last comma is skipped.
            for (String item : stored.split(",")) {
                if (!item.isEmpty()) {
                    list.add(serializer.fromByteArray(Base64.decode(item, Base64.NO_WRAP)));
                }
            }
            return list;
        }

        public void putList(String key, List<T> list) {
            StringBuilder stored = new StringBuilder();
            for (T item : list) {
                stored.append(Base64.encodeToString(serializer.toByteArray(item), Base64.NO_WRAP)).append(',');
            }
            prefs.edit().putString(key, stored.toString()).apply();
        }
    }
}
