/*
 * Fetches a jar over HTTP with the injected RestTemplate and writes it to disk. The source is
 * either the admin console at AdminUrl or a given URI with an auth token. Both paths build a URI
 * and headers and hand them to save(), which does the GET, creates missing folders and writes the
 * body. Client and I/O errors become DOWNLOAD_FAILED carrying the error message.
 */
package com.nhn.gameanvil.agent.service;

import com.nhn.gameanvil.agent.model.ResultCode;
import com.nhn.gameanvil.agent.service.common.AdminUrl;
import com.nhn.gameanvil.agent.util.UriBuilderHelper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 *  download jars from the admin console or from a uri (object storage)
 */
@Service
public class DeployService {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private RestTemplate restTemplate;

    public ResultCode download(String type, String instanceId, String path, String fileName) {
        // Admin downloads need the URL set at startup; an empty one is reported as ADMIN_URL_EMPTY
        // before any request is made.
        if (!StringUtils.hasText(AdminUrl.get())) {
            return ResultCode.ADMIN_URL_EMPTY;
        }

        URI adminUri = URI.create(AdminUrl.get());
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>();
        queryParams.add("instanceId", instanceId);
        URI uri = UriBuilderHelper.buildUri(adminUri.getScheme(), adminUri.getHost(), adminUri.getPort(),
                "/download/" + type + "/" + fileName, queryParams);
        return save(uri, new HttpHeaders(), new File(path, fileName));
    }

    public ResultCode downloadFromUri(String path, String downloadUri, String token) {
        URI uri = URI.create(downloadUri);
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Auth-Token", token);
        // The file is named after the last URI path segment, e.g. /bucket/test.jar is saved as
        // test.jar inside path.
        String fileName = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
        return save(uri, headers, new File(path, fileName));
    }

    private ResultCode save(URI uri, HttpHeaders headers, File file) {
        try {
            byte[] body = restTemplate.exchange(uri, HttpMethod.GET, new HttpEntity<>(headers), byte[].class).getBody();
            // Folders are created only after the request returns, so a failed request leaves the
            // disk unchanged; a null body writes an empty file.
            file.getAbsoluteFile().getParentFile().mkdirs();
            Files.write(file.toPath(), body == null ? new byte[0] : body);
            logger.info("Download {} : {}", uri, file);
            return ResultCode.SUCCESS;
        } catch (RestClientException | IOException e) {
            return ResultCode.DOWNLOAD_FAILED.args(e.getMessage());
        }
    }
}
