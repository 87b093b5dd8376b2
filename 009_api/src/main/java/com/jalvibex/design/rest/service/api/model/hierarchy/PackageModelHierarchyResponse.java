/*
 * The JSON body for a package hierarchy: the package's key and name plus a sorted set of ModelInfo
 * entries, each of which can hold its own sorted set of child entries. Both sets are TreeSets
 * ordered by MODEL_INFO_COMPARATOR. That comparator, not equals or hashCode, decides the order and
 * which entries count as duplicates. equals and hashCode compare only key and type, for use as
 * hash keys. Null fields and empty child sets are left out of the output.
 */
package com.jalvibex.design.rest.service.api.model.hierarchy;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

@ApiModel(value = "PackageModelHierarchy", description = "Response for the package hierarchy")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PackageModelHierarchyResponse {

    /**
     * The rank of each type sets its sort position; a type missing from this list sorts after
     * every listed one.
     */
    private static final List<ModelType> MODEL_TYPES_ORDER = Arrays.asList(
        ModelType.cmmn,
        ModelType.bpmn,
        ModelType.form,
        ModelType.page,
        ModelType.dmn,
        ModelType.decisionService,
        ModelType.dataObject,
        ModelType.service
    );
    /**
     * Sorts by type rank, then by name ignoring case with null names last, then by key. For
     * example, cmmn ranks 0 and dataObject ranks 6. A type absent from the list ranks ordinal plus
     * 8, so unlisted types follow the listed ones in enum order. Type and key must be non-null,
     * because a null reaches ordinal() or natural key ordering and throws.
     */
    public static final Comparator<ModelInfo> MODEL_INFO_COMPARATOR = Comparator.comparing(
        ModelInfo::getType,
        Comparator.comparing(type -> {
            int typeOrderIndex = MODEL_TYPES_ORDER.indexOf(type);
            if (typeOrderIndex < 0) {
                return type.ordinal() + MODEL_TYPES_ORDER.size();
            }
            return typeOrderIndex;
        })
    ).thenComparing(ModelInfo::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))
        .thenComparing(ModelInfo::getKey);

    @ApiModelProperty(value = "The key of the package", required = true)
    protected String key;

    @ApiModelProperty("The name of the package")
    protected String name;

    @ApiModelProperty("All the models linked to the package")
    protected final Set<ModelInfo> children = new TreeSet<>(MODEL_INFO_COMPARATOR);

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonInclude(value=JsonInclude.Include.NON_EMPTY)
    public Set<ModelInfo> getChildren() {
        return children;
    }

    public void addChild(ModelInfo child) {
        this.children.add(child);
    }

    @JsonInclude(value=JsonInclude.Include.NON_NULL)
    public static class ModelInfo {

        @ApiModelProperty(value = "The key of the model", required = true)
        protected String key;

        @ApiModelProperty("The name of the model")
        protected String name;

        @ApiModelProperty(value = "The type of the model", required = true)
        protected ModelType type;

        /**
         * A Boolean rather than a boolean, so an unset flag stays null and is omitted from the
         * JSON.
         */
        @ApiModelProperty("Whether this is a root model, i.e. it is not used by any other model")
        protected Boolean root;

        @ApiModelProperty("All the models linked to this model")
        protected final Set<ModelInfo> children = new TreeSet<>(MODEL_INFO_COMPARATOR);

        public ModelInfo(String key, ModelType type) {
            this.key = key;
            this.type = type;
        }

        public ModelInfo(Model model) {
            this(model.getKey(), model.getModelType());
            this.name = model.getName();
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ModelType getType() {
            return type;
        }

        public void setType(ModelType type) {
            this.type = type;
        }

        public Boolean getRoot() {
            return root;
        }

        public void setRoot(Boolean root) {
            this.root = root;
        }

        @JsonInclude(value=JsonInclude.Include.NON_EMPTY)
        public Set<ModelInfo> getChildren() {
            return children;
        }

        /**
         * Adds a copy with only key and type. Nested entries therefore have no name, root flag or
         * children, and with every name null they sort by type rank and then by key.
         */
        public void addChild(ModelInfo child) {
            this.children.add(new ModelInfo(child.getKey(), child.getType()));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ModelInfo modelInfo = (ModelInfo) o;
            return Objects.equals(key, modelInfo.key) && type == modelInfo.type;
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, type);
        }
    }
}
