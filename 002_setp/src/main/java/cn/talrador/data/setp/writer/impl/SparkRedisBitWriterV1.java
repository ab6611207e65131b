/*
 * Sets single Redis bits from query rows: for each row, the bit at the row's offset in the string
 * named by its key column is set to the row's bit value. Each partition opens its own client and
 * shuts it down after its rows are written. The client is standalone when exactly one URI is
 * configured and cluster otherwise.
 */
package cn.talrador.data.setp.writer.impl;

import cn.talrador.data.api.step.BaseDataWriter;

import io.lettuce.core.AbstractRedisClient;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import io.lettuce.core.cluster.api.sync.RedisAdvancedClusterCommands;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/***
 * 用RedisBit标记ID
 */
public class SparkRedisBitWriterV1 extends BaseDataWriter {
    /**
     * Redis URI strings parsed by RedisURI.create; one entry selects a standalone server, and any
     * other count selects cluster mode.
     */
    private List<String> uriList;
    private String offsetColumn;
    private String bitColumn;
    private String keyColumn;


    public void setRedisUri(List<String> uriList) {
        this.uriList = uriList;
    }

    public void setOffsetColumn(String offsetColumn) {
        this.offsetColumn = offsetColumn;
    }

    public void setBitColumn(String bitColumn) {
        this.bitColumn = bitColumn;
    }

    public void setKeyColumn(String keyColumn) {
        this.keyColumn = keyColumn;
    }

    @Override
    public void write(SparkSession spark) {
        Dataset<Row> df = spark.sql(query);
        df.toJavaRDD().foreachPartition(partition -> {
            List<RedisURI> redisUriList = new ArrayList<>();
            this.uriList.forEach(uriString -> {
                redisUriList.add(RedisURI.create(uriString));
            });
            // The branch below sets exactly one of the two command objects, and the loop sends
            // each SETBIT to whichever one is set.
            RedisCommands<String, String> redisCommands = null;
            RedisAdvancedClusterCommands clusterCommands = null;
            AbstractRedisClient redisClient;
            //连接建立
            if (redisUriList.size() == 1) {
                RedisClient client = RedisClient.create(
                        redisUriList.get(0));
                StatefulRedisConnection<String, String> connection = client.connect();
                redisCommands = connection.sync();
                redisClient = client;
            } else {
                RedisClusterClient client = RedisClusterClient.create(redisUriList);
                StatefulRedisClusterConnection<String, String> connection = client.connect();
                clusterCommands = connection.sync();
                redisClient = client;
            }
            try {
                while (partition.hasNext()) {
                    Row row = partition.next();
                    // A row with key "u1", offset 42 and bit 1 results in SETBIT u1 42 1.
                    String key = row.getAs(this.keyColumn).toString();
                    // The offset column must hold long values and the bit column int values, since
                    // getAs casts to Long and Integer before unboxing; other types or nulls fail
                    // here.
                    long offset = row.getAs(this.offsetColumn);
                    int bitValue = row.getAs(this.bitColumn);
                    //SetBit
                    if (clusterCommands != null) {
                        clusterCommands.setbit(key, offset, bitValue);
                    }
                    if (redisCommands != null) {
                        redisCommands.setbit(key, offset, bitValue);
                    }
                }
            } finally {
                // Shutting the client down closes its connection too
                redisClient.shutdown();
            }
        });
    }
}
