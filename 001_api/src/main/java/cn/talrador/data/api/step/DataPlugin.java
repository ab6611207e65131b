/*
 * Root plugin type: Serializable, and named by getName for PluginLoader lookups.
 */
package cn.talrador.data.api.step;

import java.io.Serializable;

public interface DataPlugin extends Serializable
{
	public String getName();
}
