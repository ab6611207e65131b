/*
 * Writes the result of the inherited query into an HBase table, one HBase row per Spark row. Each
 * Spark partition builds its own HBase configuration from the ZooKeeper port and quorum, opens its
 * own connection and table, and sends Puts in batches. The port, quorum, table, source key column
 * and column mapping must all be set before write, since every partition reads these fields.
 */
package cn.talrador.data.setp.writer.impl;

import cn.talrador.data.api.step.BaseDataWriter;

import com.clearspring.analytics.util.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/** HBase写入 */
public class SparkHbaseWriteV1 extends BaseDataWriter {

    /**
     * Maps a source column name to an HBase target written as "family:qualifier"; for {"age" ->
     * "info:age"}, a row with age 30 gets the cell info:age = "30".
     */
    private Map<String, String> mapping;
    private String zkPort;
    private String zkQuorum;
    private String targetTable;
    private String sourceKeyColumnName;

    @Override
    public void write(SparkSession spark) {
        Dataset<Row> df = spark.sql(query);

        df.javaRDD()
                .foreachPartition(
                                partition -> {
                                    // 构建配置
                                    Configuration conf =
                                            HBaseConfiguration.create();
                                    conf.set(
                                            "hbase.zookeeper.property.clientPort",
                                            this.zkPort);
                                    conf.set(
                                            "hbase.zookeeper.quorum",
                                            this.zkQuorum);
                                    // 创建连接
                                    Connection connection = null;
                                    Table table = null;
                                    final List<Put> puts = Lists.newArrayList();
                                    try {
                                        // The connection and table are created once per partition,
                                        // not per row, and are closed in the finally block whether
                                        // or not the writes succeed.
                                        connection =
                                                ConnectionFactory.createConnection(conf);
                                        table =
                                                connection.getTable(
                                                        TableName.valueOf(
                                                                this.targetTable));
                                        while (partition.hasNext()) {
                                            final Row row = partition.next();
                                            // The row key is the key column's string form, so id 7
                                            // becomes row key "7"; a null key or a null mapped
                                            // value fails on toString.
                                            Object key = row.getAs(this.sourceKeyColumnName);
                                            final Put put =
                                                    new Put(Bytes.toBytes(key.toString()));
                                            this.mapping.keySet().forEach(k -> {
                                                Object value = row.getAs(k);
                                                // Only the first two parts of the split are used; a
                                                // target without a colon has no second part and
                                                // fails with an index error.
                                                String[] hbaseColumnDef = mapping.get(k).split(":");
                                                put.addColumn(
                                                        Bytes.toBytes(
                                                                hbaseColumnDef[0]),
                                                        Bytes.toBytes(
                                                                hbaseColumnDef[1]),
                                                        Bytes.toBytes(
                                                                value.toString()));
                                            });
                                            puts.add(put);
                                            // Sends every 1000 Puts and clears the list, so 2500
                                            // rows go out as 1000, then 1000, then the final 500.
                                            if (puts.size() >= 1000) {
                                                table.put(puts);
                                                puts.clear();
                                            }
                                        }
                                        // Sends the remainder after the loop; for a partition
                                        // whose row count is a multiple of 1000, this list is
                                        // empty.
                                        table.put(puts);
                                    } finally {
                                        try {
                                            // The table is closed before the connection, and
                                            // either may still be null if creating the connection
                                            // or the table threw.
                                            if (table != null) {
                                                table.close();
                                            }
                                            if (connection != null) {
                                                connection.close();
                                            }
                                        } catch (IOException e) {
                                            // Close failures are only printed, so they do not fail
                                            // the Spark task.
                                            e.printStackTrace();
                                        }
                                    }
                                });
    }

    public void setZkPort(String port) {
        this.zkPort = port;
    }

    public void setZkQuorum(String quorum) {
        this.zkQuorum = quorum;
    }

    public void setTargetTable(String table) {
        this.targetTable = table;
    }

    public void setSourceKey(String sourceKeyColumnName) {
        this.sourceKeyColumnName = sourceKeyColumnName;
    }

    public void setColumnMapping(Map<String, String> mapping) {
        this.mapping = mapping;
    }

}
