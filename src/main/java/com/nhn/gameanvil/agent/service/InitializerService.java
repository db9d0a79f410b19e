/*
 * Copies the admin.url property, empty when unset, into the shared AdminUrl holder and reports
 * whether it has text.
 */
package com.nhn.gameanvil.agent.service;

import com.nhn.gameanvil.agent.service.common.AdminUrl;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 *  agent start initializer
 */
@Service
public class InitializerService {
    @Value("${admin.url:}")
    private String adminUrl;

    public boolean initAdminUrl() {
        AdminUrl.set(adminUrl);
        return StringUtils.hasText(adminUrl);
    }
}
