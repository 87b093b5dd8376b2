package com.jalvibex.design.engine.impl.idm.ldap;

import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.support.AbstractContextMapper;

/**
 * Mapper that maps the result to a String representing the full distinguished name
 */
public class DesignStringDistinguishedNameContextMapper extends AbstractContextMapper<String> {
    
    /**
     * Returns the full distinguished name including the base context, not the name relative to it.
     */
    @Override
    protected String doMapFromContext(DirContextOperations ctx) {
        return ctx.getNameInNamespace();
    }
}
