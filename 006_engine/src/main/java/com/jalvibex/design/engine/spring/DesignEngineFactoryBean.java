/*
 * Spring factory bean that builds a DesignEngine from an injected configuration and closes it when
 * the bean factory is destroyed; setEngineConfiguration must be called before getObject.
 */
package com.jalvibex.design.engine.spring;

import com.jalvibex.design.engine.DesignEngine;
import com.jalvibex.design.engine.DesignEngineConfiguration;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;

public class DesignEngineFactoryBean implements FactoryBean<DesignEngine>, DisposableBean {

    protected DesignEngineConfiguration engineConfiguration;
    protected DesignEngine engine;
    protected ApplicationContext applicationContext;

    @Override
    public void destroy() throws Exception {
        if (engine != null) {
            engine.close();
        }
    }

    @Override
    public DesignEngine getObject() throws Exception {
        // Each call builds a new engine and overwrites the field, so destroy closes only the last
        // one built; because FactoryBean's isSingleton defaults to true, Spring caches the result
        // and normally calls this once.
        engine = engineConfiguration.buildDesignEngine();
        return engine;
    }

    @Override
    public Class<?> getObjectType() {
        return DesignEngine.class;
    }

    public DesignEngineConfiguration getEngineConfiguration() {
        return engineConfiguration;
    }

    public void setEngineConfiguration(DesignEngineConfiguration engineConfiguration) {
        this.engineConfiguration = engineConfiguration;
    }
}
