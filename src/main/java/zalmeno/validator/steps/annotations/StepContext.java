package zalmeno.validator.steps.annotations;

import zalmeno.validator.constants.ValidationSignatureFormats;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Limits a validation step to the signature formats named; a step without it applies to every
 * format.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StepContext {
	ValidationSignatureFormats[] formats();
}
