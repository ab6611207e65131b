/*
 * Checks that PluginLoader finds a reader, a row translator and a writer by class simple name, and
 * returns null for a name nothing registers, the case configure in JobRunner turns into an error.
 */
package cn.talrador.data.setp;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.talrador.data.api.util.PluginLoader;
import cn.talrador.data.setp.reader.impl.SparkDummyReaderV1;
import cn.talrador.data.setp.translator.impl.TestRowTranslatorV1;
import cn.talrador.data.setp.writer.impl.SparkConsoleWriteV1;

import org.junit.jupiter.api.Test;

class PluginLoaderTest {

    @Test
    void findsRegisteredPluginsByNameAndNullForOthers() {
        assertInstanceOf(SparkDummyReaderV1.class, PluginLoader.loadReader("SparkDummyReaderV1"));
        assertInstanceOf(TestRowTranslatorV1.class, PluginLoader.loadRowTranslator("TestRowTranslatorV1"));
        assertInstanceOf(SparkConsoleWriteV1.class, PluginLoader.loadWriter("SparkConsoleWriteV1"));
        assertNull(PluginLoader.loadWriter("NoSuchPlugin"));
    }
}
