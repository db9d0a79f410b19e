/*
 * Launches a jar as a separate java process, stops it and deletes files. Live processes are
 * tracked in SchedulerService's map, keyed by the jar's absolute path. start() puts the process
 * there and stop() takes it out with the same key, so both must resolve path and fileName to the
 * same file.
 */
package com.nhn.gameanvil.agent.service;

import com.nhn.gameanvil.agent.model.ResultCode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 *  start, stop and clear game-server and test jars
 */
@Service
public class JarExecutorService {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private SchedulerService schedulerService;

    public ResultCode start(String type, String instanceId, String path, String fileName, String vmOption, String config) {
        File jar = new File(path, fileName).getAbsoluteFile();
        if (!jar.isFile()) {
            return ResultCode.FILE_NOT_FOUND.args(jar);
        }

        List<String> command = new ArrayList<>();
        command.add("java");
        if (StringUtils.hasText(vmOption)) {
            // JVM options are split on runs of whitespace, e.g. " -Xmx64m  -Dx=1" gives two
            // arguments.
            command.addAll(Arrays.asList(vmOption.trim().split("\\s+")));
        }
        command.add("-jar");
        command.add(jar.getPath());
        // Config goes in as one program argument after the jar, e.g. java -Xmx64m -jar
        // /dir/game.jar cfg; an empty config is left out.
        if (StringUtils.hasLength(config)) {
            command.add(config);
        }

        File logFolder = new File(path, "log");
        logFolder.mkdirs();
        try {
            // The process runs in path, with stderr merged into stdout and appended to
            // log/<instanceId>.log, so restarts keep earlier output.
            Process process = new ProcessBuilder(command)
                    .directory(new File(path))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(logFolder, instanceId + ".log")))
                    .start();
            // A second start of the same jar replaces the map entry, and the earlier process is no
            // longer tracked.
            schedulerService.getProcesses().put(jar, process);
            logger.info("Start {} {} : {}", type, instanceId, command);
            return ResultCode.SUCCESS;
        } catch (IOException e) {
            return ResultCode.FILE_EXECUTE_FAILED.args(e.getMessage());
        }
    }

    @SneakyThrows
    public ResultCode stop(String type, String instanceId, String path, String fileName) {
        File jar = new File(path, fileName).getAbsoluteFile();
        // The entry is removed even if the process already exited, so a dead process is reported
        // once as PROCESS_NOT_RUNNING and then forgotten.
        Process process = schedulerService.getProcesses().remove(jar);
        if (process == null || !process.isAlive()) {
            return ResultCode.PROCESS_NOT_RUNNING.args(jar);
        }

        process.destroy();
        // A normal termination gets up to 10 seconds before the process is killed forcibly and
        // waited on.
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        logger.info("Stop {} {} : {}", type, instanceId, jar);
        return ResultCode.SUCCESS;
    }

    public ResultCode clearFile(String serviceId, String path, String fileName) {
        File file = new File(path, fileName);
        // delete() returns false both for a missing file and for one it cannot remove; both are
        // reported as FILE_NOT_FOUND.
        if (!file.delete()) {
            return ResultCode.FILE_NOT_FOUND.args(file);
        }
        logger.info("Clear file {} : {}", serviceId, file);
        return ResultCode.SUCCESS;
    }
}
