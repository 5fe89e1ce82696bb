/*
 * Checks that arrayToString drops null and empty entries and joins the rest with bare commas.
 */
package com.melreren.recharge;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppUtilsTest {

    @Test
    public void arrayToStringJoinsTheNonEmptyEntriesWithCommas() {
        assertEquals("a,b,c", AppUtils.arrayToString(new String[] {"a", null, "b", "", "c"}));
    }
}
