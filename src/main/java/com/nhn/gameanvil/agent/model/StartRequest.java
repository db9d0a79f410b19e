/*
 * Request body for launching a jar: instance, type, jar location, config argument and JVM options.
 */
package com.nhn.gameanvil.agent.model;

import lombok.Data;

@Data
public class StartRequest {
    private String instanceId;
    private String type;
    private String path;
    private String fileName;
    private String config;
    private String vmOption;
}
