/*
 * Runs writer and reader steps against a Delta path and a PostgreSQL database and checks what
 * lands there. The Delta test chains three writes and a read in one job, so the save modes act in
 * order on one path. The JDBC test reads the written tables back over plain JDBC, including the
 * column type the options asked for.
 */
package cn.talrador.data.setp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs the PostgreSQL server that .ci/run starts, with role and database pipeline. */
class DeltaAndJdbcStepsTest {
    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/pipeline";
    /**
     * Holds JSON members, not an object, so each job splices them with %1$s into a settings object
     * next to its own keys.
     */
    private static final String CONNECTION = """
            "driver": "org.postgresql.Driver", "jdbcUrl": "%s", "dbUser": "pipeline", "dbPassword": "pipeline"
            """.formatted(URL);

    @Test
    void deltaWritesInTheirModesThenAReaderLoadsThePath(@TempDir Path dir) throws Exception {
        // Append writes 0, 1 and 2, Overwrite replaces them with 5 and 6, and the last Append adds
        // 9, so the reader sees 5, 6, 9; 9L keeps the column a bigint like the one range produces.
        TestJobs.run("""
                [{"kind": "writer", "name": "SparkDeltaWriterV1",
                  "settings": {"query": "SELECT id FROM range(3)", "path": "%1$s", "mode": "Append"}},
                 {"kind": "writer", "name": "SparkDeltaWriterV1",
                  "settings": {"query": "SELECT id FROM range(5, 7)", "path": "%1$s", "mode": "Overwrite"}},
                 {"kind": "writer", "name": "SparkDeltaWriterV1",
                  "settings": {"query": "SELECT 9L AS id", "path": "%1$s", "mode": "Append"}},
                 {"kind": "reader", "name": "SparkDeltaReaderV1",
                  "settings": {"path": "%1$s", "targetViewName": "delta_rows"}}]
                """.formatted(dir.resolve("table")));
        // Row.toString shows each one-column row as [value].
        assertEquals(List.of("[5]", "[6]", "[9]"), TestJobs.rows("SELECT id FROM delta_rows ORDER BY id"));
    }

    @Test
    void jdbcWritesWithoutAndWithOptions() throws Exception {
        // Overwrite mode lets the test run again over tables left by an earlier run.
        TestJobs.run("""
                [{"kind": "writer", "name": "SparkJDBCWriterV1",
                  "settings": {%1$s, "mode": "Overwrite", "targetTable": "plain_rows",
                               "query": "SELECT id, CONCAT('n', id) AS name FROM range(3)"}},
                 {"kind": "writer", "name": "SparkJDBCWriterV1",
                  "settings": {%1$s, "mode": "Overwrite", "targetTable": "optioned_rows",
                               "query": "SELECT id FROM range(5)",
                               "options": {"batchsize": "2", "createTableColumnTypes": "id INTEGER"}}}]
                """.formatted(CONNECTION));
        try (Connection connection = DriverManager.getConnection(URL, "pipeline", "pipeline");
                Statement statement = connection.createStatement()) {
            // PostgreSQL's || turns each row into one text value such as 0 n0.
            assertEquals(List.of("0 n0", "1 n1", "2 n2"),
                    column(statement, "SELECT id || ' ' || name FROM plain_rows ORDER BY id"));
            assertEquals(List.of("0", "1", "2", "3", "4"),
                    column(statement, "SELECT id FROM optioned_rows ORDER BY id"));
            // The integer type, not the bigint range gives, shows that the options map reached the
            // writer; information_schema reports type names in lower case.
            assertEquals(List.of("integer"), column(statement,
                    "SELECT data_type FROM information_schema.columns WHERE table_name = 'optioned_rows'"));
        }
    }

    /**
     * Collects the first column of each result row as a string, in the order the query returns
     * them.
     */
    private static List<String> column(Statement statement, String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                values.add(resultSet.getString(1));
            }
        }
        return values;
    }
}
