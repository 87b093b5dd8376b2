/*
 * Tells the command context which session type this factory serves, and builds a
 * ModelRelationSessionImpl bound to whichever context asks for one.
 */
package com.jalvibex.design.engine.impl.persistence.cache;

import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.Session;
import org.flowable.common.engine.impl.interceptor.SessionFactory;

/**
 * Opens a new relation session for every command context.
 */
public class ModelRelationSessionFactory implements SessionFactory {

    /**
     * The command context looks this factory up by this class when a command requests the session.
     */
    @Override
    public Class<?> getSessionType() {
        return ModelRelationSession.class;
    }

    @Override
    public Session openSession(CommandContext commandContext) {
        return new ModelRelationSessionImpl(commandContext);
    }
}
