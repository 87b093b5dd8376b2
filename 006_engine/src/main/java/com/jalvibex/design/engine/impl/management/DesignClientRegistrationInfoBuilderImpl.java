/*
 * Builds and stores a new design client registration record. The setters collect the registration
 * key, client details, scopes, issuer and token addresses, and tenant on this object. save() hands
 * the builder as a command to the command executor, whose execute() creates the entity, assigns a
 * generated id, copies every field and inserts it.
 */
package com.jalvibex.design.engine.impl.management;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.management.DesignClientRegistrationInfo;
import com.jalvibex.design.engine.api.management.DesignClientRegistrationInfoBuilder;
import com.jalvibex.design.engine.impl.persistence.entity.DesignClientRegistrationInfoEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignClientRegistrationInfoEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

public class DesignClientRegistrationInfoBuilderImpl implements DesignClientRegistrationInfoBuilder, Command<DesignClientRegistrationInfoEntity> {

    protected final CommandExecutor commandExecutor;

    /**
     * All nine values start as null and are stored as null unless their setter is called; none of
     * them is checked here.
     */
    protected String registrationKey;
    protected String clientId;
    protected String clientSecret;
    protected String clientName;
    protected String clientAuthenticationMethod;
    protected String scopes;
    protected String issuerUri;
    protected String tokenUri;
    protected String tenantId;

    /**
     * Only save() uses the executor; the setters touch no engine state.
     */
    public DesignClientRegistrationInfoBuilderImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public DesignClientRegistrationInfoBuilder registrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
        return this;
    }

    @Override
    public DesignClientRegistrationInfoBuilder clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    @Override
    public DesignClientRegistrationInfoBuilder clientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    @Override
    public DesignClientRegistrationInfoBuilder clientName(String clientName) {
        this.clientName = clientName;
        return this;
    }

    @Override
    public DesignClientRegistrationInfoBuilder clientAuthenticationMethod(String clientAuthenticationMethod) {
        this.clientAuthenticationMethod = clientAuthenticationMethod;
        return this;
    }

    @Override
    public DesignClientRegistrationInfoBuilder scopes(String scopes) {
        this.scopes = scopes;
        return this;
    }

    @Override
    public DesignClientRegistrationInfoBuilder issuerUri(String issuerUri) {
        this.issuerUri = issuerUri;
        return this;
    }

    @Override
    public DesignClientRegistrationInfoBuilder tokenUri(String tokenUri) {
        this.tokenUri = tokenUri;
        return this;
    }

    @Override
    public DesignClientRegistrationInfoBuilder tenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    @Override
    public DesignClientRegistrationInfo save() {
        // Returns the inserted entity from execute(), typed as DesignClientRegistrationInfo. Each
        // call inserts a new record with a new id, even when the values are unchanged.
        return commandExecutor.execute(this);
    }

    @Override
    public DesignClientRegistrationInfoEntity execute(CommandContext commandContext) {
        // The configuration, entity manager and id generator all come from the command context, so
        // execute() needs the context that save() obtains from the executor.
        DesignEngineConfiguration configuration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        DesignClientRegistrationInfoEntityManager entityManager = configuration.getEntityManagers().getDesignClientRegistrationInfoEntityManager();
        DesignClientRegistrationInfoEntity registrationInfo = entityManager.create();
        // The id is taken from the engine's id generator; no setter lets a caller choose it.
        registrationInfo.setId(configuration.getIdGenerator().getNextId());
        registrationInfo.setRegistrationKey(registrationKey);
        registrationInfo.setClientId(clientId);
        // The client secret is stored exactly as given; this method does not change it.
        registrationInfo.setClientSecret(clientSecret);
        registrationInfo.setClientName(clientName);
        registrationInfo.setClientAuthenticationMethod(clientAuthenticationMethod);
        registrationInfo.setScopes(scopes);
        registrationInfo.setIssuerUri(issuerUri);
        registrationInfo.setTokenUri(tokenUri);
        registrationInfo.setTenantId(tenantId);
        // The record is inserted after every field is copied, so the entity manager receives it
        // complete.
        entityManager.insert(registrationInfo);
        return registrationInfo;
    }
}
