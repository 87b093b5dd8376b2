/*
 * Updates an existing client registration record by id. The setters collect values, save() runs
 * this object as a command through the executor, and execute loads the entity, overwrites its
 * fields and hands it back to the entity manager. Every field is copied whether or not its setter
 * was called, so any value not set before save() is written as null. An empty id fails at
 * construction, and an unknown id fails inside execute.
 */
package com.jalvibex.design.engine.impl.management;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.management.DesignClientRegistrationInfo;
import com.jalvibex.design.engine.api.management.DesignClientRegistrationInfoUpdateBuilder;
import com.jalvibex.design.engine.impl.persistence.entity.DesignClientRegistrationInfoEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignClientRegistrationInfoEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

/**
 * Acts as its own Command, so save() can pass this to the executor and the executor supplies the
 * CommandContext that execute receives.
 */
public class DesignClientRegistrationInfoUpdateBuilderImpl implements DesignClientRegistrationInfoUpdateBuilder, Command<DesignClientRegistrationInfoEntity> {

    protected final CommandExecutor commandExecutor;
    protected String id;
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
     * StringUtils.isEmpty rejects both null and "", so a bad id fails before any command runs; the
     * other fields start as null.
     */
    public DesignClientRegistrationInfoUpdateBuilderImpl(String id, CommandExecutor commandExecutor) {
        if (StringUtils.isEmpty(id)) {
            throw new FlowableIllegalArgumentException("id is empty");
        }
        
        this.id = id;
        
        this.commandExecutor = commandExecutor;
    }
    
    /**
     * The setters, unlike the query's, accept null, and a null simply ends up in the stored record
     * on save().
     */
    @Override
    public DesignClientRegistrationInfoUpdateBuilder registrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
        return this;
    }
    
    @Override
    public DesignClientRegistrationInfoUpdateBuilder clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }
    
    @Override
    public DesignClientRegistrationInfoUpdateBuilder clientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }
    
    @Override
    public DesignClientRegistrationInfoUpdateBuilder clientName(String clientName) {
        this.clientName = clientName;
        return this;
    }
    
    @Override
    public DesignClientRegistrationInfoUpdateBuilder clientAuthenticationMethod(String clientAuthenticationMethod) {
        this.clientAuthenticationMethod = clientAuthenticationMethod;
        return this;
    }
    
    @Override
    public DesignClientRegistrationInfoUpdateBuilder scopes(String scopes) {
        this.scopes = scopes;
        return this;
    }
    
    @Override
    public DesignClientRegistrationInfoUpdateBuilder issuerUri(String issuerUri) {
        this.issuerUri = issuerUri;
        return this;
    }
    
    @Override
    public DesignClientRegistrationInfoUpdateBuilder tokenUri(String tokenUri) {
        this.tokenUri = tokenUri;
        return this;
    }
    
    @Override
    public DesignClientRegistrationInfoUpdateBuilder tenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }
    
    /**
     * Returns the updated entity, typed as the API interface, that execute produced.
     */
    @Override
    public DesignClientRegistrationInfo save() {
        return commandExecutor.execute(this);
    }
    
    @Override
    public DesignClientRegistrationInfoEntity execute(CommandContext commandContext) {
        // Reaches the entity manager through the engine configuration held by the command context.
        DesignEngineConfiguration designEngineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        DesignClientRegistrationInfoEntityManager designClientRegistrationInfoEntityManager = 
                        designEngineConfiguration.getEntityManagers().getDesignClientRegistrationInfoEntityManager();

        DesignClientRegistrationInfoEntity designClientRegistrationInfoEntity = 
                        designClientRegistrationInfoEntityManager.findById(id);          
        // A missing record ends the update with FlowableObjectNotFoundException before anything is
        // changed.
        if (designClientRegistrationInfoEntity == null) {
            throw new FlowableObjectNotFoundException("Client registration info with id " + id + " not found", DesignClientRegistrationInfo.class);
        }

        // All nine fields are overwritten unconditionally; for example, a builder given only
        // clientName("x") also sets registrationKey, clientId, clientSecret, scopes, issuerUri,
        // tokenUri and tenantId to null.
        designClientRegistrationInfoEntity.setRegistrationKey(registrationKey);
        designClientRegistrationInfoEntity.setClientId(clientId);
        designClientRegistrationInfoEntity.setClientSecret(clientSecret);
        designClientRegistrationInfoEntity.setClientName(clientName);
        designClientRegistrationInfoEntity.setClientAuthenticationMethod(clientAuthenticationMethod);
        designClientRegistrationInfoEntity.setScopes(scopes);
        designClientRegistrationInfoEntity.setIssuerUri(issuerUri);
        designClientRegistrationInfoEntity.setTokenUri(tokenUri);
        designClientRegistrationInfoEntity.setTenantId(tenantId);
        
        // Passes the modified entity to the entity manager's update, after all the setters have
        // run.
        designClientRegistrationInfoEntityManager.update(designClientRegistrationInfoEntity);
        
        return designClientRegistrationInfoEntity;
    }
}
