/*
 * Decodes MessagePack bytes into a map of string keys to raw Value objects and turns single Values
 * into plain Java objects. createMessagePackMap reads the top-level map once, and callers then
 * pull entries with getObject. getObject converts only one level deep: nested maps come back as
 * Map<String, Value> through createMap and arrays as Value[], so deeper levels need further
 * getObject calls. Decoding and type failures are logged and yield null rather than propagating.
 */
package com.velralio.mobilesdk;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.msgpack.MessagePack;
import org.msgpack.MessageTypeException;
import org.msgpack.template.Template;
import org.msgpack.template.Templates;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueType;
import org.msgpack.unpacker.Unpacker;

/** @hide */
class MessagePackUtil {

    /**
     * Create MessagePack Map type data from byte type array.
     * @return Map<String, Value> MessagePack format data
     */
    static Map<String, Value> createMessagePackMap(byte[] bytes) {
        ByteArrayInputStream bai = new ByteArrayInputStream(bytes);
        Unpacker unpacker = new MessagePack().createUnpacker(bai);
        // The template requires the stream to start with a map whose keys are strings. Any other
        // top-level shape raises MessageTypeException, which is logged and gives a null result.
        Template messageTmpl = Templates.tMap(Templates.TString, Templates.TValue);
        Map<String, Value> messageMap = null;
        try {
            messageMap = (Map<String, Value>) unpacker.read(messageTmpl);
            return messageMap;
        } catch (MessageTypeException e) {
            RMLogger.e("createMessagePackMap", "catch MessageTypeException", e);
        } catch (IOException e) {
            RMLogger.e("createMessagePackMap", "catch IOException", e);
        }
        return null;
    }

    /**
     * Get data from MessagePack format data.
     * @param messageMap MessagePack format data
     */
    @SuppressWarnings("unchecked")
    static <T> T getObject(Map<String, Value> messageMap, String key) {
        if (null == messageMap || null == key) {
            return null;
        }
        Value value = messageMap.get(key);
        // The cast is unchecked, so T must match what getObject(Value) yields for that entry, for
        // example Long for an integer. Otherwise the caller gets a ClassCastException at
        // assignment. A missing key gives null, just like a nil value.
        return (T) getObject(value);
    }

    static Object getObject(Value value) {
        if (null == value) {
            return null;
        }
        try {
            ValueType type = value.getType();
            if (type == ValueType.NIL) {
                return null;
            } else if (type == ValueType.BOOLEAN) {
                return value.asBooleanValue().getBoolean();
            } else if (type == ValueType.INTEGER) {
                // Integers widen to Long and floats come back as Float, so a double value loses
                // precision; array elements stay as Value.
                return value.asIntegerValue().getLong();
            } else if (type == ValueType.FLOAT) {
                return value.asFloatValue().getFloat();
            } else if (type == ValueType.ARRAY) {
                return value.asArrayValue().getElementArray();
            } else if (type == ValueType.MAP) {
                return createMap(value.asMapValue());
            } else if (type == ValueType.RAW) {
                return value.asRawValue().getString();
            }
        } catch (MessageTypeException e) {
            RMLogger.e("getObject", "catch MessageTypeException", e);
        }
        // Types not handled above, and conversions that threw, end here as null.
        return null;
    }

    /**
     * Converts a MapValue to a map keyed by string.
     * @return converted map, or null if empty
     */
    private static Map<String, Value> createMap(MapValue mapValue) {
        if (null == mapValue) {
            return null;
        }
        // Entries arrive flattened as key, value, key, value, and each odd index i pairs with the
        // key at i - 1, so six elements give pairs (0,1), (2,3) and (4,5). Keys must be raw
        // strings; otherwise asRawValue throws MessageTypeException, which getObject catches. A
        // repeated key keeps its last value.
        Value[] valueEntries = mapValue.getKeyValueArray();
        // An empty map returns null, not an empty map.
        if (0 == valueEntries.length) {
            return null;
        }
        Map<String, Value> map = new HashMap<>();
        for (int i = 0; i < valueEntries.length; i++) {
            if (i % 2 != 0) {
                String key = valueEntries[i - 1].asRawValue().getString();
                Value value = valueEntries[i];
                map.put(key, value);
            }
        }
        return map;
    }
}
