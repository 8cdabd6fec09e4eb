/*
 * Checks that HelperClass keeps values in a file named by a string resource apart from the default
 * file that the calls without a file argument use.
 */
package com.zalveto.helperlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelperClassTest {

    @Test
    public void aNamedFileKeepsItsOwnValues() {
        HelperClass.initClass(RuntimeEnvironment.getApplication());
        // Any string resource id serves as the file's name.
        int file = R.string.app_name;
        HelperClass.writeIntToFile(file, R.string.FileValueAutomaticallyDelayLock, 30);
        HelperClass.writeStringToFile(file, R.string.FileValuePIN, "2468");
        assertEquals(30, HelperClass.readIntFromFile(file, R.string.FileValueAutomaticallyDelayLock));
        assertEquals("2468", HelperClass.readStringFromFile(file, R.string.FileValuePIN));
        assertTrue(HelperClass.isFileContainsValue(file, R.string.FileValuePIN));
        // The same key is absent from the default file, so the write to the named file did not
        // reach it.
        assertFalse(HelperClass.isFileContainsValue(R.string.FileValuePIN));

        // Deleting the key from the named file must leave the default file's value under that key
        // in place.
        HelperClass.writeStringToFile(R.string.FileValuePIN, "1357");
        HelperClass.deleteStringFromFile(file, R.string.FileValuePIN);
        assertFalse(HelperClass.isFileContainsValue(file, R.string.FileValuePIN));
        assertEquals("1357", HelperClass.readStringFromFile(R.string.FileValuePIN));
    }
}
