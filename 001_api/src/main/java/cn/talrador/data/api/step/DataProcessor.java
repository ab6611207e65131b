/*
 * Batch processing step: setters take SQL, row translator names, a target view and a schema, and
 * process acts on a SparkSession.
 */
package cn.talrador.data.api.step;

import org.apache.spark.sql.SparkSession;

public interface DataProcessor extends DataPlugin
{
	public void query(String sql);

	public void addRowTranslator(String translatorName);

	public void setTargetViewName(String viewName);

	public void setSchema(String schema);

	public void process(SparkSession spark);
}
