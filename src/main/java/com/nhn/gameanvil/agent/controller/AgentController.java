/*
 * Exposes the agent's HTTP endpoints and hands each one to a service. Instance start, stop and
 * file clearing go to JarExecutorService, downloads to DeployService, log listing and reading to
 * LogService, and alarms to AlarmService. Start, stop and clear-file accept only the types
 * "server" and "test"; any other type yields FILE_EXECUTE_INVALID_TYPE without calling the
 * service. Start and stop each come in two forms, query parameters on GET and a JSON body on POST,
 * with the same checks. Log and alarm queries return the service's ApiResponse unchanged, while
 * the other handlers build one from a ResultCode header.
 */
package com.nhn.gameanvil.agent.controller;

import com.nhn.gameanvil.agent.model.ResultCode;
import com.nhn.gameanvil.agent.model.ApiResponse;
import com.nhn.gameanvil.agent.model.DownloadRequest;
import com.nhn.gameanvil.agent.model.StartRequest;
import com.nhn.gameanvil.agent.model.StopRequest;
import com.nhn.gameanvil.agent.service.AlarmService;
import com.nhn.gameanvil.agent.service.DeployService;
import com.nhn.gameanvil.agent.service.JarExecutorService;
import com.nhn.gameanvil.agent.service.LogService;
import com.nhn.gameanvil.agent.service.SchedulerService;

import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 *  Http Request 관련 Controller
 */
@RestController
public class AgentController {
    @Autowired
    private JarExecutorService jarExecutorService;

    @Autowired
    private DeployService deployService;

    @Autowired
    private LogService logService;

    @Autowired
    private SchedulerService schedulerService;

    @Autowired
    private AlarmService alarmService;

    @GetMapping(value = "/heartbeat")
    public ApiResponse heartbeat() {
        // Answers without consulting any service, so it only shows that the agent process itself
        // responds.
        return new ApiResponse(ResultCode.SUCCESS.getHeader(), null);
    }

    @GetMapping(value = "/heartbeat/instance")
    public ApiResponse instanceHeartbeat(@RequestParam("path") String path) {
        JSONObject json = new JSONObject();
        // The header is SUCCESS even when the instance is not alive; the alive state is carried
        // only in the isAlive field from SchedulerService.
        json.put("isAlive", schedulerService.isAlive(path));
        return new ApiResponse(ResultCode.SUCCESS.getHeader(), json);
    }

    @GetMapping(value = "/start/{instanceId}")
    public ApiResponse startByPath(@PathVariable("instanceId") String instanceId
            ,@RequestParam("type") String type
            ,@RequestParam("path") String path
            ,@RequestParam("fileName") String fileName
            ,@RequestParam("config") String config
            ,@RequestParam("vmOption") String vmOption) {
        ResultCode resultCode;

        // The match is case-sensitive, so "Server" is rejected, and the rejected type is placed
        // into the result through args.
        if(!(type.equals("server") || type.equals("test"))) {
            resultCode = ResultCode.FILE_EXECUTE_INVALID_TYPE.args(type);
        } else {
            // The service takes vmOption before config, which is the reverse of the query
            // parameter order.
            resultCode = jarExecutorService.start(type, instanceId, path, fileName, vmOption, config);
        }

        return new ApiResponse(resultCode.getHeader(), null);
    }

    @PostMapping(value = "/start/instance")
    public ApiResponse startInstance(@RequestBody StartRequest request) {
        ResultCode resultCode;

        // Applies the same type rule as the GET form to the type in the JSON body.
        if(!(request.getType().equals("server") || request.getType().equals("test"))) {
            resultCode = ResultCode.FILE_EXECUTE_INVALID_TYPE.args(request.getType());
        } else {
            resultCode = jarExecutorService.start(request.getType(), request.getInstanceId(), request.getPath(), request.getFileName(), request.getVmOption(), request.getConfig());
        }

        return new ApiResponse(resultCode.getHeader(), null);
    }

    @GetMapping(value = "/stop/{instanceId}")
    public ApiResponse stopByPath(@PathVariable("instanceId") String instanceId
                                  ,@RequestParam("type") String type
                                  ,@RequestParam("path") String path
                                  ,@RequestParam("fileName") String fileName) {
        ResultCode resultCode;

        if(!(type.equals("server") || type.equals("test"))) {
            resultCode = ResultCode.FILE_EXECUTE_INVALID_TYPE.args(type);
        } else {
            resultCode = jarExecutorService.stop(type, instanceId,path, fileName);
        }

        return new ApiResponse(resultCode.getHeader(), null);
    }

