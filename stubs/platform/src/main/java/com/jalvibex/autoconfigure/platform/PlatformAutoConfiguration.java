// Stands in for the runtime platform's auto-configuration of the beans the work program injects.
package com.jalvibex.autoconfigure.platform;

import com.jalvibex.audit.api.AuditService;
import com.jalvibex.platform.service.task.PlatformTaskService;
import com.jalvibex.spring.boot.properties.FlowableMailProperties;

import org.flowable.cmmn.api.CmmnTaskService;
import org.flowable.engine.TaskService;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Registers the platform task service, the audit service and the mail properties.
 */
@AutoConfiguration
@EnableConfigurationProperties(FlowableMailProperties.class)
public class PlatformAutoConfiguration {

    @Bean
    public PlatformTaskService platformTaskService(TaskService taskService, CmmnTaskService cmmnTaskService) {
        return new PlatformTaskService(taskService, cmmnTaskService);
    }

    @Bean
    public AuditService auditService(JdbcTemplate jdbcTemplate) {
        return new AuditService(jdbcTemplate);
    }
}
