/*
 * Declares the conversion of package revisions, singly or as a list, into REST responses. Spring
 * supplies the implementation as a bean.
 */
package com.jalvibex.design.rest.service.api.model.history;

import com.jalvibex.design.engine.api.history.PackageRevision;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface PackageRevisionMapper {

    PackageRevisionResponse map(PackageRevision packageRevision);

    List<PackageRevisionResponse> map(List<PackageRevision> packageRevisions);

}
