/*
 * Boots the Spring application with scheduling enabled and writes a PID file through a listener
 * added before startup. Once the context is up, a startup hook asks InitializerService to set the
 * admin URL and logs whether it was set. The file also registers a RestTemplate whose every
 * outgoing call passes through the logging interceptor bean, on top of a buffered request factory
 * with fixed timeouts.
 */
package com.nhn.gameanvil.agent;

import com.nhn.gameanvil.agent.interceptor.LoggingHttpInterceptor;
import com.nhn.gameanvil.agent.service.InitializerService;
import com.nhn.gameanvil.agent.service.common.AdminUrl;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.ApplicationPidFileWriter;
import org.springframework.context.annotation.Bean;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.client.RestTemplate;

@SpringBootApplication
@EnableScheduling
public class AgentApplication {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    public static void main(String[] args) {
        SpringApplication springApplication = new SpringApplication(AgentApplication.class );
        // The listener is added before run so the PID file is written while the application
        // starts.
        springApplication.addListeners(new ApplicationPidFileWriter());
        springApplication.run(args);
    }

    @Bean
    public CommandLineRunner start(InitializerService initializerService) {
        return args -> {
            // A false result is only logged as the admin.url property being empty; startup
            // continues either way.
            if(initializerService.initAdminUrl()) {
                logger.info("Set AdminUrl Success : {}", AdminUrl.get());
            } else {
                logger.info("Set AdminUrl : properties admin.url is Empty");
            }
        };
    }


    /*
     *  logging interceptor bean
     */
    @Bean
    public LoggingHttpInterceptor customClientHttpRequestInterceptor() {
        return new LoggingHttpInterceptor();
    }

    /**
     *  custom logging restTemplate bean
     */
    @Bean
    public RestTemplate restTemplate() {
        // Both values are milliseconds, so connecting and reading each give up after 5 seconds.
        int connectTimeout = 5000;
        int readTimeout = 5000;
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();

        factory.setReadTimeout(readTimeout);
        factory.setConnectTimeout(connectTimeout);
        // Buffering lets the logging interceptor read the response body and still leave it
        // readable for the caller of the RestTemplate.
        BufferingClientHttpRequestFactory requestFactory = new BufferingClientHttpRequestFactory(factory);
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        // Calling the @Bean method inside this configuration class returns the container's
        // singleton interceptor rather than a new instance.
        restTemplate.setInterceptors(Collections.singletonList(customClientHttpRequestInterceptor()));

        return restTemplate;
    }
}
