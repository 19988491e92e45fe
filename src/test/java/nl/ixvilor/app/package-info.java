/**
 * The JDK's TLS serves HTTPS in the tests, on the JDK's crypto providers, so Robolectric's
 * Conscrypt provider stays out.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
package nl.ixvilor.app;

import org.robolectric.annotation.ConscryptMode;
