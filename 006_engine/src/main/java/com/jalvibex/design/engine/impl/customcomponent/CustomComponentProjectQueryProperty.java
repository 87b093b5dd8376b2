/*
 * Defines the sort columns that project queries pass to orderBy, each as a QueryProperty whose
 * name is an SQL expression on the RES alias.
 */
package com.jalvibex.design.engine.impl.customcomponent;

import org.flowable.common.engine.api.query.QueryProperty;

public class CustomComponentProjectQueryProperty {

    public static final QueryProperty ID = new QueryProperty() {
        private static final long serialVersionUID = 1L;

        public String getName() {
            return "RES.ID_";
        }
    };

    /**
     * Wrapping KEY_ and NAME_ in lower makes sorting on them case-insensitive, while ID_ sorts as
     * stored.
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
