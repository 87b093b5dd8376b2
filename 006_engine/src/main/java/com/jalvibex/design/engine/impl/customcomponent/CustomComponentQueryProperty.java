/*
 * Defines the sort columns for custom component queries as QueryProperty constants that name SQL
 * expressions on the RES alias.
 */
package com.jalvibex.design.engine.impl.customcomponent;

import org.flowable.common.engine.api.query.QueryProperty;

public class CustomComponentQueryProperty {

    public static final QueryProperty ID = new QueryProperty() {
        private static final long serialVersionUID = 1L;

        public String getName() {
            return "RES.ID_";
        }
    };

    /**
     * KEY and NAME are lowered so their ordering ignores case, while ID sorts as stored.
     */
    public static final QueryProperty KEY = new QueryProperty() {
        private static final long serialVersionUID = 1L;

        public String getName() {
            return "lower(RES.KEY_)";
        }
    };

    public static final QueryProperty NAME = new QueryProperty() {
        private static final long serialVersionUID = 1L;

        public String getName() {
            return "lower(RES.NAME_)";
        }
    };

}
