/*
 * Holds the input and output parameters of a data table as two lists, filled either wholesale
 * through the constructor or setters or one at a time through the add methods.
 */
package com.jalvibex.design.rest.service.api.model.datatable;

import java.util.ArrayList;
import java.util.List;

public class DataTableParametersRepresentation {
    
    /**
     * Both lists start empty, so the no-argument constructor lets the add methods work at once.
     */
    protected List<DataTableInputParameterRepresentation> inputParameters = new ArrayList<>();
    protected List<DataTableOutputParameterRepresentation> outputParameters = new ArrayList<>();
    
    public DataTableParametersRepresentation() {
    }

    /**
     * Stores the given lists as they are; a null list passed here makes the matching add method
     * fail.
     */
    public DataTableParametersRepresentation(List<DataTableInputParameterRepresentation> inputParameters, List<DataTableOutputParameterRepresentation> outputParameters) {
        this.inputParameters = inputParameters;
        this.outputParameters = outputParameters;
    }

    public List<DataTableInputParameterRepresentation> getInputParameters() {
        return inputParameters;
    }

    public void setInputParameters(List<DataTableInputParameterRepresentation> inputParameters) {
        this.inputParameters = inputParameters;
    }

    public List<DataTableOutputParameterRepresentation> getOutputParameters() {
        return outputParameters;
    }

    public void setOutputParameters(List<DataTableOutputParameterRepresentation> outputParameters) {
        this.outputParameters = outputParameters;
    }

    /**
     * Appends to whatever list is currently held, including one supplied through the constructor
     * or a setter.
     */
    public void addInputParameter(DataTableInputParameterRepresentation inputParameterRepresentation) {
        this.inputParameters.add(inputParameterRepresentation);
    }

    public void addOutputParameter(DataTableOutputParameterRepresentation outputParameterRepresentation) {
        this.outputParameters.add(outputParameterRepresentation);
    }

}
