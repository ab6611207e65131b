/*
 * Registers the BitmapUADF step, then checks that bitmapBuild grouped by tag returns a serialized
 * Roaring bitmap of each group's distinct uids.
 */
package cn.talrador.data.setp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.talrador.data.setp.udf.impl.BitmapUADF;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.roaringbitmap.buffer.ImmutableRoaringBitmap;

class BitmapUADFTest {

    @Test
    void bitmapBuildCollectsEachGroupsDistinctValues() throws Exception {
        // Empty settings, so configure calls no setter and the step only registers the function
        // under its alias.
        TestJobs.run("[{\"kind\": \"udf\", \"name\": \"BitmapUADF\", \"settings\": {}}]");
        // 40 rows over 4 partitions: each uid comes 4 times, and tag splits even from odd uids
        TestJobs.SPARK.sql("SELECT id % 2 AS tag, CAST(id % 10 AS INT) AS uid FROM range(0, 40, 1, 4)")
                .createOrReplaceTempView("visits");
        List<ByteBuffer> bitmaps = TestJobs.SPARK
                .sql("SELECT tag, bitmapBuild(uid) AS users FROM visits GROUP BY tag ORDER BY tag")
                .select("users").as(new BitmapUADF().outputEncoder()).collectAsList();
        assertEquals(2, bitmaps.size());
        // Tag 0 holds the even ids 0 to 38, whose id % 10 is always even, so it gets each even uid
        // once despite four copies.
        assertArrayEquals(new int[] {0, 2, 4, 6, 8}, new ImmutableRoaringBitmap(bitmaps.get(0)).toArray());
        assertArrayEquals(new int[] {1, 3, 5, 7, 9}, new ImmutableRoaringBitmap(bitmaps.get(1)).toArray());
    }
}
