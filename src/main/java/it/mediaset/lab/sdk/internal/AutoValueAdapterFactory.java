/*
 * Gson adapter factory that, for an abstract class, finds its generated implementation by name and
 * returns Gson's adapter for it; for any other type it returns null, so Gson tries its next
 * factory.
 */
package it.mediaset.lab.sdk.internal;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;

/**
 * Lets Gson read an abstract value class through its generated AutoValue_ implementation, which
 * sits in the same package.
 */
public final class AutoValueAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        // Interfaces are abstract as well, so they are excluded explicitly.
        if (!Modifier.isAbstract(rawType.getModifiers()) || rawType.isInterface()) return null;
        String name = rawType.getName();
        String packageName = name.substring(0, name.lastIndexOf('.') + 1);
        try {
            // Nested names swap $ for _: a.b.Outer$Inner resolves to a.b.AutoValue_Outer_Inner.
            Class<?> implementation = Class.forName(packageName + "AutoValue_" + name.substring(packageName.length()).replace('$', '_'));
            return (TypeAdapter<T>) gson.getAdapter(implementation);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
