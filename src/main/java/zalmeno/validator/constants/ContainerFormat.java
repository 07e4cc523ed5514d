package zalmeno.validator.constants;

/**
 * Where a signature is kept: SELF for a signature held inside the signed document itself (PDF).
 */
public enum ContainerFormat {
	SELF
}
