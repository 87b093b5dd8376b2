/*
 * Collects filter values for client registration records through chained setters, each of which
 * rejects null, and carries them until the query runs. The inherited query machinery calls
 * executeCount or executeList with a command context. Both pass this object itself to the entity
 * manager as the criteria, so the getters at the end are how those filters are read. The two
 * ordering methods register a lowercased column expression from
 * DesignClientRegistrationInfoQueryProperty.
 */
package com.jalvibex.design.engine.impl.management;

import com.jalvibex.design.engine.api.management.DesignClientRegistrationInfo;
import com.jalvibex.design.engine.api.management.DesignClientRegistrationInfoQuery;
import com.jalvibex.design.engine.impl.persistence.entity.DesignClientRegistrationInfoEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.query.CacheAwareQuery;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.query.AbstractQuery;

public class DesignClientRegistrationInfoQueryImpl extends AbstractQuery<DesignClientRegistrationInfoQuery, DesignClientRegistrationInfo> 
    implements DesignClientRegistrationInfoQuery, CacheAwareQuery<DesignClientRegistrationInfoEntity> {

    private static final long serialVersionUID = 1L;

    /**
     * Filter values for the query; each stays null until its setter is called, and the getters
     * below expose it to the entity manager.
     */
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

    public DesignClientRegistrationInfoQueryImpl(CommandExecutor commandExecutor) {
        super(commandExecutor);
    }

    /**
     * Rejects null with FlowableIllegalArgumentException instead of clearing the filter, so a
     * filter that was set can be replaced with another value but not removed; returns this for
     * chaining.
     */
    @Override
    public DesignClientRegistrationInfoQuery id(String id) {
        if (id == null) {
            throw new FlowableIllegalArgumentException("id is null");
        }

        this.id = id;
        return this;

    }
    
    /**
     * Same null rule as id(); the key is stored exactly as given, with no trimming or case change.
     */
    @Override
    public DesignClientRegistrationInfoQuery registrationKey(String registrationKey) {
        if (registrationKey == null) {
            throw new FlowableIllegalArgumentException("registrationKey is null");
        }

        this.registrationKey = registrationKey;
        return this;

    }

    /**
     * Throws on null like the other filters; a later call overwrites an earlier value rather than
     * adding a second one.
     */
    @Override
    public DesignClientRegistrationInfoQuery clientId(String clientId) {
        if (clientId == null) {
            throw new FlowableIllegalArgumentException("clientId is null");
        }

        this.clientId = clientId;
        return this;
    }
    
    /**
     * Filters on the stored secret value; a null argument throws before any field is touched.
     */
    @Override
    public DesignClientRegistrationInfoQuery clientSecret(String clientSecret) {
        if (clientSecret == null) {
            throw new FlowableIllegalArgumentException("clientSecret is null");
        }

        this.clientSecret = clientSecret;
        return this;
        
    }
    
    /**
     * Filters by the exact name value passed in, since the value is stored as given; sorting by
     * name is handled separately by orderByClientName().
     */
    @Override
    public DesignClientRegistrationInfoQuery clientName(String clientName) {
        if (clientName == null) {
            throw new FlowableIllegalArgumentException("clientName is null");
        }
        
        this.clientName = clientName;
        return this;

    }
    
    @Override
    public DesignClientRegistrationInfoQuery clientAuthenticationMethod(String clientAuthenticationMethod) {
        if (clientAuthenticationMethod == null) {
            throw new FlowableIllegalArgumentException("clientAuthenticationMethod is null");
        }

        this.clientAuthenticationMethod = clientAuthenticationMethod;
        return this;

    }
    
    /**
     * Stores scopes as a single String, so the filter compares against the whole stored value
     * rather than against individual scope entries.
     */
    @Override
    public DesignClientRegistrationInfoQuery scopes(String scopes) {
        if (scopes == null) {
            throw new FlowableIllegalArgumentException("scopes is null");
        }
        
        this.scopes = scopes;
        return this;

    }

    @Override
    public DesignClientRegistrationInfoQuery issuerUri(String issuerUri) {
        if (issuerUri == null) {
            throw new FlowableIllegalArgumentException("issuerUri is null");
        }
        
        this.issuerUri = issuerUri;
        return this;

    }
    
    @Override
    public DesignClientRegistrationInfoQuery tokenUri(String tokenUri) {
        if (tokenUri == null) {
            throw new FlowableIllegalArgumentException("tokenUri is null");
        }

        this.tokenUri = tokenUri;
        return this;

    }

    /**
     * Null is rejected here as for every other filter.
     */
    @Override
    public DesignClientRegistrationInfoQuery tenantId(String tenantId) {
        if (tenantId == null) {
            throw new FlowableIllegalArgumentException("tenantId is null");
        }

        this.tenantId = tenantId;
        return this;
        
    }
    
    /**
     * Records CLIENT_ID through AbstractQuery.orderBy; because that property sorts on
     * lower(RES.CLIENT_ID_), "abc" and "ABC" sort together. As with other AbstractQuery orderings,
     * the direction comes from a following asc() or desc() call.
     */
    @Override
    public DesignClientRegistrationInfoQuery orderByClientId() {
        return orderBy(DesignClientRegistrationInfoQueryProperty.CLIENT_ID);
    }
    
    /**
     * Sorts on lower(RES.CLIENT_NAME_), so the ordering ignores case in the same way as
     * orderByClientId().
     */
    @Override
    public DesignClientRegistrationInfoQuery orderByClientName() {
        return orderBy(DesignClientRegistrationInfoQueryProperty.CLIENT_NAME);
    }
    
    /**
     * Called by the inherited count path inside a command; it fetches the entity manager from the
     * context and passes this query as the criteria.
     */
    @Override
    public long executeCount(CommandContext commandContext) {
        return CommandContextUtil.getDesignClientRegistrationInfoEntityManager(commandContext).findDesignClientRegistrationInfoCountByQueryCriteria(this);
    }
    
    /**
     * List counterpart of executeCount, using the same entity manager and the same criteria
     * object, so both apply the same filters.
     */
    @Override
    public List<DesignClientRegistrationInfo> executeList(CommandContext commandContext) {
        return CommandContextUtil.getDesignClientRegistrationInfoEntityManager(commandContext).findDesignClientRegistrationInfoByQueryCriteria(this);
    }

    /**
     * Getters that expose the filters to the entity manager; each returns null for a filter that
     * was never set.
     */
    public String getId() {
        return id;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientAuthenticationMethod() {
        return clientAuthenticationMethod;
    }

    public String getScopes() {
        return scopes;
    }

    public String getIssuerUri() {
        return issuerUri;
    }

    public String getTokenUri() {
        return tokenUri;
    }

    public String getTenantId() {
        return tenantId;
    }

}
