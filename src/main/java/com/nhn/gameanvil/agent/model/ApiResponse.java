/*
 * Holds one answer: a result header from ResultCode.getHeader() and an optional JSON body, null on
 * failure.
 */
package com.nhn.gameanvil.agent.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.json.simple.JSONObject;

/**
 *  Http Response : header(result) and body
 */
@Getter
@AllArgsConstructor
public class ApiResponse {
    private final JSONObject header;
    private final JSONObject body;
}
