package cn.talrador.data.setp;

import cn.talrador.data.api.util.JobDef;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/** Runs a job given as the JSON of its steps in the program's own session. */
final class TestJobs {
    static final SparkSession SPARK = JobRunner.createSession();

    static void run(String stepsJson) throws IOException {
        JobRunner.run(SPARK, new ObjectMapper().readValue("{\"jobId\":\"test\",\"steps\":" + stepsJson + "}", JobDef.class));
    }

    static List<String> rows(String sql) {
        return SPARK.sql(sql).collectAsList().stream().map(Row::toString).collect(Collectors.toList());
    }
}
