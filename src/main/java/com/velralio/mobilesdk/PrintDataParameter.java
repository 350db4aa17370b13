/*
 * Maps PrintDataKey instances to values of the key's type, checking each value with the key's
 * validate before storing it. Keys are compared by identity, since PrintDataKey does not override
 * equals or hashCode. Lookups therefore work only with the same key object, such as
 * PrintDataKey.PASSWORD.
 */
package com.velralio.mobilesdk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PrintDataParameter {

	private static final String INVALID_KEY_MESSAGE = "key must not be null.";
	private static final String INVALID_DATA_MESSAGE = "data must not be null.";

	private Map<PrintDataKey<?>, Object> mParams = new HashMap<>();

    /**
     * キーに対応する設定内容を取得します。指定されたキーに対して設定内容が未指定の場合、nullが戻ります。
     * 
     * @param key
     * @return 指定したキーに対応する設定内容
     * @exception IllegalArgumentException keyがnullの場合
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T get(@Nonnull PrintDataKey<T> key) {
        if (key == null) {
            throw new IllegalArgumentException(INVALID_KEY_MESSAGE);
        }

        // The cast matches because put only stores a T under a PrintDataKey<T>; a key that was
        // never set returns null.
        return (T) mParams.get(key);
    }

    /**
     * 各設定値に対する設定内容を設定します。
     * 
     * @param key
     *            設定キー
     * @param data
     *            設定内容
     * @exception IllegalArgumentException keyがnull
     * @exception IllegalArgumentException dataがnull
     * @exception IllegalArgumentException dataが不正な値を指定した場合
     */
    public <T> void put(@Nonnull PrintDataKey<T> key, @Nullable T data) {
    	if (key == null) {
            throw new IllegalArgumentException(INVALID_KEY_MESSAGE);
        }

    	// null data is rejected before validate runs.
    	if (data == null) {
    		throw new IllegalArgumentException(INVALID_DATA_MESSAGE);
    	}

    	// validate sets the key's last error message, which is read on the next line, so these two
    	// calls must stay in this order.
    	if (!key.validate(data)) {
    		throw new IllegalArgumentException(key.getLastErrorMessage());
    	}

        // Replaces any earlier value under the same key.
        mParams.put(key, data);
    }

    @Nonnull
    public Set<PrintDataKey<?>> keySet() {
    	// Returns a copy, so callers cannot change mParams through it.
    	return new HashSet<>(mParams.keySet());
    }

    public <T> boolean containsKey(PrintDataKey<T> key) {
    	// A null key returns false here, whereas get and put throw.
    	if (key == null) {
    		return false;
    	}

    	return mParams.containsKey(key);
    }

    boolean isEmpty() {
    	return mParams.isEmpty();
    }
}
