/*
 * Declares an empty class with no fields or methods.
 */
package cn.talrador.data.setp.udf.impl;

public class BitmapBuf {


}
