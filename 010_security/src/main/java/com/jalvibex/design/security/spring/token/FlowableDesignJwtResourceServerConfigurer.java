/*
 * Wires JWT bearer-token authentication into HttpSecurity, with one authentication path per token
 * issuer. Callers register configurers before init runs: a default JWT configurer, one for design
 * access tokens under the fixed issuer "flowable-design", and any number keyed by other issuers.
 * init turns each configurer into an AuthenticationProvider, collects the providers in an issuer
 * map, and installs a DesignJwtAuthenticationManagerResolver inside Spring's
 * JwtIssuerAuthenticationManagerResolver, so each token is routed by its issuer. It refuses to run
 * alongside Spring's own OAuth2 resource server configurer.
 */
package com.jalvibex.design.security.spring.token;

import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.security.spring.oauth2.DesignJwtGrantedAuthoritiesMapper;
import com.jalvibex.design.security.spring.oauth2.DesignOAuth2MapperProperties;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.annotation.web.configurers.oauth2.server.resource.OAuth2ResourceServerConfigurer;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.core.DelegatingOAuth2TokenValidator;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtValidators;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationConverter;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationProvider;
import org.springframework.security.oauth2.server.resource.authentication.JwtIssuerAuthenticationManagerResolver;
import org.springframework.util.Assert;

public class FlowableDesignJwtResourceServerConfigurer extends AbstractHttpConfigurer<FlowableDesignJwtResourceServerConfigurer, HttpSecurity> {

    /**
     * Created lazily by either defaultJwt method, or by init when a JwtDecoder bean exists; both
     * methods share this one instance.
     */
    protected DefaultJwtConfigurer defaultJwtConfigurer;
    protected DesignAccessTokenJwtConfigurer designJwtConfigurer;
    /**
     * Keyed by issuer; it stays null until the first additionalJwtConfigurer call, and init treats
     * null as no additional issuers.
     */
    protected Map<String, JwtConfigurer> additionalJwtConfigurers;

    /**
     * @deprecated Use {@link #defaultJwt(Customizer)} instead.
     */
    @Deprecated(since = "3.16.3", forRemoval = true)
    public DefaultJwtConfigurer defaultJwt() {
        if (defaultJwtConfigurer == null) {
            defaultJwtConfigurer = new DefaultJwtConfigurer();
        }
        return defaultJwtConfigurer;
    }

    /**
     * Configurer for the default JWT.
     * @param jwtCustomizer the customizer for the JWT configurer.
     * @return the FlowableDesignJwtResourceServerConfigurer
     */
    public FlowableDesignJwtResourceServerConfigurer defaultJwt(Customizer<JwtConfigurer> jwtCustomizer) {
        if (defaultJwtConfigurer == null) {
            defaultJwtConfigurer = new DefaultJwtConfigurer();
        }

        // The existing instance is customized, so repeated calls add to earlier settings instead
        // of replacing the configurer.
        jwtCustomizer.customize(defaultJwtConfigurer);
        return this;
    }

    /**
     * @deprecated Use {@link #designAccessTokenJwt(Customizer)} instead.
     */
    @Deprecated(since = "3.16.3", forRemoval = true)
    public DesignAccessTokenJwtConfigurer designAccessTokenJwt() {
        if (designJwtConfigurer == null) {
            designJwtConfigurer = new DesignAccessTokenJwtConfigurer();
        }
        return designJwtConfigurer;
    }

    /**
     * Configurer for design access token JWTs.
     * @param accessTokenJwtCustomizer the customizer for the JWT configurer.
     * @return the FlowableDesignJwtResourceServerConfigurer
     */
    public FlowableDesignJwtResourceServerConfigurer designAccessTokenJwt(Customizer<DesignAccessTokenJwtConfigurer> accessTokenJwtCustomizer) {
        if (designJwtConfigurer == null) {
            designJwtConfigurer = new DesignAccessTokenJwtConfigurer();
        }
        accessTokenJwtCustomizer.customize(designJwtConfigurer);
        return this;
    }

