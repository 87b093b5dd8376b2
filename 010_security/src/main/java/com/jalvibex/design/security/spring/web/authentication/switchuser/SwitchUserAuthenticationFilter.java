/*
 * Applies cookie-based impersonation to a single request. It asks the handler for a run-as
 * authentication built from the current one, installs it in a fresh security context for the rest
 * of the filter chain, and restores the original context afterwards. Nothing changes when there is
 * no authentication or when the handler returns null. Because the swap is undone in a finally
 * block, the run-as identity never outlives the request on this thread, even when downstream
 * filters throw.
 */
package com.jalvibex.design.security.spring.web.authentication.switchuser;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.core.log.LogMessage;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextHolderStrategy;
import org.springframework.util.Assert;
import org.springframework.web.filter.GenericFilterBean;

public class SwitchUserAuthenticationFilter extends GenericFilterBean {
    
    protected final DesignSwitchUserHandler switchUserHandler;
    /**
     * Defaults to the global holder strategy; the setter can replace it.
     */
    protected SecurityContextHolderStrategy securityContextHolderStrategy = SecurityContextHolder.getContextHolderStrategy();
    
    public SwitchUserAuthenticationFilter(DesignSwitchUserHandler switchUserHandler) {
        Assert.notNull(switchUserHandler, "switchUserHandler cannot be null");
        this.switchUserHandler = switchUserHandler;
    }
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The casts assume HTTP servlet traffic; any other request type fails with
        // ClassCastException.
        doFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
    }
    
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        // The context is captured before the swap so that the exact same object can be put back.
        SecurityContext originalContext = securityContextHolderStrategy.getContext();
        Authentication originalAuthentication = originalContext.getAuthentication();
        
        boolean shouldResetContext = false;
        // Requests with no authentication in the context skip the cookie check entirely.
        if (originalAuthentication != null) {
            // Exceptions from buildRunAs, such as a refused impersonation, escape here before the
            // chain runs, and no context has been replaced yet.
            Authentication runAs = switchUserHandler.buildRunAs(originalAuthentication, request);
            if (runAs != null) {
                
                // A new context is created instead of changing the original, so the original
                // authentication stays intact for the restore and for anything else holding that
                // context.
                SecurityContext newContext = securityContextHolderStrategy.createEmptyContext();
                newContext.setAuthentication(runAs);
                securityContextHolderStrategy.setContext(newContext);
                // This flag ensures the finally block restores only a context that this filter
                // actually replaced.
                shouldResetContext = true;
                
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug(LogMessage.format("Switched to RunAs authentication %s", runAs));
                }
            }
        }
        
        try {
            filterChain.doFilter(request, response);
        } finally {
            if (shouldResetContext) {
                // Restoring runs even when the chain throws, so the impersonated identity cannot
                // leak into the rest of the thread's work.
                securityContextHolderStrategy.setContext(originalContext);
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("Reverted to original authentication " + originalAuthentication);
                }
            }
        }
    }
    
    public void setSecurityContextHolderStrategy(SecurityContextHolderStrategy securityContextHolderStrategy) {
        // A null strategy is rejected because doFilter uses it on every request.
        Assert.notNull(securityContextHolderStrategy, "securityContextHolderStrategy cannot be null");
        this.securityContextHolderStrategy = securityContextHolderStrategy;
    }
}
