/*
 * Request body naming the instance, type and jar location to stop.
 */
package com.nhn.gameanvil.agent.model;

import lombok.Data;

@Data
public class StopRequest {
    private String instanceId;
    private String type;
    private String path;
    private String fileName;
}
