/*
 * Migrates form model JSON to the latest stencil namespace by moving per-language translations
 * into each item. In the old layout a property such as "options" had sibling properties named like
 * "options_" plus a language code, each holding translated items. In the new layout each item
 * holds an "i18n" object keyed by language code. Shapes are walked with a processing context built
 * from the model's palette inside a command. Only data tables, select, radio and list fields, plus
 * custom validations on any shape with a stencil, are touched. needsMigration only reports whether
 * work exists; migrateModelJsonIfNeeded rewrites a deep copy and stamps the latest namespace.
 */
package com.jalvibex.design.engine.impl.migration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.language.LanguageProvider;
import com.jalvibex.design.engine.impl.util.PaletteUtil;
import com.jalvibex.editor.json.shape.Shape;
import com.jalvibex.editor.json.shape.ShapeProcessingContext;
import com.jalvibex.editor.json.shape.ShapeProcessingContextImpl;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.flowable.common.engine.impl.service.CommonEngineServiceImpl;

public class FormBasedMigrationService extends CommonEngineServiceImpl<DesignEngineConfiguration> implements ScopedMigrationService {

	protected final ModelType modelType;
	/**
	 * A model whose stencilset namespace equals this value is treated as already migrated by both
	 * public methods.
	 */
	protected final String latestNamespace;

	public FormBasedMigrationService(DesignEngineConfiguration configuration, ModelType modelType, String latestNamespace) {
		super(configuration);
		this.modelType = modelType;
		this.latestNamespace = latestNamespace;
	}

	@Override
	public ModelType getModelType() {
		return modelType;
	}

	@Override
	public boolean needsMigration(Model model) {
		JsonNode modelNode = model.getModelJsonNode();
		// Missing JSON or the latest namespace ends the check before the palette is loaded.
		if (modelNode == null || hasLatestNamespace(modelNode)) {
			return false;
		}
		ShapeProcessingContext context = createShapeProcessingContext(modelNode, model);
		return context.shapes()
				.anyMatch(shape -> needsShapeMigration(shape));
	}

	protected boolean hasLatestNamespace(JsonNode modelNode) {
		// A missing stencilset or namespace gives null, which never equals latestNamespace, so
		// such a model goes on to the shape checks.
		String namespace = modelNode.path("stencilset").path("namespace").asText(null);
		return latestNamespace.equals(namespace);
	}

	protected boolean needsShapeMigration(Shape shape) {
        Stencil stencil = shape.shapeStencil();
		if (stencil != null) {
			if ("dataTable".equals(stencil.getXmlTag())) {
				if (needsTranslationsMigrationForProperty(shape, "columns")) {
					return true;
				}
			} else if ("select".equals(stencil.getXmlTag()) || "radio".equals(stencil.getXmlTag()) || "list".equals(stencil.getXmlTag())) {
				if (needsTranslationsMigrationForProperty(shape, "options")) {
					return true;
				}
			}

			if (needsTranslationsMigrationForProperty(shape, "custom-validations")) {
				return true;
			}
		}
		return false;
	}

