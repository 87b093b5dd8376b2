/*
 * Implements PackageRevisionMapper by copying a revision's id, key, description, creator and
 * creation time onto a new response. Lists are mapped element by element through the single-item
 * method.
 */
package com.jalvibex.design.rest.service.api.model.history;

import com.jalvibex.design.engine.api.history.PackageRevision;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class PackageRevisionMapperImpl implements PackageRevisionMapper {

    @Override
    public PackageRevisionResponse map(PackageRevision revision) {
        if (revision == null) {
            return null;
        }

        PackageRevisionResponse packageRevisionResponse = new PackageRevisionResponse();

        packageRevisionResponse.setId(revision.getId());
        packageRevisionResponse.setKey(revision.getKey());
        packageRevisionResponse.setDescription(revision.getDescription());
        packageRevisionResponse.setCreatedBy(revision.getCreatedBy());
        // Converts the Date to an Instant only when it is present, so a null creation date leaves
        // created unset instead of throwing.
        if (revision.getCreated() != null) {
            packageRevisionResponse.setCreated(revision.getCreated().toInstant());
        }

        return packageRevisionResponse;
    }

    @Override
    public List<PackageRevisionResponse> map(List<PackageRevision> revisions) {
        if (revisions == null) {
            return null;
        }

        List<PackageRevisionResponse> list = new ArrayList<>(revisions.size());
        // Each element goes through the single-item map, so null elements become null entries and
        // the output keeps the input's size and order.
        for (PackageRevision packageRevision : revisions) {
            list.add(map(packageRevision));
        }

        return list;
    }

}
