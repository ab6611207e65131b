/*
 * Loads the Delta table stored at the configured path and registers it as a temporary view named
 * by the inherited targetViewName, so later SQL steps can query it.
 */
package cn.talrador.data.setp.reader.impl;

import cn.talrador.data.api.step.BaseDataReader;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

public class SparkDeltaReaderV1 extends BaseDataReader {

    private String path;

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public void read(SparkSession spark) {
        Dataset<Row> dataFrame = spark.read().format("delta").load(path);
        dataFrame.registerTempTable(targetViewName);
    }
}
