/*
 * Adds to the base generator settings one page option, whether the generated data table shows a
 * search box.
 */
package com.jalvibex.design.rest.service.api.model.generator.salesforce;

import com.jalvibex.design.rest.service.api.model.generator.BaseModelGeneratorSettings;

class PageGeneratorSettings extends BaseModelGeneratorSettings {

    protected boolean showDataTableSearch;

    public boolean isShowDataTableSearch() {
        return showDataTableSearch;
    }

    public void setShowDataTableSearch(boolean showDataTableSearch) {
        this.showDataTableSearch = showDataTableSearch;
    }
}
