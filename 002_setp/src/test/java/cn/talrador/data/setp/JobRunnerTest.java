/*
 * Tests JobRunner end to end: a job fetched over HTTP from a JobServer on a free local port, the
 * loader's errors for a wrong secret and an unknown id, a processor given no translators, and a
 * step naming an unknown plugin. The server is started once for the class and stopped after all
 * tests.
 */
package cn.talrador.data.setp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.talrador.data.api.util.JobLoader;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.JobServer;

class JobRunnerTest {
    private static HttpServer server;
    private static String uri;

    @BeforeAll
    static void startJobServer() throws Exception {
        // Port 0 lets the system pick a free port, read back from the server address; jobs come
        // from the jobs folder one level up as {id}.json.
        server = JobServer.start(0, Path.of("../jobs"), "pipeline", "s3cret");
        uri = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopJobServer() {
        server.stop(0);
    }

    @Test
    void runsTheSampleJobFromTheJobServer() throws Exception {
        // Calls run directly in the shared test session, skipping main, so no environment
        // variables are needed.
        JobRunner.run(TestJobs.SPARK, new JobLoader(uri, "pipeline", "s3cret").load("sample"));
        assertEquals(List.of("[0,1]", "[0,1]", "[0,1]"), TestJobs.rows("SELECT * FROM translated"));
    }

    @Test
    void loaderNamesARefusedSecretAndAnUnknownJob() {
        // Both failures come out of load as IllegalStateException and are told apart only by their
        // message text.
        Exception refused = assertThrows(IllegalStateException.class,
                () -> new JobLoader(uri, "pipeline", "wrong").load("sample"));
        assertTrue(refused.getMessage().contains("refused"), refused.getMessage());
        Exception unknown = assertThrows(IllegalStateException.class,
                () -> new JobLoader(uri, "pipeline", "s3cret").load("nosuchjob"));
        assertTrue(unknown.getMessage().contains("unknown job id nosuchjob"), unknown.getMessage());
    }

    @Test
    void processorWithoutTranslatorPassesRowsThrough() throws Exception {
        // No translators key means the processor gets none, so the selected rows pass through
        // under the given schema.
        TestJobs.run("""
                [{"kind": "reader", "name": "SparkDummyReaderV1",
                  "settings": {"query": "SELECT id, CONCAT('v', id) AS v FROM range(2)", "targetViewName": "plain"}},
                 {"kind": "processor", "name": "SparkDataProcessor",
                  "settings": {"query": "SELECT * FROM plain", "targetViewName": "passed", "schema": "id BIGINT, v STRING"}}]
                """);
        assertEquals(List.of("[0,v0]", "[1,v1]"), TestJobs.rows("SELECT * FROM passed ORDER BY id"));
    }

    @Test
    void stepNamingAnUnknownPluginStopsTheJob() {
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> TestJobs.run("[{\"kind\": \"writer\", \"name\": \"NoSuchWriter\", \"settings\": {}}]"));
        // The message comes from configure's check for a plugin that PluginLoader could not find.
        assertTrue(e.getMessage().contains("NoSuchWriter"), e.getMessage());
    }
}
