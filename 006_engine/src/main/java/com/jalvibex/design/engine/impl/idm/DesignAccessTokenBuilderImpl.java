/*
 * Builds and issues a personal access token. The fluent setters only collect owner, tenant, name,
 * description, groups, allowed features and lifetime; create() then runs this same object as a
 * command through the executor. Inside the command it checks the signing secret, takes creation
 * and expiration time from the command clock, fills a new token entity, signs a JWT made from the
 * same values, and stores the encoded JWT before inserting the entity. The caller gets back a
 * NewAccessToken that pairs the entity with the serialized JWT. Fields are not reset after
 * create(), so a second call issues another token with the same settings and a new id.
 */
package com.jalvibex.design.engine.impl.idm;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.idm.DesignAccessTokenBuilder;
import com.jalvibex.design.engine.api.idm.DesignNewAccessToken;
import com.jalvibex.design.engine.impl.persistence.entity.DesignAccessTokenEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignAccessTokenEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalStateException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

/**
 * Creates a personal access token. The plain text value is a JWT signed with the engine's token
 * signing secret (issuer "flowable-design", subject the user, id the token id, the allowed
 * features as "access-" authorities in "scp"); only its encoded form is stored.
 */
public class DesignAccessTokenBuilderImpl implements DesignAccessTokenBuilder, Command<DesignNewAccessToken> {

    /**
     * Runs create(), so that execute gets a command context with the clock, id generator and
     * entity managers.
     */
    protected final CommandExecutor commandExecutor;
    protected String userId;
    protected String tenantId;
    protected String name;
    protected String description;
    /**
     * Groups and features accumulate across add calls; duplicates are kept and end up twice in the
     * JWT claims.
     */
    protected final List<String> groups = new ArrayList<>();
    protected final List<String> allowedFeatures = new ArrayList<>();
    /**
     * An absolute validUntil takes precedence over the relative validFor; with neither set, the
     * token gets no expiration time.
     */
    protected Duration validFor;
    protected Instant validUntil;

    public DesignAccessTokenBuilderImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public DesignAccessTokenBuilder userId(String userId) {
        this.userId = userId;
        return this;
    }

    @Override
    public DesignAccessTokenBuilder tenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    @Override
    public DesignAccessTokenBuilder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public DesignAccessTokenBuilder description(String description) {
        this.description = description;
        return this;
    }

    @Override
    public DesignAccessTokenBuilder addGroup(String groupKey) {
        groups.add(groupKey);
        return this;
    }

    @Override
    public DesignAccessTokenBuilder addGroups(Collection<String> groups) {
        this.groups.addAll(groups);
        return this;
    }

    @Override
    public DesignAccessTokenBuilder addAllowedFeature(String feature) {
        allowedFeatures.add(feature);
        return this;
    }

    @Override
    public DesignAccessTokenBuilder addAllowedFeatures(Collection<String> features) {
        allowedFeatures.addAll(features);
        return this;
    }

    @Override
    public DesignAccessTokenBuilder validFor(Duration duration) {
        this.validFor = duration;
        return this;
    }

    @Override
    public DesignAccessTokenBuilder validUntil(Instant expirationTime) {
        this.validUntil = expirationTime;
        return this;
    }

    @Override
    public DesignNewAccessToken create() {
        return commandExecutor.execute(this);
    }

    @Override
    public DesignNewAccessToken execute(CommandContext commandContext) {
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        String signingSecret = engineConfiguration.getTokenSigningSecret();
        // Checked before any entity is created, so a missing or empty secret fails the command
        // with nothing inserted.
        if (StringUtils.isEmpty(signingSecret)) {
            throw new FlowableIllegalStateException("Access tokens cannot be created without a token signing secret");
        }

        Date now = commandContext.getClock().getCurrentTime();
        // Example: now is 10:00, validFor is two hours and validUntil is unset, giving 12:00; if
        // validUntil is also set to 11:00, then 11:00 is used and validFor is ignored.
        Date expirationTime = validUntil != null ? Date.from(validUntil) : validFor != null ? Date.from(now.toInstant().plus(validFor)) : null;

        DesignAccessTokenEntityManager tokenEntityManager = engineConfiguration.getEntityManagers().getAccessTokenEntityManager();
        DesignAccessTokenEntity token = tokenEntityManager.create();
        // The id is set before the claims are built because it becomes the JWT id, which ties the
        // signed value to this row.
        token.setId(engineConfiguration.getIdGenerator().getNextId());
        token.setName(name);
        token.setDescription(description);
        token.setUserId(userId);
        token.setTenantId(tenantId);
        token.setCreationTime(now);
        token.setExpirationTime(expirationTime);

        // The claims reuse now and expirationTime, so the JWT's issue and expiry times match the
        // entity's. Example: features "models" and "apps" give scp ["access-models",
        // "access-apps"]; groups go in unchanged.
        JWTClaimsSet claims = new JWTClaimsSet.Builder()
                .issuer("flowable-design")
                .subject(userId)
                .jwtID(token.getId())
                .issueTime(now)
                .expirationTime(expirationTime)
                .claim("scp", allowedFeatures.stream().map(feature -> "access-" + feature).toList())
                .claim("groups", groups)
                .build();
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);
        try {
            // The secret's UTF-8 bytes are the HMAC key. MACSigner rejects a key shorter than 256
            // bits with a JOSEException, which surfaces here as a FlowableException.
            jwt.sign(new MACSigner(signingSecret.getBytes(StandardCharsets.UTF_8)));
        } catch (JOSEException e) {
            throw new FlowableException("Could not sign access token", e);
        }
        // Compact form: header, claims and signature, each base64url encoded and joined with dots.
        String plainTextValue = jwt.serialize();

        // Only the encoder's output goes into the entity; the plain value is kept only in the
        // returned object.
        token.setTokenValue(engineConfiguration.getAccessTokenEncoder().encodePassword(plainTextValue));
        tokenEntityManager.insert(token);

        return new NewAccessToken(token, plainTextValue);
    }

    /**
     * Reads everything except the plain text value from the inserted entity, so getTokenValue
     * returns the stored, encoded form.
     */
    protected static class NewAccessToken implements DesignNewAccessToken {

        protected final DesignAccessTokenEntity token;
        protected final String plainTextValue;

        protected NewAccessToken(DesignAccessTokenEntity token, String plainTextValue) {
            this.token = token;
            this.plainTextValue = plainTextValue;
        }

        @Override
        public String getPlainTextValue() {
            return plainTextValue;
        }

        @Override
        public String getId() {
            return token.getId();
        }

        @Override
        public String getName() {
            return token.getName();
        }

        @Override
        public String getDescription() {
            return token.getDescription();
        }

        @Override
        public Date getCreationTime() {
            return token.getCreationTime();
        }

        @Override
        public Date getExpirationTime() {
            return token.getExpirationTime();
        }

        @Override
        public String getUserId() {
            return token.getUserId();
        }

        @Override
        public String getTenantId() {
            return token.getTenantId();
        }

        @Override
        public String getTokenValue() {
            return token.getTokenValue();
        }
    }
}
