/*
 * Fluent filter over ModelTag records built on the Flowable Query base: each criterion returns the
 * query for chaining, and orderByName sorts the results.
 */
package com.jalvibex.design.engine.api;

import org.flowable.common.engine.api.query.Query;

public interface ModelTagQuery extends Query<ModelTagQuery, ModelTag> {

    ModelTagQuery id(String id);

    ModelTagQuery name(String name);

    ModelTagQuery nameIgnoreCase(String name);

    ModelTagQuery nameLike(String nameLike);

    ModelTagQuery nameLikeIgnoreCase(String nameLike);

    ModelTagQuery searchText(String text);

    ModelTagQuery tenantId(String tenantId);

    ModelTagQuery orderByName();
    
}
