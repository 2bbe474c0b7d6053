package com.valmetia.imemodule.view.preference;

import android.content.SharedPreferences;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * One typed value kept in SharedPreferences under {@link #getKey()}. Written in Java so that
 * Kotlin callers may read and write it both as {@code value} and as {@code getValue()} /
 * {@code setValue(v)}. Listeners hear every change of the key, whether it came from
 * {@link #setValue} or from a settings screen writing the SharedPreferences directly.
 */
public abstract class ManagedPreference<T> {
    protected final SharedPreferences sharedPreferences;
    private final String key;
    private final T defaultValue;
    private final Set<OnChangeListener<? super T>> listeners = new CopyOnWriteArraySet<>();

    protected ManagedPreference(SharedPreferences sharedPreferences, String key, T defaultValue) {
        this.sharedPreferences = sharedPreferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public abstract T getValue();

    public abstract void setValue(T value);

    public void registerOnChangeListener(OnChangeListener<? super T> listener) {
        listeners.add(listener);
    }

    public void unregisterOnChangeListener(OnChangeListener<? super T> listener) {
        listeners.remove(listener);
    }

    /** Called by the owner of the SharedPreferences when this key changed. */
    public void fireChange() {
        T value = getValue();
        for (OnChangeListener<? super T> listener : listeners) {
            listener.onChange(key, value);
        }
    }

    public interface OnChangeListener<T> {
        void onChange(String key, T value);
    }

    /** Stores a value as a string: enums store their name and decode it back. */
    public interface StringLikeCodec<T> {
        default String encode(T value) {
            return value.toString();
        }

        T decode(String raw);
    }

    public static class PBool extends ManagedPreference<Boolean> {
        public PBool(SharedPreferences sharedPreferences, String key, boolean defaultValue) {
            super(sharedPreferences, key, defaultValue);
        }

        @Override
        public Boolean getValue() {
            return sharedPreferences.getBoolean(getKey(), getDefaultValue());
        }

        @Override
        public void setValue(Boolean value) {
            sharedPreferences.edit().putBoolean(getKey(), value).apply();
        }
    }

    public static class PString extends ManagedPreference<String> {
        public PString(SharedPreferences sharedPreferences, String key, String defaultValue) {
            super(sharedPreferences, key, defaultValue);
        }

        @Override
        public String getValue() {
            return sharedPreferences.getString(getKey(), getDefaultValue());
        }

        @Override
        public void setValue(String value) {
            sharedPreferences.edit().putString(getKey(), value).apply();
        }
    }

    public static class PInt extends ManagedPreference<Integer> {
        public PInt(SharedPreferences sharedPreferences, String key, int defaultValue) {
            super(sharedPreferences, key, defaultValue);
        }

        @Override
        public Integer getValue() {
            return sharedPreferences.getInt(getKey(), getDefaultValue());
        }

        @Override
        public void setValue(Integer value) {
            sharedPreferences.edit().putInt(getKey(), value).apply();
        }
    }

    public static class PLong extends ManagedPreference<Long> {
        public PLong(SharedPreferences sharedPreferences, String key, long defaultValue) {
            super(sharedPreferences, key, defaultValue);
        }

        @Override
        public Long getValue() {
            return sharedPreferences.getLong(getKey(), getDefaultValue());
        }

        @Override
        public void setValue(Long value) {
            sharedPreferences.edit().putLong(getKey(), value).apply();
        }
    }

    public static class PFloat extends ManagedPreference<Float> {
        public PFloat(SharedPreferences sharedPreferences, String key, float defaultValue) {
            super(sharedPreferences, key, defaultValue);
        }

        @Override
        public Float getValue() {
            return sharedPreferences.getFloat(getKey(), getDefaultValue());
        }

        @Override
        public void setValue(Float value) {
            sharedPreferences.edit().putFloat(getKey(), value).apply();
        }
    }

    /** A value stored through its codec; a stored string the codec cannot read gives the default. */
    public static class PStringLike<T> extends ManagedPreference<T> {
        private final StringLikeCodec<T> codec;

        public PStringLike(SharedPreferences sharedPreferences, String key, T defaultValue, StringLikeCodec<T> codec) {
            super(sharedPreferences, key, defaultValue);
            this.codec = codec;
        }

        @Override
        public T getValue() {
            String raw = sharedPreferences.getString(getKey(), null);
            if (raw == null) return getDefaultValue();
            T decoded = codec.decode(raw);
            return decoded != null ? decoded : getDefaultValue();
        }

        @Override
        public void setValue(T value) {
            sharedPreferences.edit().putString(getKey(), codec.encode(value)).apply();
        }
    }
}
