/*
 * Batch reader step: given a target view name, read acts on a SparkSession.
 */
package cn.talrador.data.api.step;

import org.apache.spark.sql.SparkSession;

public interface DataReader extends DataPlugin
{
	public void setTargetViewName(String viewName);

	public void read(SparkSession spark);
}
