/*
 * Runs the configured SQL query, logs a message, and registers the result as a temporary view
 * under the inherited targetViewName, so a step can produce test rows from SQL alone.
 */
package cn.talrador.data.setp.reader.impl;

import cn.talrador.data.api.step.BaseDataReader;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/** 用于测试 */
public class SparkDummyReaderV1 extends BaseDataReader {

    private String query;

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public void read(SparkSession spark) {
        logger.info("执行测试生成");
        Dataset<Row> df = spark.sql(query);
        df.registerTempTable(targetViewName);
    }
}
