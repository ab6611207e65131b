/*
 * Ignores the input row's content and returns a fixed two-field row of string values from a map;
 * reading field 4 first makes rows with fewer than five fields fail.
 */
package cn.talrador.data.setp.translator.impl;

import cn.talrador.data.api.step.BaseRowTranslator;

import java.util.HashMap;
import java.util.Map;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;

public class TestRowTranslatorV1 extends BaseRowTranslator {

    @Override
    public Row process(Row row) {
        row.getString(4);
        Map<String,String> data = new HashMap<>();
        data.put("a_c","0");
        data.put("b_c","1");
        Object[] param = data.values().toArray();
        return RowFactory.create(param);
    }
}
