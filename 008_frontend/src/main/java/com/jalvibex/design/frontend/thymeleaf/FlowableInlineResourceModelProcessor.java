/*
 * Replaces link and script tags carrying a prefixed inline attribute with style or script elements
 * that hold the referenced file's text. doProcess reads the tag's href or src, and
 * createInlineTagModel checks a per-type Spring property. It then calls findStaticResource to
 * search Spring's configured static locations. When any step yields nothing, the original tag is
 * removed rather than kept. The Spring ApplicationContext is looked up on each call through
 * getApplicationContext.
 */
package com.jalvibex.design.frontend.thymeleaf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.boot.autoconfigure.web.WebProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.util.StreamUtils;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.engine.AttributeName;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IModelFactory;
import org.thymeleaf.model.IProcessableElementTag;
import org.thymeleaf.processor.element.AbstractAttributeTagProcessor;
import org.thymeleaf.processor.element.IElementTagStructureHandler;
import org.thymeleaf.spring6.context.SpringContextUtils;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.util.EscapedAttributeUtils;

/**
 * One instance handles only one ResourceType, chosen at construction; the dialect creates one per
 * type.
 */
public class FlowableInlineResourceModelProcessor extends AbstractAttributeTagProcessor {

    private static final String ATTRIBUTE_NAME = "inline";
    private static final int PRECEDENCE = 1000;
    private final ResourceType resourceType;

    public FlowableInlineResourceModelProcessor(final String dialectPrefix, ResourceType resourceType) {
        // The element name is matched unprefixed, for example a plain script tag. The attribute
        // name is prefixed, giving for example flowable:inline, and the final true removes that
        // attribute from the output.
        super(
                TemplateMode.HTML,
                dialectPrefix,
                resourceType.tagName(),
                false,
                ATTRIBUTE_NAME,
                true,
                PRECEDENCE,
                true);

        this.resourceType = resourceType;
    }

    @Override
    protected void doProcess(ITemplateContext context, IProcessableElementTag tag, AttributeName attributeName, String attributeValue,
            IElementTagStructureHandler structureHandler) {


        // The href or src value is unescaped so that entities such as &amp; in the template do not
        // end up in the lookup path.
        final String resourceLocation = EscapedAttributeUtils.unescapeAttribute(context.getTemplateMode(),
                tag.getAttributeValue(resourceType.resourceAttribute()));
        final IModel model = createInlineTagModel(context, resourceLocation);
        if (model != null) {
            // False marks the new model as not processable, so the inlined file text is emitted as
            // is and not evaluated as template markup.
            structureHandler.replaceWith(model, false);
        } else {
            // A null model covers an empty location, the property being off, or no resource found;
            // in each case the tag is dropped entirely.
            structureHandler.removeElement();
        }

    }


    /**
     * Ties each HTML tag to its URL attribute, the element that replaces it, and the Spring
     * property that enables inlining.
     */
    protected enum ResourceType {

        CSS("link", "href", "style", "flowable.design.frontend.inline-css"),
        JS("script", "src", "script", "flowable.design.frontend.inline-js");

        private final String tagName;
        private final String resourceAttribute;
        private final String inlineTagName;
        private final String inlineProperty;

        ResourceType(String tagName, String resourceAttribute, String inlineTagName, String inlineProperty) {
            this.tagName = tagName;
            this.resourceAttribute = resourceAttribute;
            this.inlineTagName = inlineTagName;
            this.inlineProperty = inlineProperty;
        }

        public String tagName() {
            return tagName;
        }

        public String resourceAttribute() {
            return resourceAttribute;
        }

        public String inlineTagName() {
            return inlineTagName;
        }

        public String inlineProperty() {
            return inlineProperty;
        }

    }


    protected IModel createInlineTagModel(ITemplateContext context, String resourceLocation) {

        if (resourceLocation == null || resourceLocation.length() == 0) {
            return null;
        }

        final ApplicationContext appCtx = getApplicationContext(context);

        // The property defaults to false when unset, so inlining must be switched on explicitly
        // per type.
        final boolean inline = appCtx.getEnvironment().getProperty(resourceType.inlineProperty(), boolean.class, false);
        if (!inline) {
            return null;
        }

        final Resource staticResource = findStaticResource(resourceLocation, appCtx);
        if (staticResource != null && staticResource.exists()) {

            final IModelFactory modelFactory = context.getModelFactory();
            final IModel model = modelFactory.createModel();

            String inlineTagName = resourceType.inlineTagName();
            model.add(modelFactory.createOpenElementTag(inlineTagName));
            // Contents are decoded as UTF-8 and added as a single text node between the open and
            // close tags. Read failures are rethrown unchecked, which aborts template processing.
            try (InputStream stream = staticResource.getInputStream()) {
                final String staticContents = StreamUtils.copyToString(stream, StandardCharsets.UTF_8);
                model.add(modelFactory.createText(staticContents));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            model.add(modelFactory.createCloseElementTag(inlineTagName));
            return model;
        }

        return null;
    }


    /**
     * Locations are tried in configured order and the first existing match wins.
     */
    protected Resource findStaticResource(final String resourceLocation, ApplicationContext applicationContext) {

        WebProperties webProperties = applicationContext.getBean(WebProperties.class);
        final String[] staticLocations = webProperties.getResources().getStaticLocations();
        for (String staticLocation : staticLocations) {
            // The location is plain string concatenation: classpath:/static/ plus js/app.js gives
            // classpath:/static/js/app.js, so the prefix must supply the separator.
            final Resource staticResource = applicationContext.getResource(staticLocation + resourceLocation);
            if (staticResource.exists()) {
                return staticResource;
            }
        }

        return null;
    }


    protected ApplicationContext getApplicationContext(final ITemplateContext context) {
        return SpringContextUtils.getApplicationContext(context);
    }

}
