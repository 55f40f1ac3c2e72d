/*
 * Robolectric runner that stops the sandbox class loader from taking over the org.apache.http
 * package, so those classes load as-is from the test classpath. HttpParams is excluded by name as
 * well.
 */
package com.dormedor.ev1886.testsupport;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Takes every org.apache.http class from httpclient rather than android-all's partial copy, so
 * that WebHepler's clients (http and https schemes) work in the sandbox.
 */
public class EvRunner extends RobolectricTestRunner {

	public EvRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Builds on the default configuration and only adds exclusions, so every other
		// instrumentation rule stays in force.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.params.HttpParams").build();
	}
}
