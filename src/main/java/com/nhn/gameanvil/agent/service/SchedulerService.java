package com.nhn.gameanvil.agent.service;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import org.springframework.stereotype.Service;

/**
 *  watches the processes launched by the agent
 */
@Service
public class SchedulerService {
    // launched processes by the absolute path of their jar
    @Getter
    private final Map<File, Process> processes = new ConcurrentHashMap<>();

    /**
     * True if any live process was launched from a jar directly in this folder. Paths are compared
     * as strings, so give the folder as it was given at start.
     */
    public boolean isAlive(String path) {
        File folder = new File(path).getAbsoluteFile();
        return processes.entrySet().stream()
                .anyMatch(entry -> entry.getKey().getParentFile().equals(folder) && entry.getValue().isAlive());
    }
}
