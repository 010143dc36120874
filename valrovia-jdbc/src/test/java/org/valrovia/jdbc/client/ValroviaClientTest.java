/*
 * Tests two static helpers of ValroviaClient: convertType maps java.sql.Types codes to Java
 * classes, and wrapObject turns the server's text into a value of that class, or null.
 */
package org.valrovia.jdbc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;

public class ValroviaClientTest {

    @Test
    public void convertTypeGivesTheJavaClassOfEachSqlType() {
        assertEquals(Integer.class, ValroviaClient.convertType(Types.INTEGER));
        // REAL is expected as Double, not Float.
        assertEquals(Double.class, ValroviaClient.convertType(Types.REAL));
        assertEquals(Boolean.class, ValroviaClient.convertType(Types.BIT));
        assertEquals(Timestamp.class, ValroviaClient.convertType(Types.TIMESTAMP));
        assertEquals(String.class, ValroviaClient.convertType(Types.VARCHAR));
        // A code with no specific mapping, such as ARRAY, falls back to Object.
        assertEquals(Object.class, ValroviaClient.convertType(Types.ARRAY));
    }

    @Test
    public void wrapObjectParsesTheServersText() {
        // Timestamps must arrive as "Jun 15, 2023 14:30 ", trailing space included; the escape
        // format below gives null rather than an exception.
        assertEquals(Timestamp.valueOf("2023-06-15 14:30:00"), ValroviaClient.wrapObject("Jun 15, 2023 14:30 ", Types.TIMESTAMP));
        assertNull(ValroviaClient.wrapObject("2023-06-15 14:30:00", Types.TIMESTAMP));
        assertNull(ValroviaClient.wrapObject(null, Types.INTEGER));
        assertEquals(true, ValroviaClient.wrapObject("TRUE", Types.BIT));
        // Only "true" in some case counts as true, so "yes" gives false.
        assertEquals(false, ValroviaClient.wrapObject("yes", Types.BOOLEAN));
        assertEquals(42, ValroviaClient.wrapObject("42", Types.INTEGER));
        assertEquals(2.5, ValroviaClient.wrapObject("2.5", Types.DOUBLE));
        // BigDecimal equality compares scale, so "1.10" must keep scale 2.
        assertEquals(new BigDecimal("1.10"), ValroviaClient.wrapObject("1.10", Types.DECIMAL));
        assertEquals("/9j/", ValroviaClient.wrapObject("/9j/", Types.VARCHAR));
        // Bad numeric text throws, unlike a bad timestamp.
        assertThrows(NumberFormatException.class, () -> ValroviaClient.wrapObject("4x", Types.INTEGER));
    }
}
