package cn.talrador.data.api.util;

import java.util.HashMap;
import java.util.Map;

/**
 * One step of a job: its kind (reader, processor, writer or udf), the name PluginLoader matches and
 * its settings.
 */
public class JobStep
{
	private String kind;

	private String name;

	private Map<String, Object> settings = new HashMap<>();

	public String getKind()
	{
		return kind;
	}

	public String getName()
	{
		return name;
	}

	public Map<String, Object> getSettings()
	{
		return settings;
	}
}
