/*
 * Reads single string values from JNDI Attributes for user mapping. The collection overload tries
 * the configured names in order and returns the first non-empty value. It relies on the
 * single-name overload, which returns an attribute's first value.
 */
package com.jalvibex.design.engine.impl.idm.ldap;

import java.util.Collection;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesignLdapUtils {
    
    protected static final Logger logger = LoggerFactory.getLogger(DesignLdapUtils.class);
    
    public static String getStringAttribute(Collection<String> attributeNames, Attributes attributes) {
        // No configured names yields null rather than an exception.
        if (attributeNames == null || attributeNames.isEmpty()) {
            return null;
        }
        
        for (String attributeName : attributeNames) {
            String attributeValue = getStringAttribute(attributeName, attributes);
            // Empty values are skipped. For example, with names [displayName, cn] and an empty
            // displayName, the value of cn is returned.
            if (StringUtils.isNotEmpty(attributeValue)) {
                return attributeValue;
            }
        }
        
        return null;
    }
    
    public static String getStringAttribute(String attributeName, Attributes attributes) {
        // A blank name is treated as not configured.
        if (StringUtils.isBlank(attributeName)) {
            return null;
        }
        
        Attribute attribute = attributes.get(attributeName);
        if (attribute != null && attribute.size() > 0) {
            try {
                // Only the first value of a multi-valued attribute is returned, cast to String. A
                // NamingException is rethrown as FlowableException.
                return (String) attribute.get();
            } catch (NamingException e) {
                throw new FlowableException("Exception getting attribute " + attributeName, e);
            }
        }
        
        return null;
    }
}
