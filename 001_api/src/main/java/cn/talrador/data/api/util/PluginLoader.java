/*
 * Finds step plugins by name through Java's ServiceLoader. Each public method fixes the plugin
 * interface and defers to one generic lookup. Every call builds a new ServiceLoader, so callers
 * get freshly created instances rather than shared ones.
 */
package cn.talrador.data.api.util;

import cn.talrador.data.api.step.DataPlugin;
import cn.talrador.data.api.step.DataProcessor;
import cn.talrador.data.api.step.DataReader;
import cn.talrador.data.api.step.DataWriter;
import cn.talrador.data.api.step.RowTranslator;
import cn.talrador.data.api.step.StreamProcessor;
import cn.talrador.data.api.step.StreamReader;
import cn.talrador.data.api.step.StreamWriter;
import cn.talrador.data.api.step.UDF;

import java.util.ServiceLoader;

import org.apache.spark.util.Utils;

public class PluginLoader
{
	public static DataReader loadReader(String name) {
		return load(DataReader.class, name);
	}

	public static DataWriter loadWriter(String name) {
		return load(DataWriter.class, name);
	}

	public static DataProcessor loadProcessor(String name) {
		return load(DataProcessor.class, name);
	}

	public static UDF loadUDF(String name) {
		return load(UDF.class, name);
	}

	public static RowTranslator loadRowTranslator(String name) {
		return load(RowTranslator.class, name);
	}

	public static StreamReader loadStreamReader(String name) {
		return load(StreamReader.class, name);
	}

	public static StreamWriter loadStreamWrite(String name) {
		return load(StreamWriter.class, name);
	}

	public static StreamProcessor loadStreamProcessor(String name) {
		return load(StreamProcessor.class, name);
	}

	// Returns the first registered service of the given type whose name matches, or null
	private static <T extends DataPlugin> T load(Class<T> clazz, String name)
	{
		// Uses the thread's context class loader when one is set, else Spark's own loader, and
		// this choice decides which provider registrations are visible.
		ClassLoader classLoader = Utils.getContextOrSparkClassLoader();
		ServiceLoader<T> providers = ServiceLoader.load(clazz, classLoader);
		for (T service : providers)
		{
			// The match is exact and case-sensitive. Providers are instantiated one by one as
			// iteration proceeds, and among duplicate names the first in iteration order wins.
			if (service.getName().equals(name))
				return service;
		}

		// No match is not an error here, so callers receive null and must check it.
		return null;
	}
}
