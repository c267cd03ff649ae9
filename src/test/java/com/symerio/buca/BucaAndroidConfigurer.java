/*
 * Extends the sandbox's instrumentation setup so that two package prefixes are never acquired by
 * the sandbox class loader. The HTTP client packages and the backend package are therefore loaded
 * from the ordinary class path and shared by every sandbox.
 */
package com.symerio.buca;

import org.robolectric.annotation.Config;
import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Robolectric plugin (registered in META-INF/services/org.robolectric.config.AndroidConfigurer):
 * load org.apache.http.* outside the sandbox, i.e. from httpclient/httpcore on the class path,
 * instead of the 21 stripped-down org.apache.http classes that android-all carries.
 * Works with the plain RobolectricTestRunner. android-all must come after httpcore on the class path.
 * The backend replacement (com.symerio.buca.backend) is loaded outside the sandbox too, so that all
 * test classes share its one server and its state.
 */
public class BucaAndroidConfigurer extends AndroidConfigurer {
    public BucaAndroidConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void withConfig(InstrumentationConfiguration.Builder builder, Config config) {
        // The default configuration must be built first; the two exclusions are then added on top
        // of it.
        super.withConfig(builder, config);
        builder.doNotAcquirePackage("org.apache.http.");
        builder.doNotAcquirePackage("com.symerio.buca.backend.");
    }
}
