/*
 * Runs the inherited query and prints its first numRows rows to standard output, 20 unless
 * setNumRows changes it.
 */
package cn.talrador.data.setp.writer.impl;

import cn.talrador.data.api.step.BaseDataWriter;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/***
 * 打印DataFrame
 */
public class SparkConsoleWriteV1 extends BaseDataWriter {

    private int numRows = 20;

    public void setNumRows(int numRows) {
        this.numRows = numRows;
    }

    @Override
    public void write(SparkSession spark) {
        logger.info("打印DataFrame");
        Dataset<Row> df = spark.sql(query);
        df.show(numRows);
    }
}
