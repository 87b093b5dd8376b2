package com.jalvibex.validation.cmmn.impl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.TimerEventListener;
import org.flowable.cmmn.validation.CaseValidationContext;
import org.flowable.cmmn.validation.validator.impl.CaseLevelValidator;

/**
 * Warns about repeating timer expressions that look likely to fire more than once a day.
 */
public class TimerEventListenerValidator extends CaseLevelValidator {

    @Override
    protected void executeValidation(CmmnModel model, Case caze, CaseValidationContext validationContext) {
        List<TimerEventListener> timerEventListeners = caze.findPlanItemDefinitionsOfType(TimerEventListener.class);
        for (TimerEventListener timerEventListener : timerEventListeners) {
            String timerExpression = timerEventListener.getTimerExpression();
            // Listeners without a timer expression are skipped.
            if (StringUtils.isNotEmpty(timerExpression)) {
                if (isRepeating(timerExpression) && isRepeatingOften(timerExpression)) {
                    validationContext.addWarning("timer-event-listener-executes-multiple-times-a-day", caze, timerEventListener, timerEventListener, "The timer event listener executes multiple times a day. " +
                            "This might need additional resources when you have a large amount of case instances with this timer active.");
                }
            }
        }
    }

    protected boolean isRepeating(String timerExpression) {
        // The check is case-sensitive: only an expression starting with an upper-case "R" counts
        // as repeating.
        if (timerExpression.startsWith("R")) {
            return true;
        }
        return false;
    }

    protected boolean isRepeatingOften(String timerExpression) {
        // This is a very basic detection of repeating often
        // It assumes that timers are in the ISO8601 format:
        // R<nr>/<start date or duedate>/PT<time expression>
        // we assume that date/due date should always be there

        // we first want to find out if we have hours, minutes or seconds?
        int startOfTimeIndex = timerExpression.indexOf('T');
        // Without a 'T' there is no time part, so the interval is taken to be at least a day.
        if (startOfTimeIndex < 0) {
            return false;
        }

        // the earliest option after the iso8601 start is the last bit of the delay expression - so the first /
        int startOfDateCycle = timerExpression.indexOf('/');
        // A slash that is missing, or at index 0, means no repeat prefix such as "R5" before it.
        if (startOfDateCycle <= 0) {
            return false;
        }

        // now we know for sure what the start is we can check what is between that and the time expression:
        for (int i = startOfDateCycle + 1; i < startOfTimeIndex; i++) {
            char currentChar = timerExpression.charAt(i);
            if (currentChar > '0' && currentChar <= '9') {
                return false;
            }
        }

        // if we have no digits between the date cycle and time start we can now start to look at hours, minutes and seconds:
        int hoursIndex = timerExpression.indexOf('H', startOfTimeIndex);
        if (hoursIndex > 0) {
            if (hasNonZeroDigitBefore(timerExpression, hoursIndex)) {
                // a non-zero hour part means the timer repeats at most hourly
                return false;
            }
        }

        // anything but hours is interesting here
        int minuteIndex = timerExpression.indexOf('M', startOfTimeIndex);
        // The search starts at 'T', so a month 'M' in the date part is not mistaken for minutes.
        if (minuteIndex > 0) {
            if (hasNonZeroDigitBefore(timerExpression, minuteIndex)) {
                // a non-zero minute part without hours means the timer repeats within an hour
                return true;
            }
        }

        int secondIndex = timerExpression.indexOf('S', startOfTimeIndex);
        if (secondIndex > 0) {
            if (hasNonZeroDigitBefore(timerExpression, secondIndex)) {
                // a non-zero second part without hours means the timer repeats within an hour
                return true;
            }
        }

        // For example, "R5/PT15M" returns true because '5' precedes 'M', while "R/PT1H" returns
        // false at the hours check.
        return false;
    }

    private boolean hasNonZeroDigitBefore(String timerExpression, int index) {
        for (int i = index - 1; i >= 0 && timerExpression.charAt(i) >= '0' && timerExpression.charAt(i) <= '9'; i--) {
            if (timerExpression.charAt(i) != '0') {
                return true;
            }
        }
        return false;
    }
}
