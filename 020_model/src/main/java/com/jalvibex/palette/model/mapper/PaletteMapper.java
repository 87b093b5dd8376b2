/*
 * Declares MapStruct copy and merge operations for the palette model, and MapStruct generates the
 * implementation at build time. Clone methods build new objects from a source, while update
 * methods write a source's values into an existing target. The mapper-wide IGNORE strategy makes
 * update methods skip any source property that is null, leaving the target's value. For example,
 * updating a stencil from one whose title is null keeps the stencil's current title.
 */
package com.jalvibex.palette.model.mapper;

import com.jalvibex.palette.model.Category;
import com.jalvibex.palette.model.Group;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Presentation;
import com.jalvibex.palette.model.PropertyPackage;
import com.jalvibex.palette.model.QuickMenu;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.Tab;
import com.jalvibex.palette.model.property.Property;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.mapstruct.BeanMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.NullValuePropertyMappingStrategy;

@Mapper(nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.IGNORE)
public interface PaletteMapper {

    /* Palette - Metadata only */

    @Mappings({
            // With ignoreByDefault, only these seven targets are copied, and anything else on
            // PaletteModel is left unset in the clone.
            @Mapping(target = "id"),
            @Mapping(target = "superId"),
            @Mapping(target = "title"),
            @Mapping(target = "category"),
            @Mapping(target = "description"),
            @Mapping(target = "scopeType"),
            @Mapping(target = "template")
    })
    @BeanMapping(ignoreByDefault = true)
    PaletteModel clonePaletteMetadataOnly(PaletteModel palette);

    /* Stencils */

    Stencil cloneStencil(Stencil other);

    @Mappings({
            // These four stay as they are on the target stencil. Every other property is copied
            // from fromStencil unless it is null there.
            @Mapping(target = "propertyPackages", ignore = true),
            @Mapping(target = "properties", ignore = true),
            @Mapping(target = "icon", ignore = true),
            @Mapping(target = "bigIcon", ignore = true)
    })
    void updateStencilIgnoringProperties(@MappingTarget Stencil stencil, Stencil fromStencil);

    /* Property packages */

    PropertyPackage clonePropertyPackage(PropertyPackage other);

    /* Presentations */

    Presentation clonePresentation(Presentation presentation);

    /* Stencil groups */

    Group cloneGroup(Group group);

    /**
     * The target keeps its own id, so merging never renames an existing group. The category and
     * tab updates below follow the same rule.
     */
    @Mapping(target = "id", ignore = true)
    void updateGroup(@MappingTarget Group existing, Group update);


    /* Stencil categories */

    Category cloneCategory(Category other);

    @Mapping(target = "id", ignore = true)
    void updateCategory(@MappingTarget Category existing, Category update);

    /* Stencil tabs */

    Tab cloneTab(Tab other);

    @Mapping(target = "id", ignore = true)
    void updateTab(@MappingTarget Tab existing, Tab update);

    /* Quick menu elements */

    QuickMenu cloneQuickMenu(QuickMenu other);

    /**
     * Here elementType is excluded rather than id, so the existing quick menu keeps its element
     * type while its other non-null fields are overwritten.
     */
    @Mapping(target = "elementType", ignore = true)
    void updateQuickMenu(@MappingTarget QuickMenu existing, QuickMenu update);

    /* Stencil properties */

    @Mapping(target = "id", ignore = true)
    void updateProperty(@MappingTarget Property existing, Property update);

    /**
     * Collection clones produce a new list whose elements are mapped one by one through
     * cloneProperty. cloneItems does the same for items through cloneItem.
     */
    List<Property> cloneProperties(Collection<Property> other);
    Property cloneProperty(Property other);

    List<Property.Item> cloneItems(List<Property.Item> other);
    Property.Item cloneItem(Property.Item other);

    /* Generic */

    default <T> Set<T> cloneSet(Set<T> set) {
        // Makes a shallow copy: a new LinkedHashSet with the same element objects in the source's
        // iteration order, or null when the source is null.
        if (set != null) {
            return new LinkedHashSet<>(set);
        } else {
            return null;
        }
    }

}
