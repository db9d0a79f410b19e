/*
 * Logs each outgoing RestTemplate call. URI and status code are logged at debug level, and the
 * full request and response, with headers and JSON bodies pretty-printed, at trace level.
 * intercept logs the request, passes it on to the execution chain, then reads the whole response
 * body for logging before returning the same response. The body can still be read afterwards
 * because AgentApplication pairs this interceptor with a buffering request factory.
 */
package com.nhn.gameanvil.agent.interceptor;

import com.nhn.gameanvil.agent.util.JsonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 *  http log Interceptor
 */
public class LoggingHttpInterceptor implements ClientHttpRequestInterceptor {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] bytes, ClientHttpRequestExecution execution) throws IOException {
        logger.debug("Request to: {}", request.getURI());
        // The request is logged before it is sent, so it appears in the log even when execute
        // throws.
        logRequest(request, bytes);

        final ClientHttpResponse response = execution.execute(request, bytes);

        logger.debug("Response code: {}", response.getRawStatusCode());
        // The response body is read in full even when trace logging is off, because logResponse
        // does not check the log level.
        logResponse(response);

        return response;
     }

    /**
     *  logging client Request
     */
    @SneakyThrows
    private void logRequest(HttpRequest request, byte[] body) {
        //base
        logger.trace("============================= Request Begin =============================");
        logger.trace("URI           : {}", request.getURI());
        logger.trace("Method        : {}", request.getMethod());
        logger.trace("Headers       : {}", request.getHeaders() );

        //request body
        String stringBody = new String(body, "UTF-8");

        // Empty bodies, such as those of GET requests, skip JSON parsing; a JSON body is reprinted
        // on its own lines after a line break, and any other text is logged as is.
        if ( !stringBody.isEmpty() && JsonUtils.isJson(stringBody) ) {
            stringBody = System.lineSeparator() + JsonUtils.prettify(stringBody);
        }

        logger.trace("Request Body  : {}", stringBody);
        logger.trace("============================== Request End ==============================");
    }

    /**
     *  logging client Response
     */
    @SneakyThrows
    private void logResponse(ClientHttpResponse response) {
        StringBuilder inputStringBuilder = new StringBuilder();
        // getBody and readLine can throw IOException, which @SneakyThrows lets escape without a
        // throws clause.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getBody(), StandardCharsets.UTF_8));
        String line = bufferedReader.readLine();
        // Reading line by line replaces the original line endings with the platform separator and
        // adds one after the last line; the body is always decoded as UTF-8.
        while (line != null) {
            inputStringBuilder.append(line).append(System.lineSeparator());
            line = bufferedReader.readLine();
        }

        logger.trace("============================ Response Begin =============================");
        logger.trace("Status Code   : {}", response.getStatusCode());
        logger.trace("Status Text   : {}", response.getStatusText());
        logger.trace("Headers");
        response.getHeaders().forEach((key, value) -> logger.trace("   {} : {}", key, value));

        //response body
        String responseBodyJson = inputStringBuilder.toString();

        // Follows the same prettifying rule as the request body; the trailing separator added
        // above is whitespace, so it does not make valid JSON fail the check.
        if ( !responseBodyJson.isEmpty() && JsonUtils.isJson(responseBodyJson) ) {
            responseBodyJson = System.lineSeparator() + JsonUtils.prettify(responseBodyJson);
        }
        logger.trace("Response Body : {}", responseBodyJson);
        logger.trace("============================= Response End ==============================");
    }
}
