/*
 * Discovers validation steps by scanning a classpath package, in class folders and jars, for
 * top-level classes. Each concrete public ValidationStep is instantiated through its public
 * no-argument constructor, and any class that already appears as a sub-step of another discovered
 * step is dropped. The remaining steps are sorted by StepOrder, and getSteps(format) then narrows
 * whatever the subclass's getSteps() returns by StepContext. A class that fails to load or
 * construct is logged and skipped, so it only means fewer steps.
 */
package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;

import org.slf4j.Logger;

/**
 * The validation steps of one signature format, gathered from a package of the classpath.
 */
public abstract class ValidationStepStore {

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/** Steps without StepOrder keep their (class name) order and come before those with it. */
	private static final Comparator<ValidationStep> STEP_ORDER = new Comparator<ValidationStep>() {
		// Annotations are read from the runtime class only, and StepOrder is not marked inherited,
		// so an order set on a superclass is ignored. Example: unannotated A, B with order 2 and C
		// with order 1 sort as A, C, B.
		public int compare(ValidationStep first, ValidationStep second) {
			StepOrder firstOrder = first.getClass().getAnnotation(StepOrder.class);
			StepOrder secondOrder = second.getClass().getAnnotation(StepOrder.class);
			if (firstOrder == null || secondOrder == null) {
				return (firstOrder == null ? 0 : 1) - (secondOrder == null ? 0 : 1);
			}
			return Integer.compare(firstOrder.order(), secondOrder.order());
		}
	};

	public abstract LinkedList<ValidationStep> getSteps();

	/** The steps of getSteps() that apply to the format: those whose StepContext names it or that have none. */
	public LinkedList<ValidationStep> getSteps(ValidationSignatureFormats format) {
		LinkedList<ValidationStep> steps = new LinkedList<ValidationStep>();
		for (ValidationStep step : getSteps()) {
			// StepContext is not inherited, so a superclass's annotation does not restrict a
			// subclass. An annotation with an empty formats array matches no format, so that step
			// is never returned.
			StepContext context = step.getClass().getAnnotation(StepContext.class);
			if (context == null || Arrays.asList(context.formats()).contains(format)) {
				steps.add(step);
			}
		}
		return steps;
	}

	/**
	 * A new instance of every concrete public step class of the package (top-level classes with a
	 * public no-argument constructor), leaving out those another gathered step holds among its
	 * sub-steps, in StepOrder.
	 */
	protected LinkedList<ValidationStep> getSteps(String packageName) {
		ClassLoader loader = getClass().getClassLoader();
		TreeMap<String, ValidationStep> found = new TreeMap<String, ValidationStep>();
		for (String className : listClassNames(loader, packageName)) {
			try {
				// Loads the class without running static initializers; they run only when a class
				// that passes the checks is instantiated.
				Class<?> type = Class.forName(className, false, loader);
				int modifiers = type.getModifiers();
				if (ValidationStep.class.isAssignableFrom(type) && !type.isInterface()
						&& !Modifier.isAbstract(modifiers) && Modifier.isPublic(modifiers)) {
					// getConstructor() requires a public no-argument constructor; a class without
					// one throws here and is skipped with a warning.
					found.put(className, (ValidationStep) type.getConstructor().newInstance());
				}
			} catch (Exception | LinkageError e) {
				logger.warn("[ValidationStepStore] step {} not loaded: {}", className, e.toString());
			}
		}

		// Sub-step types are gathered over every found step before filtering, so a class is
		// dropped even when it precedes its holder in name order.
		Set<Class<?>> subStepTypes = new HashSet<Class<?>>();
		for (ValidationStep step : found.values()) {
			collectSubStepTypes(step, subStepTypes);
		}
		LinkedList<ValidationStep> steps = new LinkedList<ValidationStep>();
		for (ValidationStep step : found.values()) {
			if (!subStepTypes.contains(step.getClass())) {
				steps.add(step);
			}
		}
		Collections.sort(steps, STEP_ORDER);
		return steps;
	}

	private static void collectSubStepTypes(ValidationStep step, Set<Class<?>> types) {
		if (step instanceof SingleValidationSubStepImpl) {
			for (SingleValidationSubStepImpl subStep : ((SingleValidationSubStepImpl) step).subSteps) {
				// add() returns false for a type already seen, which stops the recursion and keeps
				// a cyclic sub-step graph from looping.
				if (types.add(subStep.getClass())) {
					collectSubStepTypes(subStep, types);
				}
			}
		}
	}

	/** Names of the top-level classes of the package, from class folders and jars. */
	private static Set<String> listClassNames(ClassLoader loader, String packageName) {
		String path = packageName.replace('.', '/');
		Set<String> names = new TreeSet<String>();
		try {
			// The same package can exist in several classpath roots; each root is scanned and the
			// TreeSet merges duplicates.
			Enumeration<URL> urls = loader.getResources(path);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("file".equals(url.getProtocol())) {
					// Only the package folder itself is listed, not its subfolders; a null from
					// listFiles() is handled as an empty folder.
					File[] files = new File(url.toURI()).listFiles();
					for (File file : files == null ? new File[0] : files) {
						addClassName(names, packageName, file.getName());
					}
				} else if ("jar".equals(url.getProtocol())) {
					Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
					while (entries.hasMoreElements()) {
						String entry = entries.nextElement().getName();
						// Keeps direct children only. Example: with path a/b, the entry
						// a/b/C.class passes and gives a.b.C, while a/b/x/D.class has another
						// slash from index 4 on and is skipped.
						if (entry.startsWith(path + "/") && entry.indexOf('/', path.length() + 1) < 0) {
							addClassName(names, packageName, entry.substring(path.length() + 1));
						}
					}
				}
			}
		} catch (IOException | java.net.URISyntaxException e) {
			// On a read failure, the names found so far are still returned.
			logger.error("[ValidationStepStore] unable to read package " + packageName, e);
		}
		return names;
	}

	private static void addClassName(Set<String> names, String packageName, String fileName) {
		// Skips nested, inner and anonymous classes, whose file names contain $.
		if (fileName.endsWith(".class") && fileName.indexOf('$') < 0) {
			names.add(packageName + "." + fileName.substring(0, fileName.length() - ".class".length()));
		}
	}
}
