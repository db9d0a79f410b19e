/*
 * Keeps the latest alarm reported under each id in a concurrent map, so a new report for an id
 * replaces the old one. Alarms can be read by id, which leaves them in place, or drained all at
 * once by getListAndRemove().
 */
package com.nhn.gameanvil.agent.service;

import com.nhn.gameanvil.agent.model.ApiResponse;
import com.nhn.gameanvil.agent.model.ResultCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;
import org.springframework.stereotype.Service;

/**
 *  keeps the latest alarm that each instance reported
 */
@Service
public class AlarmService {
    private final Map<String, JSONObject> alarms = new ConcurrentHashMap<>();

    public ResultCode addAlarm(String id, int code, String message) {
        JSONObject alarm = new JSONObject();
        alarm.put("id", id);
        alarm.put("code", code);
        alarm.put("message", message);
        alarms.put(id, alarm);
        return ResultCode.SUCCESS;
    }

    public ApiResponse getAlarm(String id) {
        JSONObject alarm = alarms.get(id);
        if (alarm == null) {
            // An unknown id gives ALARM_NOT_FOUND with the id in its message and no body.
            return new ApiResponse(ResultCode.ALARM_NOT_FOUND.args(id).getHeader(), null);
        }
        return new ApiResponse(ResultCode.SUCCESS.getHeader(), alarm);
    }

    public ApiResponse getListAndRemove() {
        List<JSONObject> alarmList = new ArrayList<>();
        for (String id : alarms.keySet()) {
            // remove returns null if another caller drained this id first, so each stored alarm
            // object is handed to one caller at most.
            JSONObject alarm = alarms.remove(id);
            if (alarm != null) {
                alarmList.add(alarm);
            }
        }

        JSONObject json = new JSONObject();
        json.put("alarmList", alarmList);
        return new ApiResponse(ResultCode.SUCCESS.getHeader(), json);
    }
}
