/*
 * Batch writer step: takes a SQL query, and write acts on a SparkSession.
 */
package cn.talrador.data.api.step;

import org.apache.spark.sql.SparkSession;

public interface DataWriter extends DataPlugin
{
	public void setQuery(String sql);

	public void write(SparkSession spark);
}
