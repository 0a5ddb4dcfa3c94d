/*
 * Checks the byte layout that the Output writers produce through a little-endian stream.
 */
package com.dordefen.io;

import static org.junit.Assert.assertArrayEquals;

import com.dordefen.geometry.Point;
import com.dordefen.voo3d.data.Vector3;
import com.google.common.io.LittleEndianDataOutputStream;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class OutputTest {

    @Test
    public void writersPutTheirValuesOutLittleEndian() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(bytes);
        Output.WriteString(out, "ab");
        Output.WriteIntArray(out, new int[] {0x01020304});
        Output.WriteBooleanArray(out, new boolean[] {true, false});
        Output.WriteVector3Array(out, new Vector3[] {new Vector3(1, 0, 0)});
        Output.WritePoint(out, new Point(0, 1));
        out.flush();
        // The expected bytes show the layout. The string is a 4-byte length of 2, then its bytes.
        // The int array has no count prefix. Each boolean takes a whole 4-byte int. The vector and
        // the point are floats, with 1.0f appearing as 0, 0, 0x80, 0x3F.
        assertArrayEquals(new byte[] {2, 0, 0, 0, 'a', 'b', 4, 3, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0,
                0, 0, (byte) 0x80, 0x3F, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x80, 0x3F},
                bytes.toByteArray());
    }
}
