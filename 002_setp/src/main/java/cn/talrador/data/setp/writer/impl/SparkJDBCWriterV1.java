/*
 * Writes the result of the inherited query to a database table over JDBC with the configured URL,
 * credentials, driver and SaveMode, adding any extra writer options first.
 */
package cn.talrador.data.setp.writer.impl;

import cn.talrador.data.api.step.BaseDataWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;

/** JDBC写入 */
public class SparkJDBCWriterV1 extends BaseDataWriter {
    private String driver;
    private String url;
    private String userName;
    private String password;
    private SaveMode mode;
    private String targetTable;
    /**
     * Extra options for Spark's JDBC writer; the map is empty by default, which selects the plain
     * write path.
     */
    private Map<String, String> options = new HashMap<>();

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.url = jdbcUrl;
    }

    public void setDbUser(String dbUser) {
        this.userName = dbUser;
    }

    public void setDbPassword(String dbPassword) {
        this.password = dbPassword;
    }

    public void setMode(SaveMode mode) {
        this.mode = mode;
    }

    public void setTargetTable(String targetTable) {
        this.targetTable = targetTable;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    @Override
    public void write(SparkSession spark) {
        Dataset<Row> df = spark.sql(query);
        Properties prop = new Properties();
        // Properties rejects null values, so user, password and driver must all be set before
        // write.
        prop.setProperty("user", userName);
        prop.setProperty("password", password);
        prop.setProperty("driver", driver);

        // Both branches end in the same jdbc call; with options, each entry is set on the writer
        // first, so {"batchsize" -> "500"} becomes option("batchsize", "500").
        if (options.size() == 0) {
            df.write().mode(this.mode).jdbc(this.url, this.targetTable, prop);
        } else {
            DataFrameWriter<Row> writer = df.write();
                this.options
                        .keySet()
                        .forEach(
                                (optionKey) -> {
                                    // option changes writer in place and returns it, so the ignored
                                    // return value loses nothing. Each entry is applied before
                                    // jdbc runs.
                                    writer.option(optionKey, options.get(optionKey));
                                });
                writer.mode(mode).jdbc(this.url, this.targetTable, prop);
        }
    }
}
