/*
 * Builds an absolute URI from scheme, host, port, path and optional query parameters using
 * Spring's UriComponentsBuilder, and percent-encodes the components.
 */
package com.nhn.gameanvil.agent.util;

import java.net.URI;

import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

/**
 *  uri builder
 */
public class UriBuilderHelper {

    public static URI buildUri(String scheme, String host, int port, String path, MultiValueMap<String, String> queryParams) {

        final UriComponentsBuilder builder = UriComponentsBuilder.newInstance();

        builder.scheme(scheme).host(host).port(port).path(path);

        // A null or empty map adds no query string, so the URI ends at the path.
        if (!CollectionUtils.isEmpty(queryParams)) {
            builder.queryParams(queryParams);
        }

        // Encoding after build turns characters such as a space in the path or in a parameter
        // value into %20 in the result.
        return builder.build().encode().toUri();
    }
}
