/*
 * Streaming source step: read builds a Dataset of rows from a SparkSession.
 */
package cn.talrador.data.api.step;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

public interface StreamReader extends DataPlugin
{
	public Dataset<Row> read(SparkSession spark);
}
