/*
 * Supplies the PAdES validation steps by asking the base store for the steps of this package name.
 */
package zalmeno.validator.steps.pades;

import zalmeno.validator.steps.ValidationStep;
import zalmeno.validator.steps.ValidationStepStore;

import java.util.LinkedList;

public class PadesStepStore extends ValidationStepStore {
	
	public LinkedList<ValidationStep> getSteps() {
		return getSteps("zalmeno.validator.steps.pades");
	}
}
