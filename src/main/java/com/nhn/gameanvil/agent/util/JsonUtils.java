/*
 * Wraps one shared Jackson ObjectMapper for JSON validity checks, pretty-printing, and conversion
 * between objects and JSON text. The helpers report failure differently: isJson returns false,
 * prettify returns null, toJson and toPrettyJson return an empty string, and fromJson throws
 * IOException.
 */
package com.nhn.gameanvil.agent.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 *  jackson Json <-> object convert
 */
public class JsonUtils {
    /**
     * An ObjectMapper that is not reconfigured can be shared across threads, so this one static
     * instance serves every call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static boolean isJson(String content) {
        try {
            // Any exception while parsing counts as not JSON; the interceptor checks for empty
            // input before calling this.
            MAPPER.readTree(content);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String prettify(String content) {
        try {
            // Parsing into Object produces maps, lists and scalars, and Jackson's maps keep key
            // order, so the pretty output lists fields in their input order.
            final Object object = MAPPER.readValue(content, Object.class);
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(object);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static Object fromJson(String json, Class t) throws IOException {
        return MAPPER.readValue(json, t);
    }

    public static String toJson(Object obj) {
        String json = "";
        try {
            json = MAPPER.writeValueAsString(obj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return json;
    }
    public static String toPrettyJson(Object obj) {
        String json = "";
        try {
            json = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return json;
    }
}
