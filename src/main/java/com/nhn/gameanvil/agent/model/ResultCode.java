/*
 * Lists the agent's result codes and turns one into a JSON header with isSuccessful, resultCode
 * and resultMessage. A caller may first call args() to attach details. These are kept per thread
 * and consumed by the next getHeader() on that thread, so the two calls must run back to back on
 * one thread.
 */
package com.nhn.gameanvil.agent.model;

import java.util.Arrays;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.json.simple.JSONObject;

/**
 *  result codes of the agent's answers
 */
@Getter
@AllArgsConstructor
public enum ResultCode {
    SUCCESS(0, "success"),
    FILE_EXECUTE_INVALID_TYPE(-1001, "invalid type"),
    FILE_NOT_FOUND(-1002, "file not found"),
    FILE_EXECUTE_FAILED(-1003, "file execute failed"),
    PROCESS_NOT_RUNNING(-1004, "process is not running"),
    ADMIN_URL_EMPTY(-2001, "properties admin.url is empty"),
    DOWNLOAD_FAILED(-2002, "download failed"),
    ALARM_NOT_FOUND(-3001, "no alarm");

    // arguments of the current request's code, read by getHeader() on the same thread
    private static final ThreadLocal<Object[]> ARGS = new ThreadLocal<>();

    private final int code;
    private final String message;

    /**
     * Returns the shared enum constant itself, so the arguments can't live in the instance; they
     * wait in the thread-local until getHeader() runs.
     */
    public ResultCode args(Object... args) {
        ARGS.set(args);
        return this;
    }

    public JSONObject getHeader() {
        Object[] args = ARGS.get();
        // Clearing the slot keeps a later code on this pooled thread from inheriting these
        // arguments.
        ARGS.remove();

        JSONObject header = new JSONObject();
        header.put("isSuccessful", this == SUCCESS);
        header.put("resultCode", code);
        // Arguments are joined with commas after the message, e.g. FILE_NOT_FOUND.args(7, "x")
        // gives "file not found : 7, x".
        header.put("resultMessage", args == null ? message
                : message + " : " + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ")));
        return header;
    }
}
