/*
 * Spark aggregator that collects integer inputs into a Roaring bitmap and returns that bitmap in
 * serialized form as a ByteBuffer.
 */
package cn.talrador.data.setp.udf.impl;

import cn.talrador.data.api.step.UDF;

import java.nio.ByteBuffer;

import org.apache.spark.sql.Encoder;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.expressions.Aggregator;
import org.roaringbitmap.buffer.ImmutableRoaringBitmap;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

public class BitmapUADF
        extends Aggregator<
                Integer, MutableRoaringBitmap, ByteBuffer>
        implements UDF {


    @Override
    public String getAlias() {
        return "bitmapBuild";
    }

    @Override
    public String getName() {
        return "BitmapUADF";
    }

    @Override
    public MutableRoaringBitmap zero() {
        return new MutableRoaringBitmap();
    }

    @Override
    public MutableRoaringBitmap reduce(MutableRoaringBitmap b, Integer a) {
        // Copies before adding so the buffer passed in stays unchanged; adding 3 to {3} leaves
        // {3}, and a null input fails when it is unboxed.
        MutableRoaringBitmap copy = b.toMutableRoaringBitmap();
        copy.add(a);
        return copy;
    }

    @Override
    public MutableRoaringBitmap merge(MutableRoaringBitmap r1, MutableRoaringBitmap r2) {
        // Returns a new bitmap holding the union of both, so {3} and {5} merge into {3, 5}.
        return ImmutableRoaringBitmap.or(r1, r2);
    }

    @Override
    public ByteBuffer finish(MutableRoaringBitmap reduction) {
        // Sizes the buffer exactly to the serialized form, and flip resets the position to 0 so
        // readers see the bytes from the start.
        ByteBuffer buffer = ByteBuffer.allocate(reduction.serializedSizeInBytes());
        reduction.serialize(buffer);
        buffer.flip();
        return buffer;
    }

    @Override
    public Encoder<MutableRoaringBitmap> bufferEncoder() {
        return Encoders.javaSerialization(MutableRoaringBitmap.class);
    }

    @Override
    public Encoder<ByteBuffer> outputEncoder() {
        return Encoders.kryo(ByteBuffer.class);
    }
}
