/*
 * Streaming step that turns one Dataset of rows into another.
 */
package cn.talrador.data.api.step;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public interface StreamProcessor extends DataPlugin
{
	public Dataset<Row> process(Dataset<Row> query);
}
