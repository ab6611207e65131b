/*
 * Per-row step that maps one Spark Row to another.
 */
package cn.talrador.data.api.step;

import org.apache.spark.sql.Row;

public interface RowTranslator extends DataPlugin
{
	public Row process(Row row);
}