    /**
     * Adds a custom JWT configuration.
     * @param issuer the issuer to identify this JWT.
     * @param jwtConfigurerCustomizer the customizer for the JWT configurer.
     * @return the FlowableDesignJwtResourceServerConfigurer
     */
    public FlowableDesignJwtResourceServerConfigurer additionalJwtConfigurer(String issuer, Customizer<JwtConfigurer> jwtConfigurerCustomizer) {
        // That issuer is reserved for the design access token provider, which init stores under
        // the same key, so an entry here would overwrite it in the provider map.
        Assert.isTrue(!"flowable-design".equals(issuer), "use designAccessTokenJwt() instead of manually configuring the flowable-design issuer");

        if (additionalJwtConfigurers == null) {
            additionalJwtConfigurers = new HashMap<>();
        }

        // computeIfAbsent keeps one configurer per issuer, so calling again with the same issuer
        // customizes the configurer built earlier.
        JwtConfigurer customConfigurer = additionalJwtConfigurers.computeIfAbsent(issuer, issuerKey -> new JwtConfigurer(issuerKey));

        jwtConfigurerCustomizer.customize(customConfigurer);

        return this;
    }

    @Override
    public void init(HttpSecurity http) {
        // This lookup happens before http.oauth2ResourceServer is called below, so finding a
        // configurer here means Spring's resource server was applied separately, which this class
        // rejects.
        OAuth2ResourceServerConfigurer<HttpSecurity> oauth2 = http.getConfigurer(OAuth2ResourceServerConfigurer.class);
        if (oauth2 != null) {
            throw new IllegalStateException("Either the Spring Security OAuth2ResourceServerConfigurer or the FlowableDesignJwtResourceServerConfigurer " +
                    "can be configured in the same time");
        }

        ApplicationContext applicationContext = http.getSharedObject(ApplicationContext.class);
        // getIfAvailable returns null when no JwtDecoder bean is defined, and then no default
        // provider is built.
        JwtDecoder jwtDecoder = applicationContext.getBeanProvider(JwtDecoder.class).getIfAvailable();
        AuthenticationProvider defaultJwtAuthenticationProvider;
        if (jwtDecoder != null) {
            // The bean decoder is applied only when the default configurer is absent or has
            // neither its own decoder nor a provider, so explicit settings win over the bean. The
            // cast reaches the private field declared in JwtConfigurer.
            if (this.defaultJwtConfigurer == null || (this.defaultJwtConfigurer.getJwtDecoder() == null
                    && ((JwtConfigurer) this.defaultJwtConfigurer).authenticationProvider == null)) {
                this.defaultJwt(jwtConfigurer -> jwtConfigurer.decoder(jwtDecoder));
            }
            // getAuthenticationProvider validates first, so a default configurer holding both a
            // decoder and a provider fails here.
            defaultJwtAuthenticationProvider = this.defaultJwtConfigurer.getAuthenticationProvider(applicationContext);
        } else {
            defaultJwtAuthenticationProvider = null;
        }

        Map<String, AuthenticationProvider> authenticationProviders = new HashMap<>();
        if (designJwtConfigurer != null) {
            AuthenticationProvider designAccessTokenAuthenticationProvider = this.designJwtConfigurer.getAuthenticationProvider(applicationContext);
            // Keyed by the same fixed issuer string that the design decoder validates against, so
            // tokens with that issuer are routed to this provider.
            authenticationProviders.put("flowable-design", designAccessTokenAuthenticationProvider);
        }

        if (additionalJwtConfigurers != null) {
            for (Map.Entry<String, JwtConfigurer> entry : additionalJwtConfigurers.entrySet()) {
                String issuer = entry.getKey();
                JwtConfigurer jwtConfigurer = entry.getValue();

                authenticationProviders.put(issuer, jwtConfigurer.getAuthenticationProvider(applicationContext));
            }
        }

        // This runs after the providers are built, so a misconfigured configurer fails earlier
        // with its own message; this check catches the case where nothing was configured at all.
        Assert.state(this.defaultJwtConfigurer != null || this.designJwtConfigurer != null || this.additionalJwtConfigurers != null,
                "Jwt, Design Access Token, or additional Jwt tokens are the only supported formats for bearer tokens " +
                        "in Flowable Spring Security Jwt support and neither was found. Make sure to configure JWT via " +
                        "configurer = http.apply(new FlowableDesignJwtResourceServerConfigurer()), " +
                        "configurer.defaultJwt(withDefaults()), " +
                        "configurer.designAccessTokenJwt(withDefaults()) and / or " +
                        "configurer.additionalJwtConfigurer(<issuer>, withDefaults()).");

        // Spring's outer resolver reads the issuer claim of each incoming token and asks the
        // design resolver for that issuer's manager. Issuers with no entry get the default
        // manager, which is null when no JwtDecoder bean was found.
        http.oauth2ResourceServer(oauth2ResourceServer -> oauth2ResourceServer.authenticationManagerResolver(new JwtIssuerAuthenticationManagerResolver(
                new DesignJwtAuthenticationManagerResolver(defaultJwtAuthenticationProvider, authenticationProviders)
        )));
    }

