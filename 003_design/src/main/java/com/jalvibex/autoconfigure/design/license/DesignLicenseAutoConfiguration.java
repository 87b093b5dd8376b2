/*
 * Sets up license checking once a DataSource bean exists. It first builds the license schema
 * manager from the design database settings and initializes its schema. It then registers one of
 * two LicenseCheckService beans, chosen by flowable.design.db-store-enabled: "true" selects a
 * JDBC-backed license store, and "false" or an unset property selects a license file. It also
 * imports the login-metrics configuration and binds both property classes.
 */
package com.jalvibex.autoconfigure.design.license;

import com.jalvibex.autoconfigure.design.properties.FlowableDesignProperties;
import com.jalvibex.license.LicenseCheckService;
import com.jalvibex.license.LicenseFileCheckService;
import com.jalvibex.license.db.LicenseDBCheckService;
import com.jalvibex.license.db.LicenseEntityIdGenerator;
import com.jalvibex.license.db.LicenseRepositoryImpl;
import com.jalvibex.license.db.LicenseStoreService;
import com.jalvibex.license.db.LicenseStoreServiceImpl;
import com.jalvibex.license.db.schema.LicenseSchemaManager;
import com.jalvibex.license.db.schema.LicenseSchemaManagerDatabaseConfiguration;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.ResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;

@AutoConfiguration(afterName = { "org.springframework.boot.jdbc.autoconfigure.DataSourceAutoConfiguration",
        "org.springframework.boot.jdbc.autoconfigure.JdbcTemplateAutoConfiguration" })
@EnableConfigurationProperties(value = { FlowableDesignProperties.class, DesignLicenseProperties.class })
@Import(LicenseMetricsConfiguration.class)
@ConditionalOnBean(DataSource.class)
public class DesignLicenseAutoConfiguration {

    @Bean("licenseSchemaManager")
    public LicenseSchemaManager licenseSchemaManager(DataSource dataSource, FlowableDesignProperties designProperties) {
        // Schema, catalog, type and table prefix all come from the design properties, so the
        // license tables follow the same database layout settings as the rest of the design
        // database.
        LicenseSchemaManagerDatabaseConfiguration diSchemaManagerDatabaseConfiguration = new LicenseSchemaManagerDatabaseConfiguration(dataSource);
        diSchemaManagerDatabaseConfiguration.setDatabaseSchema(designProperties.getDatabaseSchema());
        diSchemaManagerDatabaseConfiguration.setDatabaseCatalog(designProperties.getDatabaseCatalog());
        diSchemaManagerDatabaseConfiguration.setDatabaseType(designProperties.getDatabaseType());
        diSchemaManagerDatabaseConfiguration.setDatabaseTablePrefix(designProperties.getDatabaseTablePrefix());
        LicenseSchemaManager licenseSchemaManager = new LicenseSchemaManager(dataSource, diSchemaManagerDatabaseConfiguration);
        // The schema is initialized here, during bean creation, using the configured schema-update
        // mode. Beans that depend on "licenseSchemaManager" therefore see their tables already in
        // place.
        licenseSchemaManager.initSchema(designProperties.getDatabaseSchemaUpdate());
        return licenseSchemaManager;
    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(value = "flowable.design.db-store-enabled", havingValue = "true")
    public static class LicenseServiceDatabaseStoreConfiguration {

        @Bean
        @DependsOn("licenseSchemaManager")
        public LicenseCheckService licenseCheckService(JdbcTemplate jdbcTemplate, FlowableDesignProperties properties) {
            // The store service comes from a plain private method rather than a @Bean, so it is
            // not registered in the context and is built fresh for this one service.
            return new LicenseDBCheckService(licenseStoreService(jdbcTemplate, properties));
        }

        private LicenseStoreService licenseStoreService(JdbcTemplate jdbcTemplate, FlowableDesignProperties properties) {
            // The repository gets the same table prefix that the schema manager was given, so both
            // address the same tables.
            return new LicenseStoreServiceImpl(
                    new LicenseRepositoryImpl(jdbcTemplate, properties.getDatabaseTablePrefix()),
                    new LicenseEntityIdGenerator());
        }
    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(value = "flowable.design.db-store-enabled", havingValue = "false", matchIfMissing = true)
    public static class LicenseServiceConfiguration {

        /**
         * A file: location in the user's home directory, resolved through SpEL from the user.home
         * system property.
         */
        @Value("file:#{systemProperties['user.home']}/" + ".flowable/flowable.license")
        private String defaultLicenseLocation;

        private final FlowableDesignProperties designProperties;
        private final ResourceLoader resourceLoader;

        public LicenseServiceConfiguration(FlowableDesignProperties designProperties, ResourceLoader resourceLoader) {
            this.designProperties = designProperties;
            this.resourceLoader = resourceLoader;
        }

        @Bean
        public LicenseCheckService licenseCheckService() {
            // defaultIfEmpty falls back to the home-directory file only when the configured
            // location is null or "". A location made only of spaces is passed through as it is.
            return new LicenseFileCheckService(StringUtils.defaultIfEmpty(designProperties.getLicenseLocation(), defaultLicenseLocation), resourceLoader);
        }
    }

}
