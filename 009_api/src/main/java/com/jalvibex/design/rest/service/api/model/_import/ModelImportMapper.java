/*
 * Turns an engine ModelImportResult into the REST response as a Spring-managed MapStruct mapper,
 * and hands full model mapping to the injected ModelMapper. The two public map methods only choose
 * a predicate. The abstract map then fills details through importModelDetails and lists every
 * imported model through map(Model), which renames key to modelKey. The predicate travels as a
 * @Context parameter, so it is passed down to the named helper instead of being read as a mapping
 * source.
 */
package com.jalvibex.design.rest.service.api.model._import;

import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelImportResult;
import com.jalvibex.design.rest.service.api.model.ModelMapper;
import com.jalvibex.design.rest.service.api.model.ModelResponse;

import java.util.Collection;
import java.util.function.Predicate;

import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Named;
import org.springframework.beans.factory.annotation.Autowired;

@Mapper(componentModel = "spring")
public abstract class ModelImportMapper {

    @Autowired
    protected ModelMapper modelMapper;


    public ModelImportResultResponse map(ModelImportResult importResult) {
        return map(importResult, PackageType::isPackageModel);
    }

    public ModelImportResultResponse map(ModelImportResult importResult, String detailModelKey) {
        return map(importResult, model -> model.getKey().equals(detailModelKey));
    }

    @Mapping(target = "details", source = "importedModels", qualifiedByName = "importModelDetails")
    protected abstract ModelImportResultResponse map(ModelImportResult importResult, @Context Predicate<Model> detailsModelMatcher);

    @Mapping(target = "modelKey", source = "key")
    protected abstract ModelImportResultResponse.ImportModelResponse map(Model model);

    /**
     * Picks the one model whose full details go into the response. Null or empty input gives null.
     * A single imported model is always returned, even when the predicate rejects it. With several
     * models, any one match is mapped, or null if none matches.
     */
    @Named("importModelDetails")
    protected ModelResponse importModelDetails(Collection<Model> importedModels, @Context Predicate<Model> detailsModelMatcher) {
        if (importedModels == null || importedModels.isEmpty()) {
            return null;

        } else if (importedModels.size() == 1) {
            return modelMapper.map(importedModels.iterator().next());

        } else {
            return importedModels.stream()
                    .filter(detailsModelMatcher)
                    .map(modelMapper::map)
                    .findAny()
                    .orElse(null);
        }
    }
}
