// Stand-in for Fabric's kit type (stubs/): a kit only carries its identifier.
package io.fabric.sdk.android;

public abstract class Kit {
	public String getIdentifier() {
		return getClass().getName();
	}
}
