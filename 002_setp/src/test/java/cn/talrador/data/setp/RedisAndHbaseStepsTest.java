/*
 * Runs the Redis bit writer against a single Redis server and a Redis Cluster, and the HBase
 * writer against a local HBase, then reads the results back with Lettuce and the HBase client. The
 * Redis test also checks that the Lettuce threads started during the job end after it. The HBase
 * test checks that each mapped column becomes a cell under the row key, and that a failing put
 * fails the Spark job.
 */
package cn.talrador.data.setp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.cluster.RedisClusterClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.spark.SparkException;
import org.junit.jupiter.api.Test;

/**
 * Needs the servers that .ci/run starts: Redis on 127.0.0.1:6390, a Redis Cluster on 7001-7003 and
 * standalone HBase with ZooKeeper on 127.0.0.1:2181.
 */
class RedisAndHbaseStepsTest {
    /**
     * The cluster's node URIs as JSON array items, spliced into redisUri so the writer is given
     * every node.
     */
    private static final String CLUSTER = "\"redis://127.0.0.1:7001\", \"redis://127.0.0.1:7002\", \"redis://127.0.0.1:7003\"";
    /**
     * The keys the query produces, one for each value of id % 3.
     */
    private static final List<String> KEYS = List.of("visits:0", "visits:1", "visits:2");

    @Test
    void setsBitsOnASingleServerAndOnACluster() throws Exception {
        RedisClient single = RedisClient.create("redis://127.0.0.1:6390");
        RedisClusterClient cluster = RedisClusterClient.create(RedisURI.create("redis://127.0.0.1:7001"));
        var singleCommands = single.connect().sync();
        var clusterCommands = cluster.connect().sync();
        // Deleting first keeps bits set by an earlier run out of the checks.
        KEYS.forEach(key -> {
            singleCommands.del(key);
            clusterCommands.del(key);
        });
        // Threads alive before the job, including the test's own client threads, so only threads
        // the job starts are checked.
        Set<Thread> threadsBefore = Set.copyOf(Thread.getAllStackTraces().keySet());
        // The shared settings go into both steps as %1$s; the first step targets the single
        // server, the second the cluster.
        TestJobs.run("""
                [{"kind": "writer", "name": "SparkRedisBitWriterV1", "settings": {"redisUri": ["redis://127.0.0.1:6390"], %1$s}},
                 {"kind": "writer", "name": "SparkRedisBitWriterV1", "settings": {"redisUri": [%2$s], %1$s}}]
                """.formatted("""
                "query": "SELECT CONCAT('visits:', id % 3) AS user, id AS day, 1 AS seen FROM range(12)",
                "keyColumn": "user", "offsetColumn": "day", "bitColumn": "seen"
                """, CLUSTER));
        // The writer's clients are shut down when its partitions are done
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each new Lettuce thread gets up to ten seconds to end before the assertion.
            if (thread.getName().startsWith("lettuce-") && !threadsBefore.contains(thread)) {
                thread.join(10000);
                assertFalse(thread.isAlive(), thread.getName());
            }
        }
        // Ids 0 to 11 go to key visits:(id % 3) at offset id with bit 1, so visits:0 has offsets
        // 0, 3, 6 and 9 set, which reads 100100100100.
        List<String> expected = List.of("100100100100", "010010010010", "001001001001");
        assertEquals(expected, bits(singleCommands::getbit));
        assertEquals(expected, bits(clusterCommands::getbit));
        single.shutdown();
        cluster.shutdown();
    }

    /**
     * Reads offsets 0 to 11 of each key in KEYS order into a string of 0s and 1s; taking getbit as
     * a function lets one check serve the single and the cluster connection.
     */
    private static List<String> bits(BiFunction<String, Long, Long> getbit) {
        List<String> result = new ArrayList<>();
        for (String key : KEYS) {
            StringBuilder bits = new StringBuilder();
            for (long offset = 0; offset < 12; offset++) {
                bits.append(getbit.apply(key, offset));
            }
            result.add(bits.toString());
        }
        return result;
    }

    @Test
    void writesEachMappedColumnAsACellOfTheRowKey() throws Exception {
        // Points the client at the same ZooKeeper quorum and port the step is given.
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.zookeeper.quorum", "127.0.0.1");
        conf.set("hbase.zookeeper.property.clientPort", "2181");
        TableName name = TableName.valueOf("pipeline_users");
        try (Connection connection = ConnectionFactory.createConnection(conf); Admin admin = connection.getAdmin()) {
            // Created only when absent, so reruns reuse the table; family cf is the one the
            // columnMapping targets name.
            if (!admin.tableExists(name)) {
                admin.createTable(TableDescriptorBuilder.newBuilder(name)
                        .setColumnFamily(ColumnFamilyDescriptorBuilder.of("cf")).build());
            }
            // The uid values u0 to u2 become row keys, and name and score go to cf:name and
            // cf:score.
            TestJobs.run("""
                    [{"kind": "writer", "name": "SparkHbaseWriteV1", "settings": {
                      "query": "SELECT CONCAT('u', id) AS uid, CONCAT('name', id) AS name, id * 10 AS score FROM range(3)",
                      "zkQuorum": "127.0.0.1", "zkPort": "2181", "targetTable": "pipeline_users", "sourceKey": "uid",
                      "columnMapping": {"name": "cf:name", "score": "cf:score"}}}]
                    """);
            try (Table table = connection.getTable(name)) {
                for (int i = 0; i < 3; i++) {
                    Result row = table.get(new Get(Bytes.toBytes("u" + i)));
                    assertEquals("name" + i, Bytes.toString(row.getValue(Bytes.toBytes("cf"), Bytes.toBytes("name"))));
                    // score comes back as the text of id * 10, so u2 reads 20, which shows the
                    // cell holds the value's string form.
                    assertEquals(String.valueOf(i * 10), Bytes.toString(row.getValue(Bytes.toBytes("cf"), Bytes.toBytes("score"))));
                }
            }
        }
        // A put that fails, here into a table that does not exist, fails the job
        assertThrows(SparkException.class, () -> TestJobs.run("""
                [{"kind": "writer", "name": "SparkHbaseWriteV1", "settings": {"query": "SELECT 'u0' AS uid, 'x' AS name",
                  "zkQuorum": "127.0.0.1", "zkPort": "2181", "targetTable": "no_such_table", "sourceKey": "uid",
                  "columnMapping": {"name": "cf:name"}}}]
                """));
    }
}
