/*
 * Streaming sink step: the sink name, output mode and trigger time are all plain strings, and
 * start takes the Dataset to emit.
 */
package cn.talrador.data.api.step;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public interface StreamWriter extends DataPlugin
{
	public void setWriterSinkName(String sinkName);

	public void setOutputMode(String outputMode);

	public void setTriggerTime(String triggerTime);

	public void start(Dataset<Row> query);
}