    @PostMapping(value = "/stop/instance")
    public ApiResponse stopInstance(@RequestBody StopRequest request) {
        ResultCode resultCode;

        if(!(request.getType().equals("server") || request.getType().equals("test"))) {
            resultCode = ResultCode.FILE_EXECUTE_INVALID_TYPE.args(request.getType());
        } else {
            resultCode = jarExecutorService.stop(request.getType(), request.getInstanceId(), request.getPath(), request.getFileName());
        }

        return new ApiResponse(resultCode.getHeader(), null);
    }

    @GetMapping(value = "/clear-file/{serviceId}")
    public ApiResponse clearFile(@PathVariable("serviceId") String serviceId
            ,@RequestParam("type") String type
            ,@RequestParam("path") String path
            ,@RequestParam("fileName") String fileName) {
        ResultCode resultCode;

        if(!(type.equals("server") || type.equals("test"))) {
            resultCode = ResultCode.FILE_EXECUTE_INVALID_TYPE.args(type);
        } else {
            // The type is checked but not passed on; clearFile receives only serviceId, path and
            // fileName.
            resultCode = jarExecutorService.clearFile(serviceId, path, fileName);
        }

        return new ApiResponse(resultCode.getHeader(), null);
    }

    @GetMapping("/download/{instanceId}")
    public ApiResponse download(@PathVariable("instanceId") String instanceId
            ,@RequestParam("type") String type
            ,@RequestParam("path") String path
            ,@RequestParam("fileName") String fileName) {
        // Unlike start and stop, the type is not checked here and goes straight to DeployService.
        final ResultCode result = deployService.download(type, instanceId, path, fileName);
        return new ApiResponse(result.getHeader(), null);
    }

    @PostMapping(value = "/download/instance")
    public ApiResponse downloadInstance(@RequestBody DownloadRequest request) {
        // Only path, download URI and token are taken from the body; no instance id or type is
        // passed.
        final ResultCode result = deployService.downloadFromUri(request.getPath(), request.getDownloadUri(), request.getToken());
        return new ApiResponse(result.getHeader(), null);
    }

    @GetMapping(value = "/log/{instanceId}/get-file-list")
    public ApiResponse logFileList(@PathVariable("instanceId") String instanceId
            ,@RequestParam("type") String type
            ,@RequestParam("path") String path) {
        return logService.getFileList(instanceId, type, path);
    }

    @GetMapping(value = "/log/{instanceId}/get-file")
    public ApiResponse logFile(@PathVariable("instanceId") String instanceId
            ,@RequestParam("type") String type
            ,@RequestParam("path") String path
            ,@RequestParam("logFileName") String logFileName
            ,@RequestParam("offset") String strOffset) {
        // The offset arrives as text and is parsed here, so a non-numeric value throws
        // NumberFormatException before LogService runs.
        return logService.getFile(instanceId, type, path, logFileName, Long.parseLong(strOffset));
    }

    @GetMapping(value = "/log/{instanceId}/get-file-size")
    public ApiResponse logFileSize(@PathVariable("instanceId") String instanceId
            ,@RequestParam("type") String type
            ,@RequestParam("path") String path
            ,@RequestParam("logFileName") String logFileName) {
        return logService.getFileSize(instanceId, type, path, logFileName);
    }

    @GetMapping(value = "/alarm")
    public ApiResponse alarm(@RequestParam("id") String id
            ,@RequestParam("code") int code
            ,@RequestParam("message") String message) {
        // Because code is bound as an int, a non-numeric code fails parameter binding before
        // addAlarm is reached.
        final ResultCode result = alarmService.addAlarm(id, code, message);
        return new ApiResponse(result.getHeader(), null);
    }

    @GetMapping(value = "/alarm/get")
    public ApiResponse getAlarm(@RequestParam("id") String id) {
        return alarmService.getAlarm(id);
    }

    @GetMapping(value = "/alarm/get-list")
    public ApiResponse getListAlarm() {
        return alarmService.getListAndRemove();
    }
}
