package com.bratatix.syhelper;

import com.bratatix.stubserver.TestServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with the stub server's package left to the test JVM's own class loader, so
 * that one server serves every sandbox; it is started before any app class loads.
 */
public class SYTestRunner extends RobolectricTestRunner {

	public SYTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		TestServer.get();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.bratatix.stubserver.").build();
	}
}
