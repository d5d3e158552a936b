package com.dradalia.stubs;

import com.dradalia.stubs.server.StandInServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.Method;

/**
 * STAND-IN HOST: runs the app inside Robolectric as a device would. It starts the stand-in server
 * once per JVM and points the server settings at it (the system properties dradalia.server and
 * dradalia.music.host that common.Settings reads); its shadows (HostShadows) are named in robolectric.properties. Before each test sets up the device the
 * app expects (Host.setUp: media database, player, playback service).
 */
public class HostRunner extends RobolectricTestRunner {
    static {
        System.setProperty("dradalia.server", StandInServer.get().baseUrl());
        System.setProperty("dradalia.music.host", java.net.URI.create(StandInServer.get().baseUrl()).getAuthority());
        // Debian's entagged keeps a database of the files whose tags it writes, under
        // user.home/.entagged: it is made once, under target/, and shared with the sandbox.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", new java.io.File("target").getAbsolutePath());
        try {
            miage.sgbd.SqlProvider.createDataBase();
        } finally {
            System.setProperty("user.home", home);
        }
    }

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** The server and the tag library's database stay one for the JVM: the sandbox shares them. */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.dradalia.stubs.server").doNotAcquirePackage("entagged.")
                .doNotAcquirePackage("miage.").doNotAcquirePackage("org.hsqldb.").build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Lifecycle.class;
    }

    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            Host.setUp();
        }
    }
}
