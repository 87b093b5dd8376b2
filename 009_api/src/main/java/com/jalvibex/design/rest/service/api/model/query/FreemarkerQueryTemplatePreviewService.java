/*
 * Renders a query template with FreeMarker to produce a preview. The request content is parsed as
 * a template, and its payload is merged with fixed sample values for the current user, groups,
 * tenant and time. The output or the error message is then wrapped in a preview response. One
 * FreeMarker configuration is built when the service is created and shared by every call, while
 * each call parses its template anew.
 */
package com.jalvibex.design.rest.service.api.model.query;

import com.jalvibex.design.engine.api.runtime.Model;

import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.Version;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FreemarkerQueryTemplatePreviewService implements QueryTemplatePreviewService {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Built during field initialization. createConfiguration is overridable, so a subclass
     * override runs before the subclass's own fields are assigned.
     */
    protected final Configuration configuration = createConfiguration();

    @Override
    public QueryTemplatePreviewResponse processTemplate(Model model, QueryTemplatePreviewRequest request) {
        // A null request or empty content falls through to the exception below rather than
        // producing a failed response.
        if (request != null && !StringUtils.isEmpty(request.getContent())) {
            try {
                // The model name serves as the template name. The template is parsed from the
                // request content on every call and is not cached.
                Template template = new Template(model.getName(), new StringReader(request.getContent()), configuration);
                StringWriter stringWriter = new StringWriter();

                template.process(createTemplatePayload(request.payload), stringWriter);

                return QueryTemplatePreviewResponse.successful(stringWriter.toString());

            } catch (IOException | TemplateException e) {
                logger.debug("Error while processing freemarker template for {} model with key {} in workspace {} and tenant {}",
                        model.getModelType(), model.getKey(), model.getWorkspaceKey(), model.getTenantId(), e);
                return QueryTemplatePreviewResponse.failed(e.getMessage());
            }
        }
        
        throw new FlowableIllegalArgumentException("Query template content is required for generating a preview");
    }

    /**
     * Copies the request payload so the sample keys added below do not change the caller's map. A
     * null payload yields only the sample values, and sample keys overwrite any request entries
     * with the same name.
     */
    protected Map<String, Object> createTemplatePayload(Map<String, Object> requestPayload) {
        Map<String, Object> payload;
        if (requestPayload != null) {
            payload = new HashMap<>(requestPayload);
        } else {
            payload = new HashMap<>();
        }

        // Sample values for the current user, groups, tenant and time

        payload.put("currentUserId", "acme.user");
        payload.put("currentGroups", Arrays.asList("acmeGroup1", "acmeGroup2"));
        payload.put("currentTenantId", "acmeTenant");
        // The instant is taken at render time and formatted as an ISO-8601 UTC string ending in Z.
        payload.put("currentTime", DateTimeFormatter.ISO_INSTANT.format(Instant.now()));

        return payload;
    }

    protected Configuration createConfiguration() {
        // Uses the incompatible-improvements level of the FreeMarker library on the classpath, so
        // template behaviour follows that library version.
        Configuration configuration = new Configuration(new Version(Configuration.getVersion().toString()));
        // FreeMarker does not log exceptions itself; processTemplate logs them and returns the
        // message.
        configuration.setLogTemplateExceptions(false);
        // Stops the ?new built-in from instantiating any class, so template content from a request
        // cannot create Java objects.
        configuration.setNewBuiltinClassResolver(TemplateClassResolver.ALLOWS_NOTHING_RESOLVER);

        return configuration;
    }
}