    /**
     * All setup happens in init, so nothing is left to do in this phase.
     */
    @Override
    public void configure(HttpSecurity builder) {

    }

    @Deprecated
    public class DefaultJwtConfigurer extends JwtConfigurer {
        DefaultJwtConfigurer() {
            super("default");
        }

        @Override
        public DefaultJwtConfigurer decoder(JwtDecoder decoder) {
            super.decoder(decoder);
            return this;
        }

        @Override
        public DefaultJwtConfigurer jwtAuthenticationConverter(Converter<Jwt, ? extends AbstractAuthenticationToken> jwtAuthenticationConverter) {
            super.jwtAuthenticationConverter(jwtAuthenticationConverter);
            return this;
        }

        /**
         * Returns the enclosing configurer so the deprecated no-argument style can keep chaining.
         */
        public FlowableDesignJwtResourceServerConfigurer and() {
            return FlowableDesignJwtResourceServerConfigurer.this;
        }
    }

    /**
     * Holds the settings for one issuer: either a decoder, optionally with an authentication
     * converter, or a ready AuthenticationProvider that is used as it is.
     */
    public class JwtConfigurer {
        /**
         * Used only in validation messages, and holds either the issuer text or "default".
         */
        private final String name;
        private JwtDecoder decoder;
        private Converter<Jwt, ? extends AbstractAuthenticationToken> jwtAuthenticationConverter;
        private AuthenticationProvider authenticationProvider;

        JwtConfigurer(String name) {
            this.name = name;
        }

        public JwtConfigurer decoder(JwtDecoder decoder) {
            this.decoder = decoder;
            return this;
        }

        public JwtConfigurer jwtAuthenticationConverter(Converter<Jwt, ? extends AbstractAuthenticationToken> jwtAuthenticationConverter) {
            this.jwtAuthenticationConverter = jwtAuthenticationConverter;
            return this;
        }

        public JwtConfigurer authenticationProvider(AuthenticationProvider authenticationProvider) {
            // Null is rejected because validateConfiguration and getAuthenticationProvider use
            // null to mean "not configured".
            Assert.notNull(authenticationProvider, "authenticationProvider must not be null");
            this.authenticationProvider = authenticationProvider;
            return this;
        }

        /**
         * Allowed combinations are a decoder alone, a decoder with a converter, or a provider
         * alone. A decoder with a provider, a provider with a converter, or neither a decoder nor
         * a provider each throw IllegalStateException.
         */
        protected void validateConfiguration() {
            if (this.decoder != null) {
                Assert.state(this.authenticationProvider == null, "if decoder() is configured, then it takes precedence over authenticationProvider() for " + name + " JwtConfigurer");
            } else {
                if (this.authenticationProvider == null) {
                    throw new IllegalStateException("One of decoder() or authenticationProvider() has to be configured for " + name + " JwtConfigurer");
                }
                Assert.state(this.jwtAuthenticationConverter == null, "if authenticationProvider() "
                        + "is configured, then it takes precedence over jwtAuthenticationConverter() for " + name + " JwtConfigurer");
            }
        }

