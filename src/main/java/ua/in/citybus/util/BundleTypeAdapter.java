/*
 * Converts between JSON objects and Android Bundles for Gson. Writing walks the Bundle's keys and
 * passes each non-null value to Gson by its runtime class, so nested values use whatever adapters
 * that Gson holds. Reading accepts only an object or null at the top. readObject and readValue
 * then recurse into each other: readValue turns one JSON value into a Java value, and readObject
 * stores it with the put method for its type.
 */
package ua.in.citybus.util;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a JSON object into a Bundle: strings, booleans, nested objects as Bundles, arrays as ArrayLists, and
 * numbers as int when integral and in range, long when integral and larger, double otherwise. Writes a Bundle
 * back the same way.
 */
class BundleTypeAdapter extends TypeAdapter<Bundle> {

    private final Gson gson;

    BundleTypeAdapter(BundleTypeAdapterFactory factory, Gson gson) {
        this.gson = gson;
    }

    @Override
    public void write(JsonWriter out, Bundle bundle) throws IOException {
        if (bundle == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        for (String key : bundle.keySet()) {
            out.name(key);
            Object value = bundle.get(key);
            // A null is written as JSON null rather than dropped, so the key survives; reading
            // stores it back as a null String.
            if (value == null) out.nullValue();
            else gson.toJson(value, value.getClass(), out);
        }
        out.endObject();
    }

    @Override
    public Bundle read(JsonReader in) throws IOException {
        switch (in.peek()) {
            case NULL:
                in.nextNull();
                return null;
            case BEGIN_OBJECT:
                return readObject(in);
            default:
                // Any other top-level token, such as an array or a bare number, fails with the
                // reader's path in the message.
                throw new IOException("expected an object at " + in.getPath());
        }
    }

    private Bundle readObject(JsonReader in) throws IOException {
        Bundle bundle = new Bundle();
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            Object value = readValue(in);
            // Only lists are left for the final branch, since readValue returns nothing else, so
            // its cast holds.
            if (value == null) bundle.putString(name, null);
            else if (value instanceof String) bundle.putString(name, (String) value);
            else if (value instanceof Integer) bundle.putInt(name, (Integer) value);
            else if (value instanceof Long) bundle.putLong(name, (Long) value);
            else if (value instanceof Double) bundle.putDouble(name, (Double) value);
            else if (value instanceof Boolean) bundle.putBoolean(name, (Boolean) value);
            else if (value instanceof Bundle) bundle.putBundle(name, (Bundle) value);
            else bundle.putSerializable(name, (ArrayList<?>) value);
        }
        in.endObject();
        return bundle;
    }

    private Object readValue(JsonReader in) throws IOException {
        switch (in.peek()) {
            case NULL:
                in.nextNull();
                return null;
            case BOOLEAN:
                return in.nextBoolean();
            case NUMBER:
                // Numbers are read as doubles and then narrowed: 3.0 becomes int 3, 3000000000 is
                // integral but above Integer.MAX_VALUE so becomes long, and 2.5 stays double;
                // infinity equals its own rint, hence the isInfinite check.
                double number = in.nextDouble();
                if (number == Math.rint(number) && !Double.isInfinite(number)) {
                    if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) return (int) number;
                    return (long) number;
                }
                return number;
            case BEGIN_OBJECT:
                return readObject(in);
            case BEGIN_ARRAY:
                ArrayList<Object> list = new ArrayList<>();
                in.beginArray();
                while (in.hasNext()) list.add(readValue(in));
                in.endArray();
                return list;
            default:
                return in.nextString();
        }
    }
}
