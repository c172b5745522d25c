/*
 * A configuration received from the remote configuration service, as ConfigurationSnapshot holds
 * it.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration.internal.model;

public class RemoteConfiguration {
}
