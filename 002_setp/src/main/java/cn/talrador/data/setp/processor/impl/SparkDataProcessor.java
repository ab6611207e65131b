/*
 * Runs a SQL query, passes every resulting row through a chain of named row translators, and
 * registers the output as a temporary view with a DDL-given schema. The query, translator names,
 * target view name and schema are set through the setters and must be in place before process is
 * called. Inside each partition the translators are loaded by name, and then each row goes through
 * them in the order they were added, with each one's output feeding the next.
 */
package cn.talrador.data.setp.processor.impl;

import cn.talrador.data.api.step.BaseDataProcessor;
import cn.talrador.data.api.step.RowTranslator;
import cn.talrador.data.api.util.PluginLoader;

import com.clearspring.analytics.util.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructType;

public class SparkDataProcessor extends BaseDataProcessor {
    /**
     * Translator names in the order they were added; a name added twice runs twice.
     */
    private final List<String> rowTranslatorNames = Lists.newArrayList();
    private String query;
    private String targetViewName;
    /**
     * Schema as a DDL string such as "id INT, name STRING"; rows leaving the last translator must
     * match it in field count and types.
     */
    private String ddlSchema;

    public void query(String query) {
        this.query = query;
    }

    public void addRowTranslator(String translatorName) {
        rowTranslatorNames.add(translatorName);
    }

    public void setTargetViewName(String viewName) {
        this.targetViewName = viewName;
    }

    public void setSchema(String schema) {
        this.ddlSchema = schema;
    }

    @Override
    public void process(SparkSession spark) {
        Dataset<Row> df = spark.sql(query);
        JavaRDD<Row> rowRdd =
                df.toJavaRDD()
                        .mapPartitions(
                                        partition -> {
                                            // 装载转换器
                                            List<RowTranslator> translators = new ArrayList<>();
                                            // Loading happens once per partition, so a name that
                                            // PluginLoader cannot resolve fails the job with an
                                            // IllegalArgumentException.
                                            rowTranslatorNames.forEach(
                                                    (translatorName) -> {
                                                        RowTranslator translator =
                                                                PluginLoader.loadRowTranslator(
                                                                        translatorName);
                                                        if (translator == null) {
                                                            throw new IllegalArgumentException(
                                                                    "no row translator named "
                                                                            + translatorName);
                                                        }
                                                        translators.add(translator);
                                                    });
                                            // 执行转换
                                            ArrayList<Row> results = new ArrayList<>();
                                            // All output rows of the partition are collected in
                                            // memory before the iterator is returned.
                                            while (partition.hasNext()) {
                                                Row r = partition.next();
                                                // With translators [A, B], a row r becomes
                                                // B.process(A.process(r)); with no translators the
                                                // row passes through unchanged.
                                                for (RowTranslator translator : translators) {
                                                    r = translator.process(r);
                                                }
                                                results.add(r);
                                            }
                                            return results.iterator();
                                        });

        // 注册到临时视图
        Dataset<Row> dataFrame = spark.createDataFrame(rowRdd, StructType.fromDDL(ddlSchema));
        dataFrame.registerTempTable(targetViewName);
    }
}
