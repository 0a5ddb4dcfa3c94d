/*
 * Static helpers that write values to a little-endian stream as raw 4-byte ints and floats, with
 * no padding between values. Strings carry a 4-byte byte-count prefix, but arrays carry no element
 * count, so the reader must already know how many elements follow. A null array or element throws
 * NullPointerException when its length or fields are read.
 */
package com.dordefen.io;

import com.dordefen.geometry.Point;
import com.dordefen.voo3d.data.Vector3;
import com.google.common.io.LittleEndianDataOutputStream;

import java.io.IOException;
import java.nio.charset.Charset;

public final class Output {

	public static void WriteString(LittleEndianDataOutputStream stream, String strString) throws IOException {

		// The prefix is the number of bytes that follow. Latin-1 writes one byte per char, and one
		// '?' for a character outside it, a surrogate pair included.
		byte[] buffer = strString.getBytes(Charset.forName("latin1"));
		int nSize = buffer.length;
		stream.writeInt(nSize);

		stream.write(buffer);
	}

	/**
	 * Writes 4 bytes per element with no count in front, so an array of 3 ints takes 12 bytes and
	 * an empty array writes nothing.
	 */
	public static void WriteIntArray(LittleEndianDataOutputStream stream, int[] aValues) throws IOException {

		int nValues = aValues.length;
		for (int i = 0; i < nValues; i++) {
			stream.writeInt(aValues[i]);
		}
	}

	/**
	 * Each boolean is widened to a full 4-byte int, 1 for true and 0 for false, so {true, false}
	 * writes 8 bytes.
	 */
	public static void WriteBooleanArray(LittleEndianDataOutputStream stream, boolean[] aValues) throws IOException {

		int nValues = aValues.length;
		for (int i = 0; i < nValues; i++) {
			stream.writeInt(aValues[i] ? 1 : 0);
		}
	}

	public static void WriteFloatArray(LittleEndianDataOutputStream stream, float[] aValues) throws IOException {

		int nValues = aValues.length;
		for (int i = 0; i < nValues; i++) {
			stream.writeFloat(aValues[i]);
		}
	}

	/**
	 * Takes 12 bytes, in x, y, z order.
	 */
	public static void WriteVector3(LittleEndianDataOutputStream stream, Vector3 oVector) throws IOException {

		stream.writeFloat(oVector.x);
		stream.writeFloat(oVector.y);
		stream.writeFloat(oVector.z);
	}

	/**
	 * Each element uses the same 12-byte layout as WriteVector3, one after another, so 2 vectors
	 * take 24 bytes.
	 */
	public static void WriteVector3Array(LittleEndianDataOutputStream stream, Vector3[] aValues) throws IOException {

		int nValues = aValues.length;
		Vector3 oVector;

		for (int i = 0; i < nValues; i++) {
			oVector = aValues[i];
			stream.writeFloat(oVector.x);
			stream.writeFloat(oVector.y);
			stream.writeFloat(oVector.z);
		}
	}

	/**
	 * Takes 8 bytes, x then y.
	 */
	public static void WritePoint(LittleEndianDataOutputStream stream, Point oPoint) throws IOException {

		stream.writeFloat(oPoint.x);
		stream.writeFloat(oPoint.y);
	}

}
