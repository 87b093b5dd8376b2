/*
 * Collects the translation strings of a deployed palette model for one locale and returns them as
 * a flat key-to-text map. The palette definition is found and resolved through the deployment
 * manager, and each resource bundle base name listed by the palette model is loaded with the
 * standard ResourceBundle lookup. When a base name cannot be loaded directly, the command retries
 * it under an i18n folder in every classpath directory derived from the engine's configured
 * palette locations. Keys read later overwrite equal keys read earlier, so the order of bundles
 * and directories decides which text wins.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.deployer.PaletteDeploymentManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.palette.api.repository.PaletteDefinition;
import com.jalvibex.palette.model.PaletteModel;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class GetPaletteModelTranslationsCmd implements Command<Map<String, String>> {

    /**
     * Matches locations starting with classpath: or classpath*: and an optional slash; group 1 is
     * the rest of the path, for example palettes/custom from classpath*:/palettes/custom.
     */
    protected static final Pattern CLASSPATH_URL_PREFIX_PATTERN = Pattern.compile("classpath\\*?:/?(.*)");

    protected String paletteDefinitionId;
    protected Locale locale;

    public GetPaletteModelTranslationsCmd(String paletteDefinitionId, Locale locale) {
        this.paletteDefinitionId = paletteDefinitionId;
        this.locale = locale;
    }

    @Override
    public Map<String, String> execute(CommandContext commandContext) {
        if (paletteDefinitionId == null) {
            throw new FlowableIllegalArgumentException("paletteDefinitionId is null");
        }

        Locale requestedLocale;
        // ResourceBundle.getBundle rejects a null locale, so a missing locale is replaced by the
        // root locale.
        if (locale == null) {
            requestedLocale = Locale.ROOT;
        } else {
            requestedLocale = locale;
        }

        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        PaletteDeploymentManager deploymentManager = engineConfiguration.getDeploymentManager();

        PaletteDefinition paletteDefinition = deploymentManager.findDeployedPaletteDefinitionById(paletteDefinitionId);
        if (paletteDefinition != null) {
            PaletteModel paletteModel = deploymentManager.resolvePaletteDefinition(paletteDefinition).getPaletteModel();

            Map<String, String> translations = new HashMap<>();

            // A palette without resource bundles yields an empty map, not null; null is returned
            // only for an unknown palette definition.
            if (paletteModel.getResourceBundles() != null) {

                // Derived once before the loop because every fallback lookup reuses the same
                // directory set.
                Set<String> paletteClasspathDirectories = getPaletteClasspathDirectories(engineConfiguration.getPaletteLocations());

                for (String resourceBundle : paletteModel.getResourceBundles()) {
                    ResourceBundle bundle = getBundle(resourceBundle, requestedLocale);

                    if (bundle != null) {
                        for (String bundleKey : bundle.keySet()) {
                            translations.put(bundleKey, bundle.getString(bundleKey));
                        }

                    } else {
                        Map<String, String> localizationTranslations = collectTranslations(resourceBundle, requestedLocale, paletteClasspathDirectories);
                        translations.putAll(localizationTranslations);
                    }
                }
            }

            return translations;
        }

        return null;
    }

    /**
     * Keeps only classpath locations, each ending in one slash so a relative path can be appended;
     * classpath:palettes becomes palettes/, and locations with other schemes are skipped. The
     * LinkedHashSet drops duplicates and keeps configuration order.
     */
    protected Set<String> getPaletteClasspathDirectories(Set<String> paletteLocations) {
        Set<String> classpathPaletteDirectories = new LinkedHashSet<>();
        for (String paletteLocation : paletteLocations) {
            
            Matcher matcher = CLASSPATH_URL_PREFIX_PATTERN.matcher(paletteLocation);
            if (matcher.matches()) {
                String classpathDirectory = matcher.group(1);
                if (classpathDirectory.endsWith("/")) {
                    classpathPaletteDirectories.add(classpathDirectory);
                } else {
                    classpathPaletteDirectories.add(classpathDirectory + "/");
                }
            }
        }
        return classpathPaletteDirectories;
    }

    /**
     * Turns a missing bundle into null so the caller can try another location instead of failing
     * the whole command.
     */
    protected ResourceBundle getBundle(String bundleBaseName, Locale locale) {
        try {
            return ResourceBundle.getBundle(bundleBaseName, locale);

        } catch (MissingResourceException ex) {
            return null;
        }
    }

    protected Map<String, String> collectTranslations(String bundleBaseName, Locale locale, Set<String> paletteClasspathDirectories) {
        Map<String, String> translations = new HashMap<>();

        // Each directory is tried in turn; palettes/ with base name labels gives
        // palettes/i18n/labels. A directory without that bundle is skipped, and an empty map
        // results when none has it.
        for (String classpathLocation : paletteClasspathDirectories) {
            ResourceBundle resourceBundle = getBundle(classpathLocation + "i18n/" + bundleBaseName, locale);
            if (resourceBundle != null) {
                for (String bundleKey : resourceBundle.keySet()) {
                    translations.put(bundleKey, resourceBundle.getString(bundleKey));
                }
            }
        }

        return translations;
    }
}
