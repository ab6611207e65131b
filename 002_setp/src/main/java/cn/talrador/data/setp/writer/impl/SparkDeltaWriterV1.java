/*
 * Runs the inherited query and saves the result as a Delta table at the configured path, using the
 * configured SaveMode to decide how existing data at that path is treated.
 */
package cn.talrador.data.setp.writer.impl;

import cn.talrador.data.api.step.BaseDataWriter;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;

/** 写入Delta */
public class SparkDeltaWriterV1 extends BaseDataWriter {

    private String path;
    private SaveMode mode;

    public void setPath(String path) {
        this.path = path;
    }

    public void setMode(SaveMode mode) {
        this.mode = mode;
    }

    @Override
    public void write(SparkSession spark) {
        Dataset<Row> df = spark.sql(query);
        df.write().format("delta").mode(mode).save(path);
    }
}
