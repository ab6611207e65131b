/*
 * Runs a job's steps in list order against one SparkSession, sending each step by its kind to a
 * plugin looked up by name. Each step's settings are copied, then configure turns every key into a
 * call of the matching one-argument setter, with Jackson converting the JSON value to that
 * setter's parameter type. Processors have their query and translator names taken out of the
 * settings first, so those two reach the plugin through query and addRowTranslator instead of
 * setters. Steps share nothing but the session, so a step can use the views and functions that
 * earlier steps registered there.
 */
package cn.talrador.data.setp;

import cn.talrador.data.api.step.DataPlugin;
import cn.talrador.data.api.step.DataProcessor;
import cn.talrador.data.api.step.UDF;
import cn.talrador.data.api.util.JobDef;
import cn.talrador.data.api.util.JobLoader;
import cn.talrador.data.api.util.JobStep;
import cn.talrador.data.api.util.PluginLoader;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.expressions.Aggregator;
import org.apache.spark.sql.functions;

/**
 * The start: loads a job by id from the job server (JOB_SERVER_URI, JOB_CLIENT_ID and
 * JOB_CLIENT_SECRET) and runs its steps in order against one SparkSession, whose master comes
 * from Spark's own spark.master setting.
 */
public class JobRunner {
    /**
     * One mapper serves every configure call, through convertValue only.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws Exception {
        JobLoader loader = new JobLoader(System.getenv("JOB_SERVER_URI"),
                System.getenv("JOB_CLIENT_ID"), System.getenv("JOB_CLIENT_SECRET"));
        // args[0] is the job id; without it this throws ArrayIndexOutOfBoundsException before any
        // session is built.
        JobDef job = loader.load(args[0]);
        // The session is closed after the last step and also when a step throws.
        try (SparkSession spark = createSession()) {
            run(spark, job);
        }
    }

    /**
     * getOrCreate hands back the session already active in the JVM if there is one; the two Delta
     * settings let steps read and write Delta tables through the default catalog.
     */
    public static SparkSession createSession() {
        return SparkSession.builder()
                .appName("JobRunner")
                .config("spark.sql.extensions", "io.delta.sql.DeltaSparkSessionExtension")
                .config("spark.sql.catalog.spark_catalog", "org.apache.spark.sql.delta.catalog.DeltaCatalog")
                .getOrCreate();
    }

    @SuppressWarnings("unchecked")
    public static void run(SparkSession spark, JobDef job) {
        for (JobStep step : job.getSteps()) {
            // A copy, because the processor branch removes keys and the job's own map must stay as
            // loaded.
            Map<String, Object> settings = new HashMap<>(step.getSettings());
            switch (step.getKind()) {
                case "reader":
                    configure(PluginLoader.loadReader(step.getName()), step, settings).read(spark);
                    break;
                case "processor":
                    // Removed so configure does not look for setters by these names; an absent key
                    // gives null, and a non-string query fails the cast.
                    String query = (String) settings.remove("query");
                    List<String> translators = (List<String>) settings.remove("translators");
                    DataProcessor processor = configure(PluginLoader.loadProcessor(step.getName()), step, settings);
                    processor.query(query);
                    if (translators != null) {
                        // Names are passed in list order; with no translators key the processor
                        // gets none.
                        translators.forEach(processor::addRowTranslator);
                    }
                    processor.process(spark);
                    break;
                case "writer":
                    configure(PluginLoader.loadWriter(step.getName()), step, settings).write(spark);
                    break;
                case "udf":
                    // The UDF plugins are aggregators over one int column
                    UDF udf = configure(PluginLoader.loadUDF(step.getName()), step, settings);
                    // The cast fails with ClassCastException for a plugin that is not an
                    // Aggregator, and Encoders.INT makes the registered function take one int
                    // column, as bitmapBuild(uid) does in the tests.
                    spark.udf().register(udf.getAlias(),
                            functions.udaf((Aggregator<Integer, ?, ?>) udf, Encoders.INT()));
                    break;
                default:
                    // Steps before an unknown kind have already run and their effects remain.
                    throw new IllegalArgumentException("unknown step kind " + step.getKind());
            }
        }
    }

    // Passes each setting to the plugin's setter of that name, converted to the setter's type
    private static <T extends DataPlugin> T configure(T plugin, JobStep step, Map<String, Object> settings) {
        // PluginLoader gives null for a name it does not know; this turns that into an error
        // naming the step's kind and name.
        if (plugin == null) {
            throw new IllegalArgumentException("no " + step.getKind() + " plugin named " + step.getName());
        }
        settings.forEach((key, value) -> {
            // The key targetViewName, for example, becomes setTargetViewName.
            String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            // getMethods covers public methods only, inherited ones included; if several
            // one-argument overloads share the name, the first in getMethods' unspecified order is
            // used.
            Method method = Arrays.stream(plugin.getClass().getMethods())
                    .filter(m -> m.getName().equals(setter) && m.getParameterCount() == 1)
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(step.getName() + " has no setting " + key));
            try {
                // A JSON object becomes a Map for a Map setter; a value Jackson cannot convert
                // throws IllegalArgumentException, which is not caught here.
                method.invoke(plugin, MAPPER.convertValue(value, method.getParameterTypes()[0]));
            } catch (ReflectiveOperationException e) {
                // An exception thrown inside the setter arrives as InvocationTargetException and
                // is wrapped here as well.
                throw new IllegalStateException("setting " + key + " of " + step.getName(), e);
            }
        });
        return plugin;
    }
}
