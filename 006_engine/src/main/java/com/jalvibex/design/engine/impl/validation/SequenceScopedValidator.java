/*
 * Checks a sequence model's JSON node and records findings on the context instead of throwing.
 * Numeric fields count as present only when they are JSON numbers. Each error is added on its own,
 * so one node can collect several. A final warning flags a range that is finite, does not cycle
 * and is too narrow for many steps. The validator set name reaches the base class through the
 * overridden getValidatorSetName.
 */
package com.jalvibex.design.engine.impl.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.validation.ValidationType;

public class SequenceScopedValidator extends BaseScopedValidator {
	
	private static final String VALIDATION_SET_NAME = "flowable-platform-sequence-validation";
	
	@Override
	public void validate(ScopedModelValidator.ValidationContext context) {
		JsonNode jsonNode = context.getNode();
		
		JsonNode digits = jsonNode.path("format").path("digits");
		JsonNode min = jsonNode.path("min");
    JsonNode max = jsonNode.path("max");
    JsonNode increment = jsonNode.path("increment");
    JsonNode start = jsonNode.path("start");
    JsonNode cycle = jsonNode.path("cycle");
    
    // path never returns Java null; an absent field comes back as a missing node, so isNumber is
    // what decides presence, and a number sent as a string counts as absent.
    boolean digitsExists = digits != null && digits.isNumber();
    boolean minExists = min != null && min.isNumber();
    boolean maxExists = max != null && max.isNumber();
    boolean incrementExists = increment != null && increment.isNumber();
    boolean startExists = start != null && start.isNumber();
    
    if (minExists && maxExists && max.asInt() < min.asInt()) {
      context.addValidation(createValidationDto("minValueLargerThanMax", "min", "Min value",
      		"The min value is larger than the max value.", context, ValidationType.ERROR));
    }
    
    if (minExists && startExists && start.asInt() < min.asInt()) {
      context.addValidation(createValidationDto("minValueLargerThanStart", "min", "Min value",
      		"The min value is larger than the start value.", context, ValidationType.ERROR));
    }

    if (maxExists && startExists && start.asInt() > max.asInt()) {
      context.addValidation(createValidationDto("maxValueSmallerThanStart", "max", "Max value",
      		"The max value is smaller than the start value.", context, ValidationType.ERROR));
    }
    
    if (incrementExists && increment.asInt() == 0) {
      context.addValidation(createValidationDto("incrementZero", "increment", "Increment",
      		"The increment can be positive or negative, but can't be 0.", context, ValidationType.ERROR));
    }
    
    // Start and increment are required whatever the other fields hold; min, max and digits are
    // optional.
    if (!startExists) {
      context.addValidation(createValidationDto("startNotProvided", "start", "Start",
      		"The start must be provided.", context, ValidationType.ERROR));
    }
    
    if (!incrementExists) {
      context.addValidation(createValidationDto("incrementNotProvided", "increment", "Increment",
          "The increment must be provided.", context, ValidationType.ERROR));
    }
    
    if (digitsExists && digits.asInt() < 0) {
      context.addValidation(createValidationDto("negativeMinimumDigits", "format.digits", "Minimum digits",
      		"The number of minimum digits must be either 0 or positive.", context, ValidationType.ERROR));
    }
    
    // Close to no range might make the sequence 'run out' early, give a warning
    if (minExists && maxExists && incrementExists && min.asInt() <= max.asInt() && increment.asInt() != 0
        && (!cycle.isBoolean() || !cycle.asBoolean())) {
      
      // This is the number of steps from min to max, computed in long so that max - min cannot
      // overflow int and abs never sees Integer.MIN_VALUE. For example, min 0, max 500 and
      // increment -1 give 500, which is below 1000, so the warning is added. Min 0, max 10000 and
      // increment 5 give 2000, so no warning is added. Only a boolean true cycle skips the check.
      long distance = ((long) max.asInt() - min.asInt()) / Math.abs((long) increment.asInt());
      if (distance < 1000) {
        context.addValidation(createValidationDto("sequenceRangeSmall", "max", "Max value",
        		"The sequence range is small and might make the sequence fail early.", context, ValidationType.WARNING));
      }
    }
	}

	@Override
	protected String getValidatorSetName() {
		return VALIDATION_SET_NAME;
	}

}
