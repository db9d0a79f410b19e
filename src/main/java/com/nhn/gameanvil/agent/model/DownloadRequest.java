/*
 * Request body naming a target folder, a URI to fetch and an auth token.
 */
package com.nhn.gameanvil.agent.model;

import lombok.Data;

@Data
public class DownloadRequest {
    private String path;
    private String downloadUri;
    private String token;
}
