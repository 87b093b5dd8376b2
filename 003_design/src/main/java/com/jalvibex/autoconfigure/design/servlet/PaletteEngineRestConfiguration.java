/*
 * Spring configuration for the palette REST layer. It imports the dispatcher servlet setup and
 * scans the package of `PaletteEngineRestMarker` for REST components. It also supplies a
 * `DesignPaletteRestApiInterceptor` unless another `PaletteRestApiInterceptor` bean already
 * exists.
 */
package com.jalvibex.autoconfigure.design.servlet;

import com.jalvibex.autoconfigure.design.rest.DesignPaletteRestApiInterceptor;
import com.jalvibex.palette.rest.service.api.PaletteEngineRestMarker;
import com.jalvibex.palette.rest.service.api.PaletteRestApiInterceptor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * With bean methods not proxied, a direct call to `paletteRestApiInterceptor()` would build a new
 * instance instead of returning the container's bean.
 */
@Configuration(proxyBeanMethods = false)
@Import(DispatcherServletConfiguration.class)
@ComponentScan(basePackageClasses = PaletteEngineRestMarker.class)
public class PaletteEngineRestConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public PaletteRestApiInterceptor paletteRestApiInterceptor() {
        return new DesignPaletteRestApiInterceptor();
    }
}