        Converter<Jwt, ? extends AbstractAuthenticationToken> getJwtAuthenticationConverter(ApplicationContext context) {
            if (this.jwtAuthenticationConverter == null) {
                // Uses a JwtAuthenticationConverter bean from the context when one is defined, and
                // otherwise Spring's plain default; the result is stored in the field, so later
                // calls reuse it.
                if (context.getBeanNamesForType(JwtAuthenticationConverter.class).length > 0) {
                    this.jwtAuthenticationConverter = context.getBean(JwtAuthenticationConverter.class);
                } else {
                    this.jwtAuthenticationConverter = new JwtAuthenticationConverter();
                }
            }
            return this.jwtAuthenticationConverter;
        }

        JwtDecoder getJwtDecoder() {
            return this.decoder;
        }

        AuthenticationProvider getAuthenticationProvider(ApplicationContext context) {
            this.validateConfiguration();
            // A configured provider is returned untouched and skips postProcess; validation has
            // already ruled out a decoder or converter alongside it.
            if (this.authenticationProvider != null) {
                return this.authenticationProvider;
            }

            JwtDecoder decoder = this.getJwtDecoder();
            Converter<Jwt, ? extends AbstractAuthenticationToken> jwtAuthenticationConverter = this.getJwtAuthenticationConverter(context);
            JwtAuthenticationProvider provider = new JwtAuthenticationProvider(decoder);
            provider.setJwtAuthenticationConverter(jwtAuthenticationConverter);
            // postProcess passes the new provider through the builder's object post processors, as
            // Spring configurers do for objects they create.
            return FlowableDesignJwtResourceServerConfigurer.this.postProcess(provider);
        }
    }

    /**
     * Settings for tokens under the "flowable-design" issuer: either an explicit decoder or a
     * signing secret from which an HMAC decoder is built, plus optional converters that by default
     * map authorities from the "scp" claim.
     */
    public class DesignAccessTokenJwtConfigurer {
        protected JwtDecoder decoder;
        protected Converter<Jwt, ? extends AbstractAuthenticationToken> jwtAuthenticationConverter;
        protected Converter<Jwt, Collection<GrantedAuthority>> jwtGrantedAuthoritiesConverter;

        // Our own logic with a tokenSigningSecret
        protected String tokenSigningSecret;

        DesignAccessTokenJwtConfigurer() {
        }

        public DesignAccessTokenJwtConfigurer decoder(JwtDecoder decoder) {
            this.decoder = decoder;
            return this;
        }

        public DesignAccessTokenJwtConfigurer jwtAuthenticationConverter(Converter<Jwt, ? extends AbstractAuthenticationToken> jwtAuthenticationConverter) {
            Assert.notNull(jwtAuthenticationConverter, "jwtAuthenticationConverter must not be null");
            this.jwtAuthenticationConverter = jwtAuthenticationConverter;
            return this;
        }

        public DesignAccessTokenJwtConfigurer jwtGrantedAuthoritiesConverter(Converter<Jwt, Collection<GrantedAuthority>> jwtGrantedAuthoritiesConverter) {
            Assert.notNull(jwtGrantedAuthoritiesConverter, "jwtGrantedAuthoritiesConverter must not be null");
            this.jwtGrantedAuthoritiesConverter = jwtGrantedAuthoritiesConverter;
            return this;
        }

        /**
         * Should be set if no decoder() is configured.
         *
         * @param tokenSigningSecret the secret used to sign the JWT token.
         * @return the design access token configurer
         */
        public DesignAccessTokenJwtConfigurer tokenSigningSecret(String tokenSigningSecret) {
            // StringUtils.length counts null as 0, so a missing secret fails the same check; a
            // 31-character secret throws and a 32-character one passes. The key later uses the
            // UTF-8 bytes, which are never fewer than the characters counted here.
            int tokenSigningSecretLength = StringUtils.length(tokenSigningSecret);
            if (tokenSigningSecretLength < 32) {
                throw new IllegalStateException("tokenSigningSecret is not correctly defined. It should be at least 32 characters"
                        + ", but was " + tokenSigningSecretLength + ". You need to configure the application correctly and restart.");
            }
            this.tokenSigningSecret = tokenSigningSecret;
            return this;
        }

