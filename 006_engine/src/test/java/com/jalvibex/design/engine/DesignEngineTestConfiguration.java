/*
 * Sets up a Spring context for tests in which one in-memory H2 data source feeds a transaction
 * manager, and both feed a design engine configuration. A factory bean turns that configuration
 * into the engine. The modelService bean asks for the DesignEngine, so the engine is built as soon
 * as the context creates that bean. The engine is therefore ready, with the palettes from every
 * matching classpath location, before any test uses the ModelService.
 */
package com.jalvibex.design.engine;

import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.spring.DesignEngineFactoryBean;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * A design engine on in-memory H2 that auto-deploys the palettes shipped with the engine.
 */
@Configuration
public class DesignEngineTestConfiguration {

    @Bean
    public DataSource dataSource() {
        // SimpleDriverDataSource opens a new connection on each request and does not pool them.
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database for the life of the JVM, so tables
        // created through one connection remain visible to the next.
        return new SimpleDriverDataSource(new org.h2.Driver(), "jdbc:h2:mem:design-engine;DB_CLOSE_DELAY=-1", "sa", "");
    }

    @Bean
    public PlatformTransactionManager transactionManager(DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    public DesignEngineConfiguration designEngineConfiguration(DataSource dataSource, PlatformTransactionManager transactionManager) {
        DesignEngineConfiguration configuration = new DesignEngineConfiguration();
        configuration.setDataSource(dataSource);
        configuration.setTransactionManager(transactionManager);
        // With "true", building the engine creates or updates the tables in the empty in-memory
        // database.
        configuration.setDatabaseSchemaUpdate("true");
        // The classpath*: prefix searches every jar and directory holding this path, not just the
        // first one found.
        configuration.addPaletteLocation("classpath*:/com/jalvibex/palette/");
        return configuration;
    }

    @Bean
    public DesignEngineFactoryBean designEngine(DesignEngineConfiguration designEngineConfiguration) {
        DesignEngineFactoryBean factoryBean = new DesignEngineFactoryBean();
        // The context resolves the DesignEngine parameter of modelService from this factory bean,
        // because no other bean supplies a DesignEngine.
        factoryBean.setEngineConfiguration(designEngineConfiguration);
        return factoryBean;
    }

    /**
     * Builds the engine while the context starts, so that the palettes are auto-deployed into it.
     */
    @Bean
    public ModelService modelService(DesignEngine designEngine) {
        return designEngine.getModelService();
    }
}