	protected boolean needsTranslationsMigrationForProperty(Shape shape, String propertyId) {
		Property property = shape.getStencilProperty(propertyId);
		// Properties already declared multi-language in the palette have nothing to move.
		if (property == null || Boolean.TRUE.equals(property.getMultiLanguage())) {
			return false;
		}

		JsonNode properties = shape.shapeProperties();
		for (String languageCode : getLanguageProvider().getSecondaryLanguageCodes()) {
			// A missing language property gives a missing node, whose isEmpty is true, so only a
			// language with at least one item counts.
			if (!properties.path(propertyId + "_" + languageCode).path("items").isEmpty()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public JsonNode migrateModelJsonIfNeeded(Model model) {
		JsonNode modelNode = model.getModelJsonNode();
		// The namespace is not stamped here, so such a model keeps its JSON untouched.
		if (modelNode == null || hasLatestNamespace(modelNode)) {
			return modelNode;
		}

		// Works on a deep copy, so the Model's own JSON node is not modified.
		ShapeProcessingContext context = createShapeProcessingContext(modelNode.deepCopy(), model);
		context.shapes()
				.forEach(this::migrateFormShape);

		JsonNode migratedModelNode = context.modelNode();

		// Stamped even when no shape had translations, so later checks stop at hasLatestNamespace.
		ObjectNode stencilSetNode = migratedModelNode.withObjectProperty("stencilset");
		stencilSetNode.put("namespace", latestNamespace);


		return migratedModelNode;
	}

	protected ShapeProcessingContext createShapeProcessingContext(JsonNode modelNode, Model model) {
		// The palette lookup needs a CommandContext, so the context is built inside a command.
		return commandExecutor.execute(commandContext -> {
			PaletteModel paletteModel = PaletteUtil.getPaletteModel(model, commandContext);
			return new ShapeProcessingContextImpl(paletteModel, modelNode);
		});
	}

	protected void migrateFormShape(Shape shape) {
		Stencil stencil = shape.shapeStencil();
		if (stencil != null) {
			if ("dataTable".equals(stencil.getXmlTag())) {
				migrateColumns(shape.getStencilProperty("columns"), shape.shapeNode());
			} else if ("select".equals(stencil.getXmlTag()) || "radio".equals(stencil.getXmlTag()) || "list".equals(stencil.getXmlTag())) {
				migrateOptions(shape.getStencilProperty("options"), shape.shapeNode());
			}

			migrateCustomValidations(shape.getStencilProperty("custom-validations"), shape.shapeNode());
		}
	}

	/**
	 * Option translations are matched to base options by their "value" text.
	 */
	protected void migrateOptions(Property property, JsonNode shape) {
		migrateTranslatedProperty(property, shape, "text", item -> item.path("value").asText(""));
	}

	protected void migrateColumns(Property property, JsonNode shape) {
		// Column translations are matched to base columns by a key built only from the column's
		// "id".
		migrateTranslatedProperty(property, shape, "label", item -> item.path("id").asText("") + "_" + item.path("id").asText(""));
	}

	protected void migrateCustomValidations(Property property, JsonNode shape) {
		// Validation messages are matched by the validation's expression text.
		migrateTranslatedProperty(property, shape, "errorMsg", item -> item.path("expression").asText(""));
	}

	protected void migrateTranslatedProperty(Property property, JsonNode shape, String translatedPropertyName, Function<JsonNode, String> itemKeyExtractor) {
		if (property == null || Boolean.TRUE.equals(property.getMultiLanguage())) {
			return;
		}

		JsonNode shapeProperties = shape.path("properties");
		String propertyId = property.getId();
		// No base items means there is nothing to attach translations to, so the old language
		// properties are also left in place.
		JsonNode items = shapeProperties.path(propertyId).path("items");
		if (items.isEmpty()) {
			return;
		}

		Map<String, JsonNode> itemsByValue = new HashMap<>();
		for (JsonNode item : items) {
			// Items sharing a key collapse to the last one, so translations reach only that item.
			itemsByValue.put(itemKeyExtractor.apply(item), item);
		}
		// Reaching this cast means "properties" held the items under a named field, so it is an
		// object node.
		ObjectNode properties = (ObjectNode) shapeProperties;
		for (String languageCode : getLanguageProvider().getSecondaryLanguageCodes()) {
			// Old language properties are removed for every secondary language, even ones whose
			// items match no base item.
			JsonNode oldLanguageNode = properties.remove(propertyId + "_" + languageCode);
			properties.remove(propertyId + "_" + languageCode + "-run");

			if (oldLanguageNode != null) {
				for (JsonNode translatedItem : oldLanguageNode.path("items")) {
					// A translated item whose key matches no base item is dropped.
					JsonNode itemNode = itemsByValue.get(itemKeyExtractor.apply(translatedItem));
					if (itemNode != null) {
						ObjectNode languageNode = itemNode.withObjectProperty("i18n")
								.withObjectProperty(languageCode);
						// Writes into the item object inside the copied tree, so the base items
						// gain the "i18n" entries in place. For example, a "de" option with value
						// "a" and text "Ja" yields i18n.de.text = "Ja" on the base option whose
						// value is "a".
						languageNode.put(translatedPropertyName, translatedItem.path(translatedPropertyName).asText(""));
					}
				}
			}
		}

		// A "-run" property that still holds items is reset to an empty string.
		if (properties.path(propertyId + "-run").hasNonNull("items")) {
			properties.put(propertyId + "-run", "");
		}
		properties.remove(propertyId + "_i18n-key");

		String primaryLanguageCode = getLanguageProvider().getPrimaryLanguageCode();
		// Properties for the primary language are removed, not merged, because the base items
		// already carry that language.
		properties.remove(propertyId + "_" + primaryLanguageCode);
		properties.remove(propertyId + "_" + primaryLanguageCode + "-run");
	}

	protected LanguageProvider getLanguageProvider() {
		return configuration.getLanguageProvider();
	}
}
