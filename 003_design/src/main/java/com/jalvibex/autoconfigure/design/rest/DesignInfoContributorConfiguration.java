/*
 * Registers the design info contributors when the DesignInfoContributor class is present. Build
 * info is always registered, license info only when a LicenseCheckService bean exists, and
 * actuator info only when Actuator's InfoContributor class is on the classpath. Each bean backs
 * off when a bean of the same name is already defined.
 */
package com.jalvibex.autoconfigure.design.rest;

import com.jalvibex.design.rest.service.api.info.DesignInfoContributor;
import com.jalvibex.license.LicenseCheckService;

import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.actuate.info.InfoContributor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

@Configuration(proxyBeanMethods = false)
@ConditionalOnClass(DesignInfoContributor.class)
public class DesignInfoContributorConfiguration {
    
    @Bean
    @Order(200)
    @ConditionalOnMissingBean(name = "buildInfoDesignInfoContributor")
    public DesignInfoContributor buildInfoDesignInfoContributor() {
        return new BuildInfoDesignInfoContributor();
    }

    @Bean
    @Order(300)
    @ConditionalOnBean(LicenseCheckService.class)
    @ConditionalOnMissingBean(name = "licenseDesignInfoContributor")
    public DesignInfoContributor licenseDesignInfoContributor(LicenseCheckService licenseCheckService) {
        return new LicenseDesignInfoContributor(licenseCheckService);
    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(InfoContributor.class)
    public static class ActuatorDesignInfoContributorConfiguration {
    
        @Bean
        @Order(100)
        @ConditionalOnMissingBean(name = "actuatorDesignInfoContributor")
        public DesignInfoContributor actuatorDesignInfoContributor(ObjectProvider<InfoContributor> infoContributorProviders) {
            // orderedStream yields the actuator contributors sorted by their order, which fixes
            // the sequence in which ActuatorDesignInfoContributor calls them.
            return new ActuatorDesignInfoContributor(infoContributorProviders.orderedStream().collect(Collectors.toList()));
        }
    }

}