        /**
         * A decoder excludes a secret, and one of the two is required. An authentication converter
         * excludes an authorities converter, because the authorities converter is only used to
         * build the default authentication converter.
         */
        protected void validateConfiguration() {
            if (this.decoder != null) {
                Assert.state(tokenSigningSecret == null, "if decoder() is configured, then it takes precedence over tokenSigningSecret()");
            } else {
                if (this.tokenSigningSecret == null) {
                    throw new IllegalStateException("One of tokenSigningSecret() or decoder() has to be configured");
                }
            }
            if (this.jwtAuthenticationConverter != null) {
                Assert.state(this.jwtGrantedAuthoritiesConverter == null, "if jwtAuthenticationConverter() is configured, then it takes precedence "
                        + "of jwtGrantedAuthoritiesConverter()");
            }
        }

        public FlowableDesignJwtResourceServerConfigurer and() {
            return FlowableDesignJwtResourceServerConfigurer.this;
        }


        Converter<Jwt, ? extends AbstractAuthenticationToken> getJwtAuthenticationConverter(ApplicationContext context) {
            if (this.jwtAuthenticationConverter == null) {
                JwtAuthenticationConverter designAccessTokenJwtAuthenticationConverter = new JwtAuthenticationConverter();
                // This is the only place the authorities converter is used, and it runs only when
                // no authentication converter was set.
                designAccessTokenJwtAuthenticationConverter.setJwtGrantedAuthoritiesConverter(getJwtGrantedAuthoritiesConverter(context));
                this.jwtAuthenticationConverter = designAccessTokenJwtAuthenticationConverter;
            }
            return this.jwtAuthenticationConverter;
        }

        Converter<Jwt, Collection<GrantedAuthority>> getJwtGrantedAuthoritiesConverter(ApplicationContext context) {
            if (this.jwtGrantedAuthoritiesConverter == null) {
                DesignOAuth2MapperProperties properties = new DesignOAuth2MapperProperties();
                // Authorities are taken from the token's "scp" claim.
                properties.setAuthoritiesAttributes(Collections.singletonList("scp"));

                DesignJwtGrantedAuthoritiesMapper designJwtGrantedAuthoritiesMapper = new DesignJwtGrantedAuthoritiesMapper(properties);
                // Requires a DesignIdentityService bean; getBean throws when none is defined.
                designJwtGrantedAuthoritiesMapper.setIdentityService(context.getBean(DesignIdentityService.class));
                this.jwtGrantedAuthoritiesConverter = designJwtGrantedAuthoritiesMapper;
            }

            return this.jwtGrantedAuthoritiesConverter;
        }

        JwtDecoder getJwtDecoder(ApplicationContext context) {
            // Without a decoder, a new one is built from the signing secret on every call instead
            // of being stored; validateConfiguration has already ensured that the secret is set.
            if (this.decoder == null) {
                DesignIdentityService identityService = context.getBean(DesignIdentityService.class);

                SecretKeySpec secretKey = new SecretKeySpec(tokenSigningSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
                NimbusJwtDecoder nimbusJwtDecoder = NimbusJwtDecoder.withSecretKey(secretKey).build();
                // A token must pass Spring's default checks with issuer "flowable-design" as well
                // as the JwtAccessTokenValidator built with the identity service, and the
                // delegating validator collects the errors from both.
                nimbusJwtDecoder.setJwtValidator(new DelegatingOAuth2TokenValidator<>(
                        JwtValidators.createDefaultWithIssuer("flowable-design"),
                        new JwtAccessTokenValidator(identityService)
                ));
                return nimbusJwtDecoder;
            }

            return this.decoder;
        }

        AuthenticationProvider getAuthenticationProvider(ApplicationContext context) {
            // Validation runs before any defaults are filled in, so it sees only what the caller
            // set.
            this.validateConfiguration();

            JwtDecoder decoder = this.getJwtDecoder(context);
            Converter<Jwt, ? extends AbstractAuthenticationToken> jwtAuthenticationConverter = this.getJwtAuthenticationConverter(context);
            JwtAuthenticationProvider provider = new JwtAuthenticationProvider(decoder);
            provider.setJwtAuthenticationConverter(jwtAuthenticationConverter);
            return FlowableDesignJwtResourceServerConfigurer.this.postProcess(provider);
        }
    }
}
