/*
 * Converts engine plugins into REST responses field by field, with the list form delegating to the
 * single form for each element.
 */
package com.jalvibex.design.rest.service.api.plugin;

import com.jalvibex.design.engine.api.plugin.Plugin;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class PluginMapperImpl implements PluginMapper {

    @Override
    public PluginResponse map(Plugin plugin) {
        // A null plugin yields null, so a null list element becomes a null entry in the mapped
        // list.
        if ( plugin == null ) {
            return null;
        }

        PluginResponse pluginResponse = new PluginResponse();

        pluginResponse.setId( plugin.getId() );
        pluginResponse.setKey( plugin.getKey() );
        pluginResponse.setVersion( plugin.getVersion() );
        pluginResponse.setTenantId( plugin.getTenantId() );
        pluginResponse.setGlobal( plugin.isGlobal() );
        pluginResponse.setName( plugin.getName() );
        pluginResponse.setDescription( plugin.getDescription() );
        // Dates are converted to instants only when present; a missing date leaves the response
        // field unset.
        if ( plugin.getReleaseDate() != null ) {
            pluginResponse.setReleaseDate( plugin.getReleaseDate().toInstant() );
        }
        if ( plugin.getInstallationDate() != null ) {
            pluginResponse.setInstallationDate( plugin.getInstallationDate().toInstant() );
        }

        return pluginResponse;
    }

    @Override
    public List<PluginResponse> map(List<Plugin> plugins) {

        if ( plugins == null ) {
            return null;
        }

        // Presized to the source list and filled in source order, so the result has the same size
        // and ordering.
        List<PluginResponse> list = new ArrayList<PluginResponse>( plugins.size() );
        for ( Plugin plugin : plugins ) {
            list.add( map( plugin ) );
        }

        return list;
    }
}
